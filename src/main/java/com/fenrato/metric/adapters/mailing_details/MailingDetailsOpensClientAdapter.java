/*
 * Binds detail items for opens by email client using the client-specific row layout; all of the
 * binding is inherited from MailingDetailsItemAdapter.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.app.Activity;

import com.fenrato.metric.R;
import com.fenrato.metric.models.MailingDetailsItem;

import java.util.List;

public class MailingDetailsOpensClientAdapter extends MailingDetailsItemAdapter{

    public MailingDetailsOpensClientAdapter(Activity context, List<MailingDetailsItem> mailingDetailsItems) {
        super(context, mailingDetailsItems);
    }

    @Override
    protected int getLayout() {
        return R.layout.adapter_mailing_opens_client;
    }
}

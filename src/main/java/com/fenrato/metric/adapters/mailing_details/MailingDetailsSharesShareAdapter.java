/*
 * Binds detail items for shares using the share-specific row layout; all of the binding is
 * inherited from MailingDetailsItemAdapter.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.app.Activity;

import com.fenrato.metric.R;
import com.fenrato.metric.models.MailingDetailsItem;

import java.util.List;

public class MailingDetailsSharesShareAdapter extends MailingDetailsItemAdapter{

    public MailingDetailsSharesShareAdapter(Activity context, List<MailingDetailsItem> mailingDetailsItems) {
        super(context, mailingDetailsItems);
    }

    @Override
    protected int getLayout() {
        return R.layout.adapter_mailing_shares_share;
    }
}

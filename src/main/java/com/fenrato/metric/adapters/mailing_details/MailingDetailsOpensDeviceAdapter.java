/*
 * Binds detail items for opens by device using the device-specific row layout; all of the binding
 * is inherited from MailingDetailsItemAdapter.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.app.Activity;

import com.fenrato.metric.R;
import com.fenrato.metric.models.MailingDetailsItem;

import java.util.List;

public class MailingDetailsOpensDeviceAdapter extends MailingDetailsItemAdapter{

    public MailingDetailsOpensDeviceAdapter(Activity context, List<MailingDetailsItem> mailingDetailsItems) {
        super(context, mailingDetailsItems);
    }

    @Override
    protected int getLayout() {
        return R.layout.adapter_mailing_opens_device;
    }
}

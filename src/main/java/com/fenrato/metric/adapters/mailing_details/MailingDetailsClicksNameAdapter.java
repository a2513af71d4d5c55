/*
 * Lists clicks by name, showing each name with a grouped click count and a singular or plural
 * label. Rows are inflated once, with three TextViews cached in a ViewHolder tag and given their
 * typefaces; every bind then rewrites the name, count and label from the item. Each row is marked
 * disabled on every bind.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.models.MailingDetailsClicksNameItem;
import com.fenrato.metric.util.TypefaceManager;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class MailingDetailsClicksNameAdapter extends ArrayAdapter<MailingDetailsClicksNameItem>{

    private Activity mContext;
    private List<MailingDetailsClicksNameItem> mMailingDetailsClicksNameItems;

    public MailingDetailsClicksNameAdapter(Activity context, List<MailingDetailsClicksNameItem> mailingDetailsClicksNameItems) {
        super(context, 0, mailingDetailsClicksNameItems);

        mContext = context;
        // Kept so getView can index it by position.
        mMailingDetailsClicksNameItems = mailingDetailsClicksNameItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mailingDetailsClicksNameItemView = convertView;

        // Initializing the bounding box from the item.
        if(mailingDetailsClicksNameItemView == null) {
            mailingDetailsClicksNameItemView = mContext.getLayoutInflater().inflate(R.layout.adapter_mailing_clicks_name, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mNameTextView = (TextView) mailingDetailsClicksNameItemView.findViewById(R.id.mailing_details_clicks_name_name_text_view);
            viewHolder.mClicksTextView = (TextView) mailingDetailsClicksNameItemView.findViewById(R.id.mailing_details_clicks_name_clicks_text_view);
            // A separate label view lets the number be bold while the word stays italic.
            viewHolder.mClicksLabelTextView = (TextView) mailingDetailsClicksNameItemView.findViewById(R.id.mailing_details_clicks_name_clicks_label_text_view);

            // Typefaces are set only when the row is created, since recycled rows keep them.
            TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
            viewHolder.mNameTextView.setTypeface(typefaceManager.getProximaNovaRegularItalic());
            viewHolder.mClicksTextView.setTypeface(typefaceManager.getProximaNovaBold());
            viewHolder.mClicksLabelTextView.setTypeface(typefaceManager.getProximaNovaRegularItalic());

            mailingDetailsClicksNameItemView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) mailingDetailsClicksNameItemView.getTag();

        MailingDetailsClicksNameItem mailingDetailsClicksNameItem = mMailingDetailsClicksNameItems.get(position);
        holder.mNameTextView.setText(mailingDetailsClicksNameItem.getName());
        // Locale.US is fixed, so grouping uses commas whatever the device locale is; a count of
        // 1234 shows as "1,234".
        holder.mClicksTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mailingDetailsClicksNameItem.getClicks()));
        // The label is written for every count, so a recycled row never keeps the singular. The
        // leading space keeps it apart from the number.
        holder.mClicksLabelTextView.setText(mailingDetailsClicksNameItem.getClicks() == 1 ? " click" : " clicks");

        // Applied on every bind, so the disabled state holds whether the row is new or recycled;
        // it changes the row view's drawable state.
        mailingDetailsClicksNameItemView.setEnabled(false);

        return mailingDetailsClicksNameItemView;
    }

    private static class ViewHolder {
        public TextView mNameTextView;
        public TextView mClicksTextView;
        public TextView mClicksLabelTextView;
    }
}

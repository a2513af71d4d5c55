/*
 * Shows each clicked link with its share of clicks as a percentage. A row is inflated once, with
 * italic and bold typefaces set on its two TextViews, and then bound from the item at its position
 * on every call.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.models.MailingDetailsClicksLinkItem;
import com.fenrato.metric.util.TypefaceManager;

import java.util.List;

public class MailingDetailsClicksLinkAdapter extends ArrayAdapter<MailingDetailsClicksLinkItem>{

    private Activity mContext;
    private List<MailingDetailsClicksLinkItem> mMailingDetailsClicksLinkItems;

    public MailingDetailsClicksLinkAdapter(Activity context, List<MailingDetailsClicksLinkItem> mailingDetailsClicksLinkItems) {
        super(context, 0, mailingDetailsClicksLinkItems);

        mContext = context;
        // The list is kept so getView can index it directly.
        mMailingDetailsClicksLinkItems = mailingDetailsClicksLinkItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mailingDetailsItemView = convertView;

        // Initializing the bounding box from the item.
        if(mailingDetailsItemView == null) {
            // Attached by the list, not by the inflater, hence false.
            mailingDetailsItemView = mContext.getLayoutInflater().inflate(R.layout.adapter_mailing_clicks_link, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mLinkTextView = (TextView) mailingDetailsItemView.findViewById(R.id.mailing_details_clicks_link_link_text_view);
            viewHolder.mPercentTextView = (TextView) mailingDetailsItemView.findViewById(R.id.mailing_details_clicks_link_percent_text_view);

            TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
            // Typefaces are assigned only on creation, because a recycled row keeps the ones it
            // already has.
            viewHolder.mLinkTextView.setTypeface(typefaceManager.getProximaNovaRegularItalic());
            viewHolder.mPercentTextView.setTypeface(typefaceManager.getProximaNovaBold());

            mailingDetailsItemView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) mailingDetailsItemView.getTag();

        // The position must fall within the list passed to the constructor.
        MailingDetailsClicksLinkItem mailingDetailsClicksLinkItem = mMailingDetailsClicksLinkItems.get(position);
        holder.mLinkTextView.setText(mailingDetailsClicksLinkItem.getLink());
        // One decimal place followed by a literal percent sign, so a value of 12.345 becomes
        // "12.3%". String.format uses the default locale, so some devices show "12,3%".
        holder.mPercentTextView.setText(String.format("%.1f%%", mailingDetailsClicksLinkItem.getPercent()));

        return mailingDetailsItemView;
    }

    private static class ViewHolder {
        public TextView mLinkTextView;
        public TextView mPercentTextView;
    }
}

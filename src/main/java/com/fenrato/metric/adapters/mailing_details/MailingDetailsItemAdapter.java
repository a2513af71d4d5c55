/*
 * Binds generic detail items, each an icon, a description and a numeric value, into rows whose
 * layout comes from a subclass. A row is inflated from getLayout once, its views are cached in a
 * ViewHolder tag, and each bind sets the icon and its optional tint, the text, and the value
 * formatted as a percentage or a whole number. The value text takes the item's image color, and
 * every row is marked disabled.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.models.MailingDetailsItem;
import com.fenrato.metric.util.TypefaceManager;

import java.util.List;

/**
 * This class needs another view type.
 * Make sure that the other view has an ImageView with the id
 *
 *          mailing_details_image_view
 *
 * a TextView with the id
 *
 *          mailing_details_description_text_view
 *
 * And a TextView with the id
 *
 *          mailing_details_value_text_view
 */
public abstract class MailingDetailsItemAdapter extends ArrayAdapter<MailingDetailsItem>{

    private Activity mContext;
    /**
     * Kept so getView can read the item at each position directly.
     */
    private List<MailingDetailsItem> mMailingDetailsItems;

    public MailingDetailsItemAdapter(Activity context, List<MailingDetailsItem> mailingDetailsItems) {
        super(context, 0, mailingDetailsItems);

        mContext = context;
        mMailingDetailsItems = mailingDetailsItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mailingDetailsItemView = convertView;

        // Initializing the bounding box from the item.
        if(mailingDetailsItemView == null) {

            LayoutInflater inflater = mContext.getLayoutInflater();
            // getLayout is consulted only when a new row is created, so a subclass should always
            // return the same layout for recycled rows to match.
            mailingDetailsItemView = inflater.inflate(getLayout(), parent, false);

            ViewHolder viewHolder = new ViewHolder();
            // Each id must exist in the subclass layout; otherwise findViewById returns null and
            // the typeface calls below throw NullPointerException.
            viewHolder.mImageView = (ImageView) mailingDetailsItemView.findViewById(R.id.mailing_details_image_view);
            viewHolder.mDescriptionTextView = (TextView) mailingDetailsItemView.findViewById(R.id.mailing_details_description_text_view);
            viewHolder.mValueTextView = (TextView) mailingDetailsItemView.findViewById(R.id.mailing_details_value_text_view);

            TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
            viewHolder.mDescriptionTextView.setTypeface(typefaceManager.getProximaNovaRegular());
            viewHolder.mValueTextView.setTypeface(typefaceManager.getProximaNovaBold());

            mailingDetailsItemView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) mailingDetailsItemView.getTag();

        MailingDetailsItem mailingDetailsItem = mMailingDetailsItems.get(position);
        holder.mImageView.setImageDrawable(mContext.getResources().getDrawable(mailingDetailsItem.getImageResourceID()));
        // The filter is cleared in the other branch so a recycled row does not keep the previous
        // item's tint.
        if(mailingDetailsItem.shouldColorImage()) {
            holder.mImageView.setColorFilter(mailingDetailsItem.getImageColorInt());
        } else {
            holder.mImageView.clearColorFilter();
        }
        holder.mDescriptionTextView.setText(mailingDetailsItem.getItemText());

        String value;
        // With a percent, 42.25 becomes "42.3%"; without one, %.0f rounds half up, so 2.5 becomes
        // "3". Both use the default locale's decimal separator.
        if(mailingDetailsItem.shouldShowPercent()) {
            value = String.format("%.1f%%", mailingDetailsItem.getItemValue());
        } else {
            value = String.format("%.0f", mailingDetailsItem.getItemValue());
        }

        holder.mValueTextView.setText(value);
        // The value is colored with the item's image color even when shouldColorImage is false.
        holder.mValueTextView.setTextColor(mailingDetailsItem.getImageColorInt());

        mailingDetailsItemView.setEnabled(false);

        return mailingDetailsItemView;
    }

    /**
     * Returns the row layout resource, which must contain the three ids listed in the class
     * comment.
     */
    protected abstract int getLayout();

    private static class ViewHolder {
        public ImageView mImageView;
        public TextView mDescriptionTextView;
        public TextView mValueTextView;
    }
}

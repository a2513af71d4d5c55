/*
 * Binds a list of scorecard items to list rows, each an icon and a line of text. getView inflates
 * a row only when no recycled view is passed in, keeps its two child views in a ViewHolder stored
 * as the row's tag, and then fills them from the item at the requested position.
 */
package com.fenrato.metric.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.models.MailingScorecardItem;
import com.fenrato.metric.util.TypefaceManager;

import java.util.List;

/**
 * Scorecard rows, each a result icon beside its result sentence.
 */
public class MailingScorecardAdapter extends ArrayAdapter<MailingScorecardItem> {

    private Context mContext;
    /**
     * getView reads items straight from this list by position, not through getItem.
     */
    private List<MailingScorecardItem> mMailingScorecardItems;

    public MailingScorecardAdapter(Context context, List<MailingScorecardItem> mailingScorecardItems) {
        super(context, 0, mailingScorecardItems);

        mContext = context;
        mMailingScorecardItems = mailingScorecardItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mailingScorecardItemView = convertView;

        // Initializing the bounding box from the item.
        if(mailingScorecardItemView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // but leaves adding it to the list view.
            mailingScorecardItemView = LayoutInflater.from(mContext).inflate(R.layout.adapter_mailing_scorecard, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mImageView = (ImageView) mailingScorecardItemView.findViewById(R.id.mailing_scorecard_image_view);
            viewHolder.mTextView = (TextView) mailingScorecardItemView.findViewById(R.id.mailing_scorecard_text_view);

            // The typeface is the same for every row, so it is set once when a row is inflated,
            // and recycled rows keep it.
            viewHolder.mTextView.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaRegular());

            mailingScorecardItemView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) mailingScorecardItemView.getTag();

        // Icon and text are bound on every call, because one row view is reused across positions.
        MailingScorecardItem mailingScorecardItem = mMailingScorecardItems.get(position);
        holder.mImageView.setImageResource(mailingScorecardItem.getImageResourceID());
        holder.mTextView.setText(mailingScorecardItem.getText());

        return mailingScorecardItemView;
    }

    /**
     * Holds a row's icon and text views so that rebinding a recycled row does not call
     * findViewById again.
     */
    private static class ViewHolder {
        public ImageView mImageView;
        public TextView mTextView;
    }
}

/*
 * Turns sidebar entries into rows, each with a title and a tinted icon. New rows are inflated once
 * and their views cached in a ViewHolder tag, and each bind rewrites the text, typeface, drawable
 * and tint from the item at that position.
 */
package com.fenrato.metric.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.models.SidebarItem;
import com.fenrato.metric.util.TypefaceManager;

import java.util.List;

public class SidebarItemAdapter extends ArrayAdapter<SidebarItem> {

    private Activity mContext;
    private List<SidebarItem> mSidebarItems;

    public SidebarItemAdapter(Activity context, List<SidebarItem> sidebarItems) {
        super(context, 0, sidebarItems);

        mContext = context;
        mSidebarItems = sidebarItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View sidebarItemView = convertView;

        // Initializing the bounding box from the item.
        if(sidebarItemView == null) {
            sidebarItemView = mContext.getLayoutInflater().inflate(R.layout.adapter_sidebar_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mTextView = (TextView) sidebarItemView.findViewById(R.id.sidebar_item_titleTextView);
            viewHolder.mImageView = (ImageView) sidebarItemView.findViewById(R.id.sidebar_item_imageView);

            sidebarItemView.setTag(viewHolder);
        }

        // Get the holder for the current sidebar item.
        ViewHolder holder = (ViewHolder) sidebarItemView.getTag();

        // Set the title.
        SidebarItem sidebarItem = mSidebarItems.get(position);
        String itemText = sidebarItem.getItemText();
        holder.mTextView.setText(itemText);
        // The typeface is reapplied on every bind, not only when the row is created; the result
        // looks the same, but the lookup runs each time.
        holder.mTextView.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaRegular());

        // Set the image.
        holder.mImageView.setImageDrawable(mContext.getResources().getDrawable(sidebarItem.getImageResourceID()));
        // The tint is always set from the item, which overwrites any filter left on a recycled
        // row.
        holder.mImageView.setColorFilter(sidebarItem.getImageColorInt());

        return sidebarItemView;
    }

    static class ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
    }


}

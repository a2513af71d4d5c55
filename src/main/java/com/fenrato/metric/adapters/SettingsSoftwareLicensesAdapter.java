/*
 * Renders each software license entry as a list row showing only its name, reusing recycled row
 * views through a ViewHolder kept in the view's tag.
 */
package com.fenrato.metric.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.models.SoftwareLicenseItem;
import com.fenrato.metric.util.TypefaceManager;

import java.util.List;

public class SettingsSoftwareLicensesAdapter extends ArrayAdapter<SoftwareLicenseItem>{

    private Activity mContext;
    private List<SoftwareLicenseItem> mSoftwareLicenseItems;

    public SettingsSoftwareLicensesAdapter(Activity context, List<SoftwareLicenseItem> softwareLicenseItems) {
        // Resource id 0 is passed because getView inflates its own layout instead of relying on
        // ArrayAdapter's default row.
        super(context, 0, softwareLicenseItems);

        mContext = context;
        mSoftwareLicenseItems = softwareLicenseItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View settingsSoftwareLicensesItemView = convertView;

        // Initializing the bounding box from the item.
        if(settingsSoftwareLicensesItemView == null) {
            // The parent is supplied only for layout parameters; attachToRoot is false because the
            // list attaches the row itself.
            settingsSoftwareLicensesItemView = mContext.getLayoutInflater().inflate(R.layout.adapter_settings_software_licenses, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mSoftwareLicenseNameTextView = (TextView) settingsSoftwareLicensesItemView.findViewById(R.id.settings_software_licenses_name_text_view);

            // The typeface is set only when a row is first created, since a recycled row keeps it.
            TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
            viewHolder.mSoftwareLicenseNameTextView.setTypeface(typefaceManager.getProximaNovaRegular());

            settingsSoftwareLicensesItemView.setTag(viewHolder);
        }

        // Every row reaching this point passed through the inflation branch at some point, so the
        // tag is always a ViewHolder.
        ViewHolder holder = (ViewHolder) settingsSoftwareLicensesItemView.getTag();

        // Reads from the list handed to the constructor, so the position must lie within that
        // list's size.
        SoftwareLicenseItem softwareLicenseItem = mSoftwareLicenseItems.get(position);
        holder.mSoftwareLicenseNameTextView.setText(softwareLicenseItem.getName());

        return settingsSoftwareLicensesItemView;
    }

    private static class ViewHolder {
        public TextView mSoftwareLicenseNameTextView;
    }
}

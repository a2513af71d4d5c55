/*
 * A RelativeLayout that keeps its own selected flag and shows it as a background colour. Each
 * setSelected call switches between the selected and unselected button colours from resources.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.fenrato.metric.R;

public class SelectableView extends RelativeLayout {
    private boolean mSelected;
    private Context mContext;

    public SelectableView(Context context) {
        super(context);
        mContext = context;
    }

    public SelectableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SelectableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        // The flag is kept here and not passed to super, so isSelected reports this field rather
        // than View's own selected state.
        mSelected = selected;

        if (selected) {
            setBackgroundColor(mContext.getResources().getColor(R.color.mailing_stat_buttons_background_selected));
        } else {
            setBackgroundColor(mContext.getResources().getColor(R.color.mailing_stat_buttons_background));
        }
    }
}

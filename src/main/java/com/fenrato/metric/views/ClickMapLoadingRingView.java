/*
 * LoadingRingView variant that changes only the size factor: it reads a float from the
 * stats_ring_size_factor resource and returns half of it, so 0.8 in the resource gives 0.4.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.fenrato.metric.R;

public class ClickMapLoadingRingView extends LoadingRingView {

    public ClickMapLoadingRingView(Context context) {
        super(context);
    }

    public ClickMapLoadingRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickMapLoadingRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getSizeFactor() {
        TypedValue typedValue = new TypedValue();
        // The resource must hold a float value; passing true resolves references to reach it.
        getResources().getValue(R.dimen.stats_ring_size_factor, typedValue, true);
        float sizeFactor = typedValue.getFloat();
        return sizeFactor / 2.0f;
    }

}

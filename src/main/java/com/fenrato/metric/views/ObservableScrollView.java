package com.fenrato.metric.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.fenrato.metric.interfaces.ScrollViewListener;

/**
 * Scroll view that reports its scroll changes to a listener and keeps a flag telling whether
 * releasing it should start the transition to the preview.
 */
public class ObservableScrollView extends ScrollView {
    private ScrollViewListener mScrollViewListener = null;
    private boolean mShouldTransition = false;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the listener told about every scroll change. Only one listener is kept.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    /**
     * Sets whether releasing the scroll view should start the transition.
     */
    public void setShouldTransition(boolean shouldTransition) {
        mShouldTransition = shouldTransition;
    }

    /**
     * Returns the flag set by setShouldTransition; false until first set.
     */
    public boolean getShouldTransition() {
        return mShouldTransition;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}

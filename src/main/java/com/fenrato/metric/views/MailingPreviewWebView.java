/*
 * Turns overscroll at the top of a page into a pull-down of the whole view. overScrollBy sums
 * vertical deltas taken at the top, clamps the total, moves the view down by it and reports it to
 * the listener; getShouldTransition compares the total with a threshold.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.webkit.WebView;

import com.fenrato.metric.R;
import com.fenrato.metric.interfaces.MailingPreviewWebViewListener;

public class MailingPreviewWebView extends WebView {

    private int overallDelta = 0;
    private int previousDeltaY = 0;
    /**
     * Negative, because pulling down yields negative deltaY; it is the lowest value overallDelta
     * may reach.
     */
    private int pullToPreviewHeight = Math.round(getResources().getDimension(R.dimen.pull_to_preview_height)) * -1;

    private MailingPreviewWebViewListener mailingPreviewWebViewListener = null;

    public MailingPreviewWebView(Context context) {
        super(context);
    }

    public MailingPreviewWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MailingPreviewWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public void setMailingPreviewWebViewListener(MailingPreviewWebViewListener mailingPreviewWebViewListener) {
        this.mailingPreviewWebViewListener = mailingPreviewWebViewListener;
    }

    public boolean getShouldTransition() {
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.pull_to_preview_percent, outValue, true);

        // true if overall distance pulled exceeds required distance to transition to MailingPreview screen.
        return overallDelta <= pullToPreviewHeight*outValue.getFloat();
    }

    public void resetOverscrollDelta() {
        // The view keeps its Y until the next overScrollBy call applies the cleared total.
        overallDelta = 0;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {

        // to ensure that only the initial pull is calculated, and not bouncing back and forth
        if (
                scrollY == 0 &&
                        (
                                (
                                        (previousDeltaY >= 0 || deltaY <= 0) &&
                                                (previousDeltaY <= 0 || deltaY >= 0)
                                )
                                        || Math.abs(previousDeltaY) <= 5
                                        || Math.abs(deltaY) <= 5
                        )
                ) {

            // A sign reversal is dropped only when both deltas exceed 5 in size: +20 after -15 is
            // skipped, +4 after -15 counts.
            overallDelta += deltaY;
            previousDeltaY = deltaY;
        }

        // clamp the offset between the pull limit and zero
        if (overallDelta <= pullToPreviewHeight)
            overallDelta = pullToPreviewHeight;
        else if (overallDelta > 0)
            overallDelta = 0;

        // we are manually offsetting the webview
        setY(overallDelta * -1);

        // we notify any listeners that the position of the WebView has changed
        mailingPreviewWebViewListener.onWebViewSlidesDown(overallDelta);
        
        // While the view is pulled down at the top, the delta is zeroed so the page content does
        // not also scroll.
        deltaY = overallDelta < 0 && scrollY == 0 ? 0 : deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}

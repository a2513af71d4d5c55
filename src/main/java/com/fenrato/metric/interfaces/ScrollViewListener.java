/*
 * Callback that receives the new and previous scroll offsets of an ObservableScrollView.
 */
package com.fenrato.metric.interfaces;

import com.fenrato.metric.views.ObservableScrollView;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}

package com.fenrato.metric.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from its current layout size, x and a given y position to a target size at the
 * top left (x 0, y 0), by changing its LayoutParams, X and Y on every animation step.
 */
public class ExpandViewAnimation extends Animation {
    private View mView;
    private int mStartWidth;
    private int mStartHeight;
    private int mTargetWidth;
    private int mTargetHeight;
    private int mStartY;
    private float mStartX;

    /**
     * The start size is read from the view's LayoutParams and the start x from the view now, so set
     * them before constructing.
     */
    public ExpandViewAnimation(View view, int targetWidth, int targetHeight, int startY) {
        mView = view;
        mStartWidth = view.getLayoutParams().width;
        mStartHeight = view.getLayoutParams().height;
        mTargetWidth = targetWidth;
        mTargetHeight = targetHeight;
        mStartY = startY;
        mStartX = view.getX();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
        layoutParams.width = (int) (mStartWidth + (mTargetWidth - mStartWidth) * interpolatedTime);
        layoutParams.height = (int) (mStartHeight + (mTargetHeight - mStartHeight) * interpolatedTime);
        mView.setX(mStartX * (1 - interpolatedTime));
        mView.setY(mStartY * (1 - interpolatedTime));
        mView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

/*
 * Texture view measured as a square: TextureView's own measurement settles the width first, and
 * the height is then replaced with that same width.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Texture view whose height always equals its measured width.
 */
public class SquareTextureView extends TextureView {

    public SquareTextureView(Context context) {
        super(context);
    }

    public SquareTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getMeasuredWidth is only valid once the normal measure has run, so this call must come
        // first; a measured width of 480 px gives 480 x 480, whatever height spec arrived.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}

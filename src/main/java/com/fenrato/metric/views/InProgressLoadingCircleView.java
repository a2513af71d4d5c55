/*
 * Draws a filled light grey wedge that grows clockwise from the top to a target angle, animated
 * over 500 ms after a 100 ms delay. setRotationInDegrees sets the target. startAnimation then
 * drives the sweepAngle property from 0 to that target through setSweepAngle, which requests a
 * redraw. onDraw rebuilds the arc shape on each frame from the current angle.
 */
package com.fenrato.metric.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenrato.metric.R;

public class InProgressLoadingCircleView extends View {

    private float sweepAngle;
    private float rotationInDegrees;
    private ObjectAnimator loadingCircleAnimator;
    private Context mContext;

    public InProgressLoadingCircleView(Context context) {
        super(context);
        mContext = context;
    }

    public InProgressLoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public InProgressLoadingCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setRotationInDegrees(float rotationInDegrees) {
        this.rotationInDegrees = rotationInDegrees;
    }

    /**
     * ObjectAnimator finds setSweepAngle by reflection from the name "sweepAngle", so renaming
     * that setter breaks the animation. The target is read here, so setRotationInDegrees must be
     * called first.
     */
    public void startAnimation() {
        loadingCircleAnimator = ObjectAnimator.ofFloat(this, "sweepAngle", 0.0f, rotationInDegrees);
        loadingCircleAnimator.setDuration(500);
        loadingCircleAnimator.setStartDelay(100);
        loadingCircleAnimator.start();
    }

    public void stopAnimation() {
        // end() jumps to the target angle instead of stopping partway through the sweep.
        loadingCircleAnimator.end();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ArcShape fills a wedge from -90 (the top) clockwise by sweepAngle degrees.
        ShapeDrawable drawable = new ShapeDrawable(new ArcShape(-90, sweepAngle));

        Rect bounds = new Rect();
        canvas.getClipBounds(bounds);

        // On a density-3 screen this is 1.5 pixels. Rect fields are ints, so each compound
        // assignment truncates: left 0 becomes 1 and right 300 becomes 298.
        final float oneHalfDPInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f,
                mContext.getResources().getDisplayMetrics());

        bounds.left += oneHalfDPInPixels;
        bounds.top += oneHalfDPInPixels;
        bounds.right -= oneHalfDPInPixels;
        bounds.bottom -= oneHalfDPInPixels;

        drawable.setBounds(bounds);
        drawable.getPaint().setColor(getResources().getColor(R.color.light_grey));

        drawable.draw(canvas);
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

}

/*
 * Draws a single-colour arc that starts at the top and sweeps counterclockwise, and animates that
 * sweep from the last angle reached to a new target. configureSweepAngle must run before
 * startAnimation or stopAnimation, because it creates the animator they use. The animator changes
 * the angle through setSweepAngle by property name, and each call redraws. The stroke thickness is
 * a ratio of the drawn height, loaded from the stats_ring_stroke_width resource in every
 * constructor.
 */
package com.fenrato.metric.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenrato.metric.R;

public class MonocolorAnimatingRingView extends View {
    private float sweepAngle = 0f;
    private int mCircleColor = getResources().getColor(R.color.mailing_base_score_graph_blue);
    /**
     * Fraction of the drawn height used as the stroke thickness; every constructor replaces this
     * default with the resource value.
     */
    private float mStrokeWidth = 0.05f;

    private ObjectAnimator mAnimator;

    /**
     * Angle the last animation stopped at, used as the start of the next one; it stays 0 until an
     * animation ends or is cancelled.
     */
    private float previousAnimatedValue = 0f;

    public MonocolorAnimatingRingView(Context context) {
        super(context);

        fetchStrokeWidth();
    }

    public MonocolorAnimatingRingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fetchStrokeWidth();
    }

    public MonocolorAnimatingRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fetchStrokeWidth();
    }

    /**
     * The animator calls this through the "sweepAngle" property with a float, so renaming it or
     * changing its parameter type stops the animation; invalidate() makes each frame redraw.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    /**
     * Changes the sweep angle value and updates the animation according to the new final value
     */
    public void configureSweepAngle(float sweepAngle) {
        // Builds a new animator from the last value reached to the target. It has no effect on
        // screen until startAnimation().
        setupAnimations(sweepAngle);
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    /**
     * mAnimator is only created in configureSweepAngle, so that must be called first.
     */
    public void startAnimation() {
        mAnimator.start();
    }

    /**
     * end() jumps the sweep to its target and fires onAnimationEnd, so the next animation starts
     * from that target.
     */
    public void stopAnimation() {
        mAnimator.end();
    }

    private void setupAnimations(float targetAngle) {
        // The animation starts from the last value it reached
        mAnimator = ObjectAnimator.ofFloat(this, "sweepAngle", previousAnimatedValue, targetAngle);
        mAnimator.setDuration(500);

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                previousAnimatedValue = sweepAngle;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                previousAnimatedValue = sweepAngle;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        RectF circleRect = new RectF();
        Rect bounds = new Rect();

        canvas.getClipBounds(bounds);

        // With a clip height of 200 and a ratio of 0.1, the stroke is 20 px and the oval is inset
        // 20 px on each side.
        double strokeWidth = bounds.height() * mStrokeWidth;
        circleRect.set(createRectToFitBoundsWithStrokeWidth(bounds, (int)strokeWidth));

        paint.setStrokeWidth((float)strokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mCircleColor);
        // Starting at -90 begins the arc at the top, and the negated sweep runs counterclockwise;
        // for example, a sweepAngle of 90 covers the top-left quarter.
        canvas.drawArc(circleRect, -90, sweepAngle * -1, false, paint);
    }

    private Rect createRectToFitBoundsWithStrokeWidth(Rect bounds, int strokeWidth) {
        return new Rect(bounds.left + strokeWidth,
                        bounds.top + strokeWidth,
                        bounds.right - strokeWidth,
                        bounds.bottom - strokeWidth);
    }

    private void fetchStrokeWidth() {
        TypedValue outValue = new TypedValue();

        getResources().getValue(R.dimen.stats_ring_stroke_width, outValue, true);
        mStrokeWidth = outValue.getFloat();
    }
}

/*
 * Loading ring: a repeating animator drives sweepAngle from 0 to 360 every 2.5 seconds, and onDraw
 * paints the sweep as up to three coloured open arcs. Each constructor sets up the animator and
 * reads the stroke-width fraction. startAnimation and stopAnimation only start and end that
 * animator.
 */
package com.fenrato.metric.views;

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

public class LoadingAnimatingRingView extends View {

    /**
     * Degrees swept so far, from 0 to 360, written by the animator through setSweepAngle.
     */
    private float sweepAngle = 0.0f;
    private ObjectAnimator animator;
    private float mStrokeWidth = .05f;
    private Context mContext;

    public LoadingAnimatingRingView(Context context) {
        super(context);
        mContext = context;
        setupAnimations();
        fetchStrokeWidth();
    }

    public LoadingAnimatingRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupAnimations();
        fetchStrokeWidth();
    }

    public LoadingAnimatingRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setupAnimations();
        fetchStrokeWidth();
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    public void startAnimation() {
        animator.start();
    }

    public void stopAnimation() {
        animator.end();
    }

    private void setupAnimations() {
        // The property name must match setSweepAngle, which ObjectAnimator calls by reflection on
        // each frame.
        animator = ObjectAnimator.ofFloat(this, "sweepAngle", 0.0f, 360.0f);
        animator.setDuration(2500);
        // INFINITE with RESTART jumps back to 0 after 360, so the ring empties and fills again on
        // each cycle.
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /**
         * Create a new paint with default settings.
         */
        Paint paint = new Paint();

        RectF circleRect;
        Rect bounds;

        circleRect = new RectF();
        bounds = new Rect();

        canvas.getClipBounds(bounds);
        // The stroke is a fraction of the clip height: 0.05 of a 400-pixel view gives 20 pixels,
        // and the ring is inset by that much on every side.
        double strokeWidth = bounds.height() * mStrokeWidth;
        circleRect.set(createRectToFitBoundsWithStrokeWidth(bounds, (int) strokeWidth));
        paint.setStrokeWidth((float) strokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(mContext.getResources().getColor(R.color.loading_first));

        // The first colour runs counter-clockwise from the top over the whole sweep so far.
        canvas.drawArc(circleRect, -90, sweepAngle * -1, false, paint);

        // Past 180 degrees the second arc starts at the bottom (90), where the sweep crossed it,
        // and covers the same stretch as the first arc beyond 180. At 300 degrees the first colour
        // therefore shows from the top round to the bottom and the second from the bottom to the
        // right.
        if (sweepAngle > 180.0f) {
            paint.setColor(mContext.getResources().getColor(R.color.loading_second));
            canvas.drawArc(circleRect, 90, (sweepAngle - 180.0f) * -1, false, paint);
        }

        // Past 270 the third arc starts at the right (0) and covers the rest, so at 300 degrees it
        // shows the last 30 degrees past the right-hand side.
        if (sweepAngle > 270.0f) {
            paint.setColor(mContext.getResources().getColor(R.color.loading_third));
            canvas.drawArc(circleRect, 0, (sweepAngle - 270.0f) * -1, false, paint);
        }
    }

    private Rect createRectToFitBoundsWithStrokeWidth(Rect canvasBounds, int strokeWidth) {
        return new Rect(canvasBounds.left + strokeWidth,
                canvasBounds.top + strokeWidth,
                canvasBounds.right - strokeWidth,
                canvasBounds.bottom - strokeWidth);
    }

    private void fetchStrokeWidth() {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.stats_ring_stroke_width, typedValue, true);
        mStrokeWidth = typedValue.getFloat();
    }

}

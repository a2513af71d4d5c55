/*
 * Draws a ring chart as an arc that grows counter-clockwise from 12 o'clock. Two overlay arcs each
 * cover a fraction of that arc's far end and fade from an opaque colour to transparent.
 * configureStats stores the target angle, colours and fractions, then builds an ObjectAnimator
 * that drives sweepAngle through setSweepAngle, and each change redraws through onDraw. The
 * animator's listener keeps the last angle reached, so the next configuration animates from there.
 * configureStats must be called before startAnimation or stopAnimation, because the animator only
 * exists after it.
 */
package com.fenrato.metric.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenrato.metric.R;

public class TricolorGradientsRingView extends View {

    /**
     * Target sweep in degrees for the animation; the drawn arc uses sweepAngle, which moves toward
     * this value.
     */
    private float mPrimaryAngle;
    private float sweepAngle;
    private int mPrimaryColor;
    private int mFirstGradient;
    /**
     * Fraction of the current sweep covered by the first overlay; for example, 0.25 covers the
     * last quarter of the arc.
     */
    private float mFirstGradientRate;
    private int mSecondGradient;
    private float mSecondGradientRate;
    /**
     * Stroke width as a fraction of the clip height, not in pixels; every constructor replaces it
     * with the resource value.
     */
    private float mStrokeWidth;
    private ObjectAnimator mAnimator;
    /**
     * Start value for the next animator, updated when an animation ends or is cancelled.
     */
    private float previousAnimatedValue;

    public TricolorGradientsRingView(Context context) {
        super(context);

        this.sweepAngle = 0f;
        this.mStrokeWidth = 0.05f;
        this.previousAnimatedValue = 0.0f;

        fetchStrokeWidth();
    }

    public TricolorGradientsRingView(Context context,
            AttributeSet attrs) {
        super(context, attrs);

        this.sweepAngle = 0f;
        this.mStrokeWidth = 0.05f;
        this.previousAnimatedValue = 0.0f;

        fetchStrokeWidth();
    }

    public TricolorGradientsRingView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.sweepAngle = 0f;
        this.mStrokeWidth = 0.05f;
        this.previousAnimatedValue = 0.0f;

        fetchStrokeWidth();
    }

    /**
     * Its name matches the "sweepAngle" property that the ObjectAnimator animates, so the animator
     * only finds it while it stays public under this name.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    public void configureStats(float primary, int primaryColor, float firstGradientRate,
            int firstGradient, float secondGradientRate, int secondGradient) {
        mPrimaryAngle = primary;
        mPrimaryColor = primaryColor;
        mFirstGradientRate = firstGradientRate;
        mFirstGradient = firstGradient;
        mSecondGradientRate = secondGradientRate;
        mSecondGradient = secondGradient;

        setupAnimations();
    }

    public void startAnimation() {
        mAnimator.start();
    }

    public void stopAnimation() {
        // end() jumps to the target and fires onAnimationEnd, so previousAnimatedValue becomes
        // mPrimaryAngle.
        mAnimator.end();
    }

    private void setupAnimations() {
        // Animates from wherever the last run stopped to the new target over 500 ms.
        mAnimator = ObjectAnimator.ofFloat(this, "sweepAngle", previousAnimatedValue, mPrimaryAngle);
        mAnimator.setDuration(500);

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                previousAnimatedValue = sweepAngle;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                previousAnimatedValue = sweepAngle;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        RectF circleRect = new RectF();

        Rect clipBounds = new Rect();
        canvas.getClipBounds(clipBounds);

        // For a clip 200 px tall and a fraction of 0.05, the stroke is 10 px and the arc rectangle
        // is inset 10 px on each side.
        double strokeWidth = clipBounds.height() * mStrokeWidth;

        circleRect.set(createRectToFitBoundsWithStrokeWidth(clipBounds, (int) strokeWidth));

        paint.setStrokeWidth((float) strokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(mPrimaryColor);
        // A negative sweep draws counter-clockwise from -90, which is 12 o'clock in canvas angles.
        canvas.drawArc(circleRect, -90, -1 * sweepAngle, false, paint);

        // the first gradient

        float startAngle = -90 + (-1 * sweepAngle) - (-1 * sweepAngle * mFirstGradientRate);
        // With sweepAngle 180 and a rate of 0.25, startAngle is -90 - 180 + 45 = -225 and the
        // overlay sweeps -45 to -270, the tip of the primary arc.
        float overlaySweepAngle = -1 * this.sweepAngle * mFirstGradientRate;

        int firstColor = mFirstGradient;
        int secondColor = mFirstGradient;
        // Masking out the alpha byte gives the same colour fully transparent, so the gradient
        // fades without changing hue.
        int thirdColor = mFirstGradient & 0x00FFFFFF;
        int fourthColor = mFirstGradient & 0x00FFFFFF;

        int[] colors = { firstColor, secondColor, thirdColor, fourthColor };

        float firstPosition = 0.0f;
        // Converts angles to gradient fractions clockwise from 12 o'clock (the gradients are turned
        // to start there below), so they stay between 0 and 1 up to a full ring. For the example
        // above, this gives 0.5 here and 0.625 next, so the arc is opaque at its far end and fades
        // out toward -225.
        float secondPosition = 1.0f - Math.abs((startAngle + overlaySweepAngle + 90) / 360.0f);
        float thirdPosition = 1.0f - Math.abs((startAngle + 90) / 360.0f);
        float fourthPosition = 1.0f;

        float[] positions = { firstPosition, secondPosition, thirdPosition, fourthPosition };

        SweepGradient firstSweepGradient = new SweepGradient(
                (circleRect.width() / 2) + (float) strokeWidth,
                (circleRect.height() / 2) + (float) strokeWidth, colors, positions);
        // SweepGradient starts at 3 o'clock; rotating it by -90 around the same centre moves its
        // zero to 12 o'clock, so the positions computed above line up with the arc.
        Matrix fromTwelveOClock = new Matrix();
        fromTwelveOClock.setRotate(-90, (circleRect.width() / 2) + (float) strokeWidth,
                (circleRect.height() / 2) + (float) strokeWidth);
        firstSweepGradient.setLocalMatrix(fromTwelveOClock);

        Paint firstGradientPaint = createGradientPaint((float) strokeWidth, firstSweepGradient);

        canvas.drawArc(circleRect, startAngle, overlaySweepAngle, false, firstGradientPaint);

        // the second gradient

        startAngle = -90 + (-1 * this.sweepAngle) - (-1 * this.sweepAngle * mSecondGradientRate);
        // Same derivation as the first overlay but with the second rate. Both overlays end at the
        // tip of the primary arc, and this one is drawn later, so it lies on top where they
        // overlap.
        overlaySweepAngle = -1 * this.sweepAngle * mSecondGradientRate;

        firstColor = mSecondGradient;
        secondColor = mSecondGradient;
        thirdColor = mSecondGradient & 0x00FFFFFF;
        fourthColor = mSecondGradient & 0x00FFFFFF;

        colors = new int[] { firstColor, secondColor, thirdColor, fourthColor };

        firstPosition = 0.0f;
        secondPosition = 1.0f - Math.abs((startAngle + overlaySweepAngle + 90) / 360.0f);
        thirdPosition = 1.0f - Math.abs((startAngle + 90) / 360.0f);
        fourthPosition = 1.0f;

        positions = new float[] { firstPosition, secondPosition, thirdPosition, fourthPosition };

        SweepGradient secondSweepGradient = new SweepGradient(
                (circleRect.width() / 2) + (float) strokeWidth,
                (circleRect.height() / 2) + (float) strokeWidth, colors, positions);
        // Reuses the same rotation, because both gradients share one centre.
        secondSweepGradient.setLocalMatrix(fromTwelveOClock);

        Paint secondGradientPaint = createGradientPaint((float) strokeWidth, secondSweepGradient);
        canvas.drawArc(circleRect, startAngle, overlaySweepAngle, false, secondGradientPaint);
    }

    private Rect createRectToFitBoundsWithStrokeWidth(Rect rect, int strokeWidth) {
        return new Rect(rect.left + strokeWidth,
                rect.top + strokeWidth,
                rect.right - strokeWidth,
                rect.bottom - strokeWidth);
    }

    /**
     * Reads the dimen as a raw float with references resolved, so the resource holds the height
     * fraction rather than a pixel size.
     */
    private void fetchStrokeWidth() {
        TypedValue widthValue = new TypedValue();
        this.getResources().getValue(R.dimen.stats_ring_stroke_width, widthValue, true);
        mStrokeWidth = widthValue.getFloat();
    }

    private Paint createGradientPaint(float strokeWidth, Shader gradientShader) {
        Paint gradientPaint = new Paint();
        gradientPaint.setStrokeWidth(strokeWidth);
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStrokeCap(Paint.Cap.BUTT);
        gradientPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setShader(gradientShader);
        return gradientPaint;
    }
}

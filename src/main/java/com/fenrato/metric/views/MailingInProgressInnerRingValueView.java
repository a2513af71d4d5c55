/*
 * Draws an animated sent-mailings count above a "Sent mailings" caption. setSentMailingsCount
 * cancels any running count, then builds a new animator that runs from the last value reached to
 * the new count. It also creates the Paint, so onDraw draws nothing until that method has been
 * called. startAnimation also depends on it, because that is where the animator is created. On
 * each frame the animator sets the value and triggers a redraw, and onDraw uses TextAutoResizer to
 * size the formatted number to the upper part of the view.
 */
package com.fenrato.metric.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fenrato.metric.R;
import com.fenrato.metric.util.TextAutoResizer;
import com.fenrato.metric.util.TypefaceManager;

import java.text.NumberFormat;
import java.util.Locale;

public class MailingInProgressInnerRingValueView extends View {

    private int mSentMailingsCount;
    private ObjectAnimator mAnimator;
    /**
     * Where the next count starts from; the listener updates it whenever a run ends or is
     * cancelled.
     */
    private int previousAnimatedValue = 0;
    private int currentAnimatedValue = 0;
    private Paint mPaint;
    private Rect mTextBounds;
    private Rect mValueBounds;
    private Context mContext;

    public MailingInProgressInnerRingValueView(Context context) {
        super(context);
        mContext = context;
    }

    public MailingInProgressInnerRingValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MailingInProgressInnerRingValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public void setSentMailingsCount(int sentMailingsCount) {
        mSentMailingsCount = sentMailingsCount;
        // A running count stops where it is, and the new one goes on from there.
        if (mAnimator != null) mAnimator.cancel();
        // Create the animations in this method
        setupAnimations();
        mValueBounds = new Rect();
        mTextBounds = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void startAnimation() {
        // Requires setSentMailingsCount first, because mAnimator is created there.
        mAnimator.start();
    }

    public void stopAnimation() {
        mAnimator.end();
    }

    /**
     * Takes an int to match the ofInt animator, which finds it through the "currentAnimatedValue"
     * property name.
     */
    public void setCurrentAnimatedValue(int currentAnimatedValue) {
        this.currentAnimatedValue = currentAnimatedValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaint != null) { // Nothing to draw until setSentMailingsCount() has been called
            // Draw large value
            String largeS = NumberFormat.getNumberInstance(Locale.US).format(this.currentAnimatedValue);
            mPaint.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaSemibold());
            // Set the large value text bounds
            int valueWidthLimit = (int) Math.round(getWidth() * 0.95);
            int valueHeightLimit = (int) Math.round(getHeight() * 0.45);
            // The text is at most 35% of the view height, and there is no lower limit, so long
            // counts can shrink as far as needed to fit.
            float valueTextSizeMax = (float) (getHeight() * 0.35);
            float valueTextSizeMin = 0;
            float properTextSize = TextAutoResizer.getTextSizeToFit(largeS,
                    TypefaceManager.getInstance(mContext).getProximaNovaSemibold(), valueWidthLimit, valueHeightLimit,
                    valueTextSizeMax, valueTextSizeMin, false, 0);
            mPaint.setTextSize(properTextSize);
            mPaint.getTextBounds(largeS, 0, largeS.length(), mValueBounds);
            mPaint.setColor(getResources().getColor(R.color.darkest_grey));
            // Centred horizontally; in a 200-pixel-high view the baseline sits at y = 90.
            canvas.drawText(largeS, (getWidth() / 2) - (mValueBounds.width() / 2), valueHeightLimit, mPaint);
            // Draw sub-value
            String smallS = "Sent mailings";
            mPaint.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaLight());
            // The caption is sized from the width alone, so it does not shrink with long counts.
            mPaint.setTextSize(getWidth() / 7);
            mPaint.getTextBounds(smallS, 0, smallS.length(), mTextBounds);
            mPaint.setColor(getResources().getColor(R.color.darkest_grey));
            // The caption baseline sits height/5.5 below the number's baseline, so for a height of
            // 200 it is at about 90 + 36.4 = 126.4.
            canvas.drawText(smallS, (getWidth() / 2) - (mTextBounds.width() / 2), (float) (valueHeightLimit + (getHeight() / 5.5)), mPaint);
        }
    }

    private void setupAnimations() {
        // An int animator keeps the displayed count whole on every frame, from the last value
        // reached up to the new count.
        mAnimator = ObjectAnimator.ofInt(this, "currentAnimatedValue", previousAnimatedValue, mSentMailingsCount);
        mAnimator.setDuration(500);
        mAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                previousAnimatedValue = currentAnimatedValue;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                previousAnimatedValue = currentAnimatedValue;
            }
        });
    }

}

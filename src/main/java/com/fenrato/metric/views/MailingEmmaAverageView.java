/*
 * Draws an animated number above a fixed "Emma average" caption. configureMailingEmmaAverage must
 * come first, because it stores the target value and display options and creates both the animator
 * and the Paint that onDraw uses. The animator runs the value from where the previous run stopped
 * up to the new label value, calling setCurrentAnimatedValue on each frame to redraw. Its listener
 * saves the value reached on end or cancel, so a later configure call counts on from that point.
 * The display mode picks the format: whole number, one decimal place, or US digit grouping.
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
import com.fenrato.metric.enums.InnerRingType;
import com.fenrato.metric.util.TypefaceManager;

import java.text.NumberFormat;
import java.util.Locale;

public class MailingEmmaAverageView extends View {

    private ObjectAnimator mAnimator;
    /**
     * The start point for the next animator, updated by the listener whenever a run ends or is
     * cancelled.
     */
    private float previousAnimatedValue = 0f;
    private float currentAnimatedValue = 0f;
    private InnerRingType mInnerRingType;
    private boolean mShowPercentSign;
    private Paint mPaint;
    private Rect mTextBounds;
    private Rect mValueBounds;
    private double mLabelValue;
    private Context mContext;

    public MailingEmmaAverageView(Context context) {
        super(context);
        mContext = context;
    }

    public MailingEmmaAverageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MailingEmmaAverageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * The fields are assigned before setupAnimations because it reads mLabelValue as the animation
     * target.
     */
    public void configureMailingEmmaAverage(InnerRingType innerRingType, double labelValue, boolean showPercentSign) {
        mInnerRingType = innerRingType;
        mLabelValue = labelValue;
        mShowPercentSign = showPercentSign;
        // Create the animations in this method
        setupAnimations();
        mValueBounds = new Rect();
        mTextBounds = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void startAnimation() {
        // Needs configureMailingEmmaAverage to have run first, because mAnimator is created there.
        mAnimator.start();
    }

    public void stopAnimation() {
        // end() jumps straight to the label value and fires onAnimationEnd, which saves that value
        // as the next start point.
        mAnimator.end();
    }

    /**
     * The animator finds this setter through the "currentAnimatedValue" property name.
     */
    public void setCurrentAnimatedValue(float currentAnimatedValue) {
        this.currentAnimatedValue = currentAnimatedValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw large value
        mPaint.setColor(getResources().getColor(R.color.darkest_grey));
        mPaint.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaSemibold());
        // The font size is a quarter of the width, so a 200-pixel-wide view uses 50-pixel text.
        mPaint.setTextSize(getWidth() / 4);
        String value = String.format("%d", Math.round(currentAnimatedValue));
        if (mInnerRingType == InnerRingType.SCORE) {
            // SCORE shows one decimal place, for example 7.46 becomes "7.5"; other modes show a
            // rounded whole number.
            value = String.format("%.1f", currentAnimatedValue);
        }
        if (mShowPercentSign) {
            value += "%";
        }
        // Measured before the SHARES replacement, so this height also sets the baseline in the
        // SHARES branch.
        mPaint.getTextBounds(value, 0, value.length(), mValueBounds);
        if (mInnerRingType == InnerRingType.SHARES) {
            // SHARES replaces the string with a US-grouped whole number, for example 12345.6
            // becomes "12,346", so any percent sign is dropped.
            value = NumberFormat.getNumberInstance(Locale.US).format(Math.round(currentAnimatedValue));
            Rect shareValueBounds = new Rect();
            mPaint.getTextBounds(value, 0, value.length(), shareValueBounds);
            // The baseline sits at the text height plus 5, which keeps the top of the value near
            // the view's top edge.
            canvas.drawText(value, (getWidth() / 2) - (shareValueBounds.width() / 2), mValueBounds.height() + 5,
                    mPaint);
        } else {
            canvas.drawText(value, (getWidth() / 2) - (mValueBounds.width() / 2), mValueBounds.height() + 5, mPaint);
        }
        // Draw sub-value
        mPaint.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaLight());
        mPaint.setTextSize(getWidth() / 9);
        String subtext = "Emma average";
        mPaint.getTextBounds(subtext, 0, subtext.length(), mTextBounds);
        // The caption baseline sits 0.3 of the caption's height above the bottom edge, which
        // leaves room below for descenders.
        canvas.drawText(subtext, (getWidth() / 2) - (mTextBounds.width() / 2),
                (float) (getHeight() - (mTextBounds.height() * 0.3)), mPaint);
    }

    private void setupAnimations() {
        // previousAnimatedValue is read now, so each configure call animates from wherever the
        // last run stopped.
        mAnimator = ObjectAnimator.ofFloat(this, "currentAnimatedValue", previousAnimatedValue, (float) mLabelValue);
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
                // Saves the reached value so the next animator starts from it instead of from 0.
                previousAnimatedValue = currentAnimatedValue;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                previousAnimatedValue = currentAnimatedValue;
            }
        });
    }

}

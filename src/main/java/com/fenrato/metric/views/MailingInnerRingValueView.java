/*
 * Draws an animated metric value with a caption below it, where the metric type picks the number
 * format, caption and value color. configureMailingInnerRing must come first: it stores the value,
 * builds the animator and creates the paints, and onDraw draws nothing until the paints exist. The
 * animator drives setCurrentAnimatedValue, which stores each frame's value and redraws; onDraw
 * fits the text size to the view and draws the value with an optional smaller percent sign.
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
import com.fenrato.metric.util.TextAutoResizer;
import com.fenrato.metric.util.TypefaceManager;

import java.text.NumberFormat;
import java.util.Locale;

public class MailingInnerRingValueView extends View {

    private Rect mTextBounds;
    private Rect mValueBounds;
    private Rect mPercentBounds;

    private Paint mPaint;
    private Paint mPercentPaint;
    private Context mContext;

    private InnerRingType mInnerRingType;
    private double mLabelValue;
    private boolean mShowPercentSign;
    private ObjectAnimator mAnimator;

    /**
     * Start of the next animation; it takes the last shown value whenever an animation ends or is
     * cancelled, so a new configuration animates on from there.
     */
    private float previousAnimatedValue = 0;
    private float currentAnimatedValue = 0;

    public MailingInnerRingValueView(Context context) {
        super(context);
        mContext = context;
    }

    public MailingInnerRingValueView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
    }

    public MailingInnerRingValueView(Context context, AttributeSet attributeSet,
                                     int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mContext = context;
    }

    public void configureMailingInnerRing(InnerRingType innerRingType, double labelValue, boolean showPercentSign) {
        mInnerRingType = innerRingType;
        mLabelValue = labelValue;
        mShowPercentSign = showPercentSign;

        // setupAnimations reads mLabelValue, so the fields are set before it runs.
        setupAnimations();

        // The starting contents do not matter: getTextBounds overwrites these rectangles in onDraw
        // before they are read.
        mValueBounds = new Rect(0, 50, 0, 0);
        mPercentBounds = new Rect(0, 50, 0, 0);
        mTextBounds = new Rect();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPercentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void startAnimation() {
        mAnimator.start();
    }

    public void stopAnimation() {
        // end() jumps to the target value, so the final label is shown, and fires onAnimationEnd.
        mAnimator.end();
    }

    /**
     * ObjectAnimator finds this setter through the property name currentAnimatedValue, so renaming
     * it breaks the animation.
     */
    public void setCurrentAnimatedValue(float currentAnimatedValue) {
        this.currentAnimatedValue = currentAnimatedValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaint != null) {
            String label;
            if (mInnerRingType == InnerRingType.SCORE) {
                // Scores up to 9.9 keep one decimal, larger ones none: 7.46 shows as 7.5 and 12.3
                // as 12.
                if (currentAnimatedValue > 9.9) {
                    label = String.format("%.0f", currentAnimatedValue);
                } else {
                    label = String.format("%.1f", currentAnimatedValue);
                }
            } else if (mInnerRingType == InnerRingType.SHARES) {
                // Shares are rounded and grouped in US style, so 12345.6 shows as 12,346.
                label = NumberFormat.getNumberInstance(Locale.US).format(Math.round(currentAnimatedValue));
            } else {
                label = String.format("%.0f", currentAnimatedValue);
            }

            mPaint.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaBold());
            mPercentPaint.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaBold());

            // preliminary discovery of the proper text size
            int valueWidthLimit = (int) Math.round(getWidth() * 0.95);
            // Integer half of the height; it is the value's baseline and the anchor for the
            // caption.
            int valueHeightLimit = getHeight() * 3 / 6;
            float valueTextSizeMax = (float) (getHeight() * 0.6);
            float valueTextSizeMin = 0;
            int percentPadding = 8;
            float properTextSize = TextAutoResizer.getTextSizeToFit(label,
                    TypefaceManager.getInstance(mContext).getProximaNovaBold(), valueWidthLimit, valueHeightLimit, valueTextSizeMax, valueTextSizeMin, mShowPercentSign, percentPadding);

            // reduce final size by 30% for aesthetics
            properTextSize = (float) (properTextSize * 0.7);

            mPaint.setTextSize(properTextSize);
            mPaint.getTextBounds(label, 0, label.length(), mValueBounds);

            // mPercentPaint only measures the sign; the sign is drawn with mPaint at half size, so
            // it takes the value color.
            mPercentPaint.setTextSize(properTextSize / 2);
            mPercentPaint.getTextBounds("%", 0, 1, mPercentBounds);

            mPaint.setColor(fetchColor());

            if(!mShowPercentSign) {
                canvas.drawText(label, getWidth() / 2 - mValueBounds.width() / 2, valueHeightLimit, mPaint);
            }
            else {
                // Value and sign are centered as one block, the value moved 4 px left and the sign
                // 4 px right of the value's end: width 200, value 60 and sign 20 put them at 56
                // and 124.
                canvas.drawText(label, getWidth() / 2 - (mValueBounds.width() + mPercentBounds.width()) / 2 - 4, valueHeightLimit, mPaint);
                mPaint.setTextSize(properTextSize / 2);
                canvas.drawText("%", getWidth() / 2 - (mValueBounds.width() + mPercentBounds.width()) / 2 + mValueBounds.width() + 4, valueHeightLimit, mPaint);
            }

            String subtext = fetchSubtext();

            mPaint.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaRegular());
            // The caption baseline sits height / 6.5 below the value's, e.g. 100 + 30.8 for a
            // height of 200.
            mPaint.setTextSize(getWidth() / 7);
            mPaint.getTextBounds(subtext, 0, subtext.length(), mTextBounds);

            mPaint.setColor(getResources().getColor(R.color.darkest_grey));

            canvas.drawText(subtext, getWidth() / 2 - mTextBounds.width() / 2, (float) (valueHeightLimit + getHeight() / 6.5), mPaint);
        }
    }

    /**
     * Any type without its own case, such as SCORE, gets the generic caption; fetchColor falls
     * back the same way.
     */
    private String fetchSubtext() {
        switch (mInnerRingType) {
            case OPENS:
                return "Open rate";
            case CLICKS:
                return "Click rate";
            case SHARES:
                return "Shares";
            default:
                return "Metric";
        }
    }

    private int fetchColor() {
        switch (mInnerRingType) {
            case OPENS:
                return getResources().getColor(R.color.opens);
            case CLICKS:
                return getResources().getColor(R.color.clicks);
            case SHARES:
                return getResources().getColor(R.color.shares);
            default:
                return getResources().getColor(R.color.mailing_base_score_graph_blue);
        }
    }

    private void setupAnimations() {
        // Each configuration builds a new 500 ms animator from the last shown value to the new
        // label value.
        mAnimator = ObjectAnimator.ofFloat(this, "currentAnimatedValue", previousAnimatedValue, (float)mLabelValue);
        mAnimator.setDuration(500);
        mAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                previousAnimatedValue = currentAnimatedValue;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                previousAnimatedValue = currentAnimatedValue;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }
}

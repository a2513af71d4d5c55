/*
 * Composes an inflated layout of four child views (a gradient ring, an inner value view, a small
 * circle and a line) and sizes and places them from this view's own bounds. Each constructor runs
 * setup, so the children exist before any setter forwards data to them. layoutView reads this
 * view's edges, so it only gives real sizes once this view has been laid out.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrato.metric.R;

public class MailingInProgressRingView extends RelativeLayout {

    private TricolorGradientsRingView mTricolorGradientsRingView;
    private MailingInProgressInnerRingValueView mMailingInProgressInnerRingValueView;
    private ImageView mInlineCircle;
    private View mLineView;

    private Context mContext;
    private int mMailingsSent;
    private float mOpensRate;
    private float mSharesToOpensRatio;
    private float mClicksToOpensRatio;

    private Rect mRingRect;
    private float mSizeFactor;
    private float mStrokeWidth;

    public MailingInProgressRingView(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public MailingInProgressRingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        setup();
    }

    public MailingInProgressRingView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mContext = context;
        setup();
    }

    public int getMailingsSent() {
        return mMailingsSent;
    }

    public void setMailingsSent(int mailingsSent) {
        mMailingsSent = mailingsSent;
        mMailingInProgressInnerRingValueView.setSentMailingsCount(mailingsSent);
    }

    public void configureStatsRates(float opensRate, float clicksToOpensRatio, float sharesToOpensRatio) {

        mOpensRate = opensRate;
        mClicksToOpensRatio = clicksToOpensRatio;
        mSharesToOpensRatio = sharesToOpensRatio;

        // Only the opens rate is turned into degrees (0.25 becomes 90); both ratios are passed as
        // given, and all three segments get the same in-progress color.
        mTricolorGradientsRingView.configureStats(360*opensRate, getResources().getColor(R.color.in_progress),
                clicksToOpensRatio, getResources().getColor(R.color.in_progress),
                sharesToOpensRatio, getResources().getColor(R.color.in_progress));
    }

    public void startAnimation() {
        mTricolorGradientsRingView.startAnimation();
        mMailingInProgressInnerRingValueView.startAnimation();
    }

    public void stopAnimation() {
        mTricolorGradientsRingView.stopAnimation();
        mMailingInProgressInnerRingValueView.stopAnimation();
    }

    public void layoutView() {
        // Only this rectangle's width and height are used below, so the squares come out in this
        // view's own coordinates, not the parent's; before layout every size becomes zero.
        Rect thisRect = new Rect(getLeft(), getTop(), getRight(), getBottom());

        TypedValue outValue = new TypedValue();
        // The resolved value is read with getFloat, so both dimen resources must be stored as
        // plain floats; outValue is reused for the second read.
        getResources().getValue(R.dimen.stats_ring_size_factor, outValue, true);
        mSizeFactor = outValue.getFloat();

        getResources().getValue(R.dimen.stats_ring_stroke_width, outValue, true);
        mStrokeWidth = outValue.getFloat();

        mRingRect = createSquaredRectFromBounds(thisRect, mSizeFactor);

        RelativeLayout.LayoutParams tricolorGradientsRingLayoutParams = (RelativeLayout.LayoutParams) mTricolorGradientsRingView.getLayoutParams();
        tricolorGradientsRingLayoutParams.height = mRingRect.height();
        tricolorGradientsRingLayoutParams.width = mRingRect.width();
        mTricolorGradientsRingView.setLayoutParams(tricolorGradientsRingLayoutParams);

        // Dividing the factor by 1.5 gives the inner value view two thirds of the ring's diameter,
        // centered the same way.
        Rect textRingRect = createSquaredRectFromBounds(thisRect, mSizeFactor / 1.5);

        RelativeLayout.LayoutParams mailingInProgressInnerRingLayoutParams = (RelativeLayout.LayoutParams) mMailingInProgressInnerRingValueView.getLayoutParams();
        mailingInProgressInnerRingLayoutParams.height = textRingRect.height();
        mailingInProgressInnerRingLayoutParams.width = textRingRect.width();
        mMailingInProgressInnerRingValueView.setLayoutParams(mailingInProgressInnerRingLayoutParams);

        RelativeLayout.LayoutParams inlineCircleParams = (RelativeLayout.LayoutParams) mInlineCircle.getLayoutParams();
        // The stroke-width value scales the ring diameter, e.g. 240 * 0.1 = 24.
        int inlineCircleDiameter = Math.round(mRingRect.height() * mStrokeWidth);
        inlineCircleParams.height = inlineCircleDiameter;
        inlineCircleParams.width = inlineCircleDiameter;
        mInlineCircle.setLayoutParams(inlineCircleParams);
        // X centers the circle on the ring; Y puts its top half a diameter below the ring's top
        // edge: ring top 30, height 240, diameter 24 gives 150 - 12 - 120 + 24 = 42.
        mInlineCircle.setX(mRingRect.exactCenterX() - inlineCircleDiameter / 2);
        mInlineCircle.setY(mRingRect.exactCenterY() - inlineCircleDiameter / 2 - mRingRect.height() / 2 + inlineCircleDiameter);


        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) mLineView.getLayoutParams();
        // height() / 5 is integer division, so a 240 ring with stroke 0.1 gives 48 * 0.9 = 43.2,
        // truncated to 43.
        lineParams.height = (int) (mRingRect.height() / 5 * (1 - mStrokeWidth));
        mLineView.setLayoutParams(lineParams);
        mLineView.setX(mRingRect.exactCenterX());
        // The line starts where the circle ends: 150 - 12 - 120 + 48 = 66, which is 42 + 24 above.
        mLineView.setY(mRingRect.exactCenterY() - inlineCircleDiameter / 2 - mRingRect.height() / 2 + 2 * inlineCircleDiameter);
    }

    private void setup() {
        // With attachToRoot true the inflater returns the root, which is this view, so the cast
        // holds.
        MailingInProgressRingView mailingInProgressRingView = (MailingInProgressRingView) LayoutInflater
                .from(mContext)
                .inflate(R.layout.view_mailing_in_progress_ring, this, true);

        mTricolorGradientsRingView = (TricolorGradientsRingView) mailingInProgressRingView.findViewById(R.id.mailing_tricolor_gradient_ring_view);

        mMailingInProgressInnerRingValueView = (MailingInProgressInnerRingValueView) mailingInProgressRingView.findViewById(R.id.mailing_in_progress_ring_inner_layout);

        mInlineCircle = (ImageView) mailingInProgressRingView.findViewById(R.id.mailing_in_progress_circle);

        mLineView = mailingInProgressRingView.findViewById(R.id.mailing_in_progress_line);

    }

    /**
     * Returns a square whose side is the shorter side times sizeFactor, centered in a box at the
     * origin; for 400 x 300 and 0.8 the side is 240 and the square is (80, 30, 320, 270).
     */
    private Rect createSquaredRectFromBounds(Rect bounds, double sizeFactor) {
        if (bounds.width() > bounds.height()) {
            int circleDiameter = (int) (bounds.height() * sizeFactor);
            int left = (bounds.width() - circleDiameter) / 2;
            int top = (bounds.height() - circleDiameter) / 2;
            int right = left + circleDiameter;
            int bottom = top + circleDiameter;

            return new Rect(left, top, right, bottom);
        }

        int circleDiameter = (int) (bounds.width() * sizeFactor);
        int left = (bounds.width() - circleDiameter) / 2;
        int top = (bounds.height() - circleDiameter) / 2;
        int right = left + circleDiameter;
        int bottom = top + circleDiameter;

        return new Rect(left, top, right, bottom);
    }
}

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
import com.fenrato.metric.enums.InnerRingType;

/**
 * View that displays a stats ring for the selected {@link InnerRingType}, along with the Emma average for it
 */
public class MailingStatsButtonsRingView extends RelativeLayout {
    /**
     * Scales the ring stroke down for the half circle, and also feeds the size of the average
     * circle in layoutView().
     */
    private double halfCircleStrokeWidthRatio = 0.3;

    /**
     * The Emma average value for opens from the dimens file
     */
    private float mEmmaAverageOpens;

    /**
     * The Emma average value for clicks from the dimens file
     */
    private float mEmmaAverageClicks;

    /**
     * The Emma average value for shares from the dimens file
     */
    private float mEmmaAverageShares;

    /**
     * The Emma average score from the dimens file
     */
    private float mEmmaAverageScore;

    /**
     * The stroke width for the colored rings. It's a one-dimensional ratio value of the height or width
     */
    private float mStrokeWidth;

    /**
     * The size of the stats ring. It's a one-dimensional ratio value to represent the height or width of a square box
     * within the {@link MailingStatsButtonsRingView}. This value should always be lesser than one (to avoid
     * out of boundary ring views).
     */
    private float mSizeFactor;

    /**
     * Rect that defines the middle box of this view, where the view round elements will be drawn
     */
    private Rect mRingRect;

    /**
     * The current value for the {@link MailingStatsButtonsRingView}
     */
    private float mRingValue;

    /**
     * The {@link MailingInnerRingValueView} of the ring
     */
    private MailingInnerRingValueView mScoreLayout;

    /**
     * The {@link MailingEmmaAverageView} of the ring
     */
    private MailingEmmaAverageView mEmmaAverageValueLayout;

    /**
     * The Emma average circle of value
     */
    private RelativeLayout mValueAverageCircle;

    /**
     * The Emma average line view connecting the circle of value and the text itself
     */
    private View mEmmaAverageValueLineView;

    /**
     * The Emma average line view vertical portion used when drawing the Emma average score data, so that it looks like a 'L' shape
     */
    private View mEmmaAverageValueVerticalLineView;

    /**
     * The half circle of the ring
     */
    private MonocolorRingView mHalfCircleView;

    /**
     * The colored section of the ring
     */
    private MonocolorAnimatingRingView mMonocolorAnimatingRingView;

    /**
     * The {@link ImageView} resembling an ellipsis
     */
    private ImageView mEllipsis;

    /**
     * Sets if the the ellipsis should be shown
     */
    private boolean mShowEllipsis = true;

    /**
     * Score for the mailing, on a 10 point scale
     */
    private double mMailingScore;

    /**
     * The {@link InnerRingType} marked for display on this {@link MailingStatsButtonsRingView}
     */
    private InnerRingType mInnerRingType = InnerRingType.OPENS;

    /**
     * Amount of mailings sent / recipient count
     */
    private int mMailingsSent;

    /**
     * Display density of the screen
     */
    private float mScreenDensity;

    private Context mContext;

    public MailingStatsButtonsRingView(Context context) {
        super(context);
        // Must be assigned before setup(), which inflates the layout with this context.
        mContext = context;
        setup();
    }

    public MailingStatsButtonsRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public MailingStatsButtonsRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    /**
     * Starts all animations
     */
    public void startAnimation() {
        // The average lines stay hidden for 500 ms. After that the vertical line comes back only
        // for SCORE, which keeps its 'L' shape off the other ring types.
        mEmmaAverageValueLineView.setVisibility(INVISIBLE);
        mEmmaAverageValueVerticalLineView.setVisibility(INVISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mEmmaAverageValueLineView.setVisibility(VISIBLE);
                if (mInnerRingType == InnerRingType.SCORE) mEmmaAverageValueVerticalLineView.setVisibility(VISIBLE);
            }
        }, 500);

        // Must run before the ring animation starts: configureSweepAngle() is what creates the
        // ring's animator.
        configureRing();

        mMonocolorAnimatingRingView.startAnimation();
        mScoreLayout.startAnimation();
        mEmmaAverageValueLayout.startAnimation();
    }

    /**
     * Stops all animations
     */
    public void stopAnimation() {
        // Needs startAnimation() to have run first, because the ring's animator exists only after
        // configureRing().
        mMonocolorAnimatingRingView.stopAnimation();
    }

    public void setRingValue(float ringValue) {
        mRingValue = ringValue;
    }

    public double getMailingScore() {
        return mMailingScore;
    }

    public void setMailingScore(double mailingScore) {
        this.mMailingScore = mailingScore;
    }

    public void setStatsButtonType(InnerRingType innerRingType) {
        mInnerRingType = innerRingType;
    }

    public void setMailingsSent(int mailingsSent) {
        mMailingsSent = mailingsSent;
    }

    public void setShowEllipsis(boolean showEllipsis) {
        mShowEllipsis = showEllipsis;
        mEllipsis.setVisibility(showEllipsis ? VISIBLE : GONE);
    }

    /**
     * Sets up initial dependencies for this very {@link MailingStatsButtonsRingView}
     */
    private void setup() {
        // One TypedValue is reused for every read. getFloat() needs each of these dimens to hold a
        // float value.
        TypedValue outValue = new TypedValue();

        getResources().getValue(R.dimen.emma_average_opens, outValue, true);
        mEmmaAverageOpens = outValue.getFloat();

        getResources().getValue(R.dimen.emma_average_clicks, outValue, true);
        mEmmaAverageClicks = outValue.getFloat();

        getResources().getValue(R.dimen.emma_average_shares, outValue, true);
        mEmmaAverageShares = outValue.getFloat();

        getResources().getValue(R.dimen.emma_average_score, outValue, true);
        mEmmaAverageScore = outValue.getFloat();

        getResources().getValue(R.dimen.stats_ring_stroke_width, outValue, true);
        mStrokeWidth = outValue.getFloat();

        getResources().getValue(R.dimen.stats_ring_size_factor, outValue, true);
        mSizeFactor = outValue.getFloat();
        mScreenDensity = getResources().getDisplayMetrics().density;

        // With attachToRoot true, inflate() returns this view as the root, so the cast holds.
        final MailingStatsButtonsRingView view = (MailingStatsButtonsRingView) LayoutInflater.from(mContext).inflate(R.layout.view_mailing_stats_buttons_ring, this, true);

        mMonocolorAnimatingRingView = (MonocolorAnimatingRingView) view.findViewById(R.id.mailing_stats_buttons_animating_ring_view);

        mHalfCircleView = (MonocolorRingView) view.findViewById(R.id.mailing_stats_buttons_half_circle_layout);
        mHalfCircleView.setCircleColor(getResources().getColor(R.color.darkest_grey));
        // For example, a stroke ratio of 0.1 gives the half circle 0.1 * 0.3 = 0.03 of its height.
        mHalfCircleView.setStrokeWidth((float) (mStrokeWidth * halfCircleStrokeWidthRatio));
        mHalfCircleView.setArcSize(180f);

        mValueAverageCircle = (RelativeLayout) view.findViewById(R.id.mailing_stats_buttons_emma_average_circle);

        mEllipsis = (ImageView) view.findViewById(R.id.mailing_stats_buttons_ellipsis);

        mScoreLayout = (MailingInnerRingValueView) view.findViewById(R.id.mailing_stats_buttons_ring_inner_layout);
        mEmmaAverageValueLayout = (MailingEmmaAverageView) view.findViewById(R.id.mailing_stats_buttons_emma_average_layout);

        mEmmaAverageValueLineView = view.findViewById(R.id.mailing_stats_buttons_emma_average_line);
        mEmmaAverageValueVerticalLineView = view.findViewById(R.id.mailing_stats_buttons_emma_average_line_vertical);

    }

    /**
     * Layout this view, sizing and positioning its child views
     */
    public void layoutView() {
        // Call only after this view is laid out, since a zero width or height makes every size
        // below zero. Only the width and height of this rect are used, so the results are local to
        // this view.
        Rect thisRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        mRingRect = createSquaredRectFromBounds(thisRect, mSizeFactor);

        /*

        Layout the ring that animates

         */

        final RelativeLayout.LayoutParams scoreRingLayoutParams = (LayoutParams) mMonocolorAnimatingRingView.getLayoutParams();

        scoreRingLayoutParams.height = mRingRect.height();
        scoreRingLayoutParams.width = mRingRect.width();

        mMonocolorAnimatingRingView.setLayoutParams(scoreRingLayoutParams);

        /*

        Layout the inner border,
        which resembles a sort of circle of information

        */

        Rect textRingRect = createSquaredRectFromBounds(thisRect, mSizeFactor / 1.4);

        final RelativeLayout.LayoutParams scoreLayoutParams = (LayoutParams) mScoreLayout.getLayoutParams();

        scoreLayoutParams.height = textRingRect.height();
        scoreLayoutParams.width = textRingRect.width();

        mScoreLayout.setLayoutParams(scoreLayoutParams);

        /*

        Calculate and draw the half circle view

         */

        Rect halfCircleRect = createSquaredRectFromBounds(thisRect, mSizeFactor * 0.817);

        final RelativeLayout.LayoutParams halfCircleLayoutParams = (LayoutParams) mHalfCircleView.getLayoutParams();

        halfCircleLayoutParams.height = halfCircleRect.height();
        halfCircleLayoutParams.width = halfCircleRect.width();

        mHalfCircleView.setLayoutParams(halfCircleLayoutParams);

        final RelativeLayout.LayoutParams averageCircleLayoutParams = (LayoutParams) mValueAverageCircle.getLayoutParams();

        // Average circle diameter. For example, stroke 0.1 and ring height 500 give round(0.1 *
        // 0.3 * 2.6 * 500) = 39 px.
        int averageCircleWidth = (int) Math.round(mStrokeWidth * halfCircleStrokeWidthRatio * 2.6 * mRingRect.height());
        int averageCircleHeight = averageCircleWidth;

        averageCircleLayoutParams.height = averageCircleHeight;
        averageCircleLayoutParams.width = averageCircleWidth;

        mValueAverageCircle.setLayoutParams(averageCircleLayoutParams);

        final RelativeLayout.LayoutParams emmaAverageScoreParams = (LayoutParams) mEmmaAverageValueLayout.getLayoutParams();

        // For example, a 500 px ring gives a label 83 px high and 227 px wide.
        emmaAverageScoreParams.height = mRingRect.height() / 6;
        emmaAverageScoreParams.width = (int) Math.round(mRingRect.height() / 2.2);

        mEmmaAverageValueLayout.setLayoutParams(emmaAverageScoreParams);

        // The label's target position is worked out now but applied from the listener below, once
        // the label has bounds.
        final float emmaAverageValueLayoutX = mRingRect.right - emmaAverageScoreParams.width / 2 - mRingRect.width() * mStrokeWidth / 2;
        final float emmaAverageValueLayoutY = (float) (mRingRect.bottom - emmaAverageScoreParams.height * 0.65 - mRingRect.height() * mStrokeWidth / 2) - 10;

        mEmmaAverageValueLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The position is applied only when the label's previous bounds were all zero.
                // Later layouts leave its X and Y alone.
                if (!(oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0)) return;

                mEmmaAverageValueLayout.setX(emmaAverageValueLayoutX);
                mEmmaAverageValueLayout.setY(emmaAverageValueLayoutY);
            }
        });

        double centerX = thisRect.exactCenterX();
        double centerY = thisRect.exactCenterY();

        // The parent must be a RelativeLayout, or this cast throws. Its right padding is taken off
        // both X and Y below.
        int offset = ((RelativeLayout) getParent()).getPaddingRight();

        if (mInnerRingType == InnerRingType.SCORE) {
            // Place the average circle on the ring at the angle matching the Emma average score
            double radius = mRingRect.width() / 2.0;
            // The average fraction becomes degrees, where 270 points to the top in screen
            // coordinates (y grows downward). Subtracting moves counter-clockwise, the same way
            // the arcs are drawn. For example, score 0.6 and stroke 0.1 give 270 - 216 - 5 = 49.
            double angle = mEmmaAverageScore * 360;
            angle = 270 - angle - mStrokeWidth * 100 / 2;

            double triangleHeight = Math.sin(Math.PI * angle / 180) * radius;
            double triangleLength = Math.cos(Math.PI * angle / 180) * radius;

            // Pulls the circle inward from the ring edge. For example, stroke 0.1 gives 1 - 0.325
            // = 0.675 of the radius.
            double circleDisplacement = 1D - 3.25D * mStrokeWidth;

            float x = (float) (triangleLength * circleDisplacement + centerX - averageCircleWidth / 2 - offset);
            float y = (float) (triangleHeight * circleDisplacement + centerY - offset);

            mValueAverageCircle.setX(x);
            mValueAverageCircle.setY(y);

            // The horizontal line runs from the circle's right edge to a third of the text ring's
            // width past the label's X.
            int width = (int) ((textRingRect.width() / 3) + emmaAverageValueLayoutX - (x + averageCircleWidth));
            float lineViewX = x + averageCircleWidth;
            float lineViewY = y + averageCircleHeight / 2;

            final RelativeLayout.LayoutParams emmaAverageValueLineParams = (LayoutParams) mEmmaAverageValueLineView.getLayoutParams();
            emmaAverageValueLineParams.width = width;

            mEmmaAverageValueLineView.setLayoutParams(emmaAverageValueLineParams);
            mEmmaAverageValueLineView.setX(lineViewX);
            mEmmaAverageValueLineView.setY(lineViewY);

            // The vertical line drops from the horizontal line to 10 px above the label's Y.
            int height = (int) (emmaAverageValueLayoutY - lineViewY - 10);

            mEmmaAverageValueVerticalLineView.setVisibility(VISIBLE);
            final RelativeLayout.LayoutParams emmaAverageValueVerticalLineParams = (LayoutParams) mEmmaAverageValueVerticalLineView.getLayoutParams();
            emmaAverageValueVerticalLineParams.height = height;

            mEmmaAverageValueVerticalLineView.setLayoutParams(emmaAverageValueVerticalLineParams);
            mEmmaAverageValueVerticalLineView.setX(lineViewX + width);
            mEmmaAverageValueVerticalLineView.setY(lineViewY);

            // The half circle arc ends where the average circle was placed above.
            mHalfCircleView.setArcSize(360 * mEmmaAverageScore);
        } else {
            float x = (float) (centerX - averageCircleWidth / 2 - offset);
            // Centred horizontally, with the circle sitting three quarters of its height above the
            // bottom of the half circle.
            float y = (float) (centerY + halfCircleRect.height() / 2 - (averageCircleHeight * 0.75) - offset);

            mValueAverageCircle.setX(x);
            mValueAverageCircle.setY(y);

            RelativeLayout.LayoutParams emmaAverageValueLineParams = (LayoutParams) mEmmaAverageValueLineView.getLayoutParams();
            emmaAverageValueLineParams.width = mRingRect.width() / 4;

            mEmmaAverageValueLineView.setLayoutParams(emmaAverageValueLineParams);
            mEmmaAverageValueLineView.setX(x + averageCircleWidth);
            mEmmaAverageValueLineView.setY(y + averageCircleHeight / 2);

            mEmmaAverageValueVerticalLineView.setVisibility(RelativeLayout.INVISIBLE);

            // Resets the arc, because an earlier SCORE layout may have changed it.
            mHalfCircleView.setArcSize(180f);
        }

        /*
         * Setup the ellipsis
         */

        // If the ellipsis is supposed to be shown
        if (mShowEllipsis) {
            mEllipsis.setVisibility(VISIBLE);
            mEllipsis.setColorFilter(getResources().getColor(R.color.middle_grey));
            RelativeLayout.LayoutParams ellipsisLayoutParams = (LayoutParams) mEllipsis.getLayoutParams();
            ellipsisLayoutParams.width = Math.round(mRingRect.width() * 0.1f);

            mEllipsis.setLayoutParams(ellipsisLayoutParams);
            // Places the ellipsis a quarter of the ring height below the centre.
            mEllipsis.setY((float) ((mRingRect.height() * 0.25) + centerY - offset));
        } else {
            mEllipsis.setVisibility(View.GONE);
        }
    }

    /**
     * Configures the ring. Make sure {@link MailingStatsButtonsRingView#setStatsButtonType}
     * was called before calling this method.
     */
    private void configureRing() {
        // The averages are stored as fractions, and ring values for OPENS and CLICKS are
        // percentages. Values up to the average fill 0 to 180 degrees, and values above it fill
        // 180 to 360.
        switch (mInnerRingType) {
            case OPENS:
                mMonocolorAnimatingRingView.setCircleColor(getResources().getColor(R.color.opens));
                mScoreLayout.configureMailingInnerRing(InnerRingType.OPENS, mRingValue, true);
                mEmmaAverageValueLayout.configureMailingEmmaAverage(InnerRingType.OPENS, mEmmaAverageOpens * 100, true);

                // For example, an average of 0.2 (20) maps value 10 to 90 degrees and value 60 to
                // 40 * 180 / 80 + 180 = 270 degrees.
                if (mRingValue <= Math.round(mEmmaAverageOpens * 100)) mMonocolorAnimatingRingView.configureSweepAngle(mRingValue * 180f / (mEmmaAverageOpens * 100));
                else mMonocolorAnimatingRingView.configureSweepAngle((((mRingValue - (mEmmaAverageOpens * 100)) * 180) / (100 - (mEmmaAverageOpens * 100))) + 180);

                break;
            case CLICKS:
                mMonocolorAnimatingRingView.setCircleColor(getResources().getColor(R.color.clicks));
                mScoreLayout.configureMailingInnerRing(InnerRingType.CLICKS, mRingValue, true);
                mEmmaAverageValueLayout.configureMailingEmmaAverage(InnerRingType.CLICKS, mEmmaAverageClicks * 100, true);

                if (mRingValue <= Math.round(mEmmaAverageClicks * 100)) mMonocolorAnimatingRingView.configureSweepAngle(mRingValue * 180f / (mEmmaAverageClicks * 100));
                else mMonocolorAnimatingRingView.configureSweepAngle((((mRingValue - (mEmmaAverageClicks * 100)) * 180) / (100 - (mEmmaAverageClicks * 100))) + 180);

                break;
            case SHARES:
                mMonocolorAnimatingRingView.setCircleColor(getResources().getColor(R.color.shares));
                mScoreLayout.configureMailingInnerRing(InnerRingType.SHARES, mRingValue, false);
                // For SHARES the average is a count: ceil(fraction * sent). setMailingsSent() must
                // be called before this.
                mEmmaAverageValueLayout.configureMailingEmmaAverage(InnerRingType.SHARES, Math.ceil(mEmmaAverageShares * mMailingsSent), false);

                // For example, 0.01 with 1000 sent gives an average of 10. Value 5 maps to 90
                // degrees, and value 505 maps to 495 * 180 / 990 + 180 = 270 degrees.
                if (mRingValue <= Math.ceil(mEmmaAverageShares * mMailingsSent)) mMonocolorAnimatingRingView.configureSweepAngle(mRingValue * 180f / (mEmmaAverageShares * mMailingsSent));
                else mMonocolorAnimatingRingView.configureSweepAngle((((mRingValue - (mEmmaAverageShares * mMailingsSent)) * 180) / (mMailingsSent - (mEmmaAverageShares * mMailingsSent))) + 180);

                break;
            case SCORE:
                mMonocolorAnimatingRingView.setCircleColor(getResources().getColor(R.color.mailing_base_score_graph_blue));
                mScoreLayout.configureMailingInnerRing(InnerRingType.SCORE, mMailingScore, false);
                mEmmaAverageValueLayout.configureMailingEmmaAverage(InnerRingType.SCORE, Math.ceil(mEmmaAverageScore * 10), false);

                // The score is linear on the 10 point scale, with no split at the average. For
                // example, 7 gives 252 degrees.
                mMonocolorAnimatingRingView.configureSweepAngle((float) (mMailingScore * 360 / 10));
        }
    }

    /**
     * Returns the rect with the given size factor (which should always be less than 1), to fit within
     * the given bounds.
     *
     * @param bounds The {@link Rect} defining the area to fit the new squared {@link Rect} within
     * @param sizeFactor The number that defines the size of the squared {@link Rect}
     *
     * @return The {@link Rect} to fit the View. Note that this {@link Rect} might be different from
     * the bounds provided. The returned {@link Rect} might be shorter in width or height, depending
     * on the orientation of the bounds, to ensure the full {@link Rect} can be fully seen on the screen.
     */
    private Rect createSquaredRectFromBounds(Rect bounds, double sizeFactor) {
        int left, top, right, bottom, diameter;
        Rect rect;

        // Calculate based on the orientation - Landscape (L-R width) or Portrait (T-B height)
        if (bounds.width() > bounds.height())  {
            // The diameter comes from the shorter side, centred at the bounds' own origin (the
            // bounds' left and top are ignored). For example, 400x300 at 0.8 gives 240, with left
            // 80 and top 30.
            diameter = (int) (bounds.height() * sizeFactor);

            left = (bounds.width() - diameter) / 2;
            top = (bounds.height() - diameter) / 2;
            right = left + diameter;
            bottom = top + diameter;

            rect = new Rect(left, top, right, bottom);
        } else {
            diameter = (int) (bounds.width() * sizeFactor);

            left = (bounds.width() - diameter) / 2;
            top = (bounds.height() - diameter) / 2;
            right = left + diameter;
            bottom = top + diameter;

            rect = new Rect(left, top, right, bottom);
        }

        return rect;
    }
}

/*
 * A compound ring view that inflates its own layout, draws a ring whose sweep is a mailing score
 * on a zero-to-ten scale, and marks an average score with a circle, a connecting line and a label
 * placed around that ring. Every constructor runs setup, which reads the average from resources
 * and binds the child views. layoutView sizes and places those children from this view's current
 * bounds, so it gives zero-sized results if called before this view has been laid out. The score
 * and animation methods pass their work on to the bound children.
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
import com.fenrato.metric.enums.InnerRingType;

public class MailingScoreRingView extends RelativeLayout {

    private MonocolorAnimatingRingView mMonocolorAnimatingRingView;
    private MailingInnerRingValueView mScoreLayout;
    private ImageView mEmmaAverageCircle;
    private View mEmmaAverageScoreLineView;
    private ImageView mEllipsis;
    private MailingEmmaAverageView mEmmaAverageScoreLayout;

    private Rect mRingRect;
    private float mSizeFactor;
    private float mStrokeWidth;
    private Context mContext;
    private double mMailingScore;
    /**
     * Held as a fraction of a full turn, so it is multiplied by 360 for an angle and by 10 for the
     * displayed label. This initial value is replaced in setup by the resource value.
     */
    private double mEmmaScoreAverage = 0.7;

    public MailingScoreRingView(Context context) {
        super(context);
        this.mContext = context;
        setup();
    }

    public MailingScoreRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setup();
    }

    public MailingScoreRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        setup();
    }

    public void setMailingScore(double mailingScore) {
        this.mMailingScore = mailingScore;
        mScoreLayout.configureMailingInnerRing(InnerRingType.SCORE, mMailingScore, false);
        // The score is mapped onto a full circle, e.g. 7.5 gives 360 × 7.5 / 10 = 270 degrees.
        mMonocolorAnimatingRingView.configureSweepAngle((float)(360*mailingScore/10));
    }

    public void startAnimation() {
        mMonocolorAnimatingRingView.startAnimation();
        mScoreLayout.startAnimation();
        mEmmaAverageScoreLayout.startAnimation();
    }

    /**
     * Same as startAnimation except that the average label is left unanimated.
     */
    public void startAnimationWithoutEmmaAverageAnimating() {
        mMonocolorAnimatingRingView.startAnimation();
        mScoreLayout.startAnimation();
    }

    /**
     * Only the ring is stopped; the score and average children are not told to stop.
     */
    public void stopAnimation(){
        mMonocolorAnimatingRingView.stopAnimation();
    }

    private void setup() {
        TypedValue value = new TypedValue();
        // Resolves references and reads the resource as a raw float rather than as a pixel
        // dimension.
        getResources().getValue(R.dimen.emma_average_score, value, true);
        mEmmaScoreAverage = value.getFloat();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With attachToRoot true, inflate returns the root it attached to, which is this view, so
        // the cast holds and the lookups below search this view's new children.
        MailingScoreRingView viewMailingScore = (MailingScoreRingView) inflater.inflate(R.layout.view_mailing_score_ring, this, true);
        mMonocolorAnimatingRingView = (MonocolorAnimatingRingView) viewMailingScore.findViewById(R.id.mailing_score_animating_ring_view);
        mMonocolorAnimatingRingView.setCircleColor(getResources().getColor(R.color.mailing_base_score_graph_blue));
        mScoreLayout = (MailingInnerRingValueView)viewMailingScore.findViewById(R.id.mailing_score_ring_inner_layout);
        mEmmaAverageCircle = (ImageView)viewMailingScore.findViewById(R.id.mailing_score_emma_average_circle);
        mEllipsis = (ImageView)viewMailingScore.findViewById(R.id.mailing_score_ellipsis);
        mEmmaAverageScoreLayout = (MailingEmmaAverageView)viewMailingScore.findViewById(R.id.mailing_score_emma_average_layout);
        mEmmaAverageScoreLineView = viewMailingScore.findViewById(R.id.mailing_score_emma_average_line);
    }

    public void layoutView() {
        // Only its width and height are used, because the square helper computes offsets from
        // zero, so results land in this view's own coordinates.
        Rect bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
        TypedValue value = new TypedValue();
        getResources().getValue(R.dimen.stats_ring_size_factor, value, true);
        mSizeFactor = value.getFloat();
        getResources().getValue(R.dimen.stats_ring_stroke_width, value, true);
        mStrokeWidth = value.getFloat();
        mRingRect = createSquaredRectFromBounds(bounds, mSizeFactor);

        RelativeLayout.LayoutParams scoreRingLayoutParams = (LayoutParams) mMonocolorAnimatingRingView.getLayoutParams();
        scoreRingLayoutParams.height = mRingRect.height();
        scoreRingLayoutParams.width = mRingRect.width();
        mMonocolorAnimatingRingView.setLayoutParams(scoreRingLayoutParams);

        // The inner value area is a smaller centred square, at the size factor divided by 1.4.
        Rect innerContentRect = createSquaredRectFromBounds(bounds, mSizeFactor / 1.4);
        LayoutParams scoreLayoutParams = (LayoutParams) mScoreLayout.getLayoutParams();
        scoreLayoutParams.height = innerContentRect.height();
        scoreLayoutParams.width = innerContentRect.width();
        mScoreLayout.setLayoutParams(scoreLayoutParams);

        RelativeLayout.LayoutParams emmaAverageCircleParams = (LayoutParams) mEmmaAverageCircle.getLayoutParams();
        // Stroke width is a fraction of the ring size, e.g. a 300 px ring with 0.1 gives a 30 px
        // circle.
        int emmaAverageCircleDiameter = Math.round(mRingRect.height() * mStrokeWidth);
        emmaAverageCircleParams.height = emmaAverageCircleDiameter;
        emmaAverageCircleParams.width = emmaAverageCircleDiameter;
        mEmmaAverageCircle.setLayoutParams(emmaAverageCircleParams);

        // The ring's centre in this view's own coordinates, in which the children are placed.
        double cx = mRingRect.exactCenterX();
        double cy = mRingRect.exactCenterY();
        double radius = mRingRect.width() / 2.0;
        double angle = (360 * mEmmaScoreAverage);
        // The angle starts at 270 and steps back by the average, then shifts by an offset based on
        // stroke width. For example, 0.7 with stroke 0.1 gives 270 − 252 − 5 = 13 degrees.
        angle = (270 - angle) - (100 * mStrokeWidth / 2.0f);
        double y = radius * Math.sin(Math.PI * angle / 180.0);
        double x = radius * Math.cos(Math.PI * angle / 180.0);
        // The radius is shrunk by 3.25 stroke widths (0.675 of it for 0.1). setX and setY place
        // the circle's top-left corner, not its centre, at this point.
        float emmaAverageCircleX = (float) (cx + x * (1.0 - mStrokeWidth * 3.25));
        float emmaAverageCircleY = (float) (cy + y * (1.0 - mStrokeWidth * 3.25));
        mEmmaAverageCircle.setX(emmaAverageCircleX);       //The image x
        mEmmaAverageCircle.setY(emmaAverageCircleY);       //The image y

        mEllipsis.setColorFilter(getResources().getColor(R.color.middle_grey));
        LayoutParams ellipsisParams = (LayoutParams) mEllipsis.getLayoutParams();
        ellipsisParams.width = Math.round(mRingRect.width()*0.12f);
        mEllipsis.setLayoutParams(ellipsisParams);
        // The ellipsis's top edge sits 30% of the ring height below the ring centre.
        mEllipsis.setY((float) (cy + mRingRect.height() * 0.3));

        LayoutParams emmaAverageScoreParams = (LayoutParams) mEmmaAverageScoreLayout.getLayoutParams();
        emmaAverageScoreParams.height = mRingRect.height()/6;
        // For a 300 px ring the label is 50 px high and round(136.4) = 136 px wide.
        emmaAverageScoreParams.width = (int) Math.round(mRingRect.height()/2.2);
        mEmmaAverageScoreLayout.setLayoutParams(emmaAverageScoreParams);
        // Scaled by ten to match the mailing score's zero-to-ten scale.
        mEmmaAverageScoreLayout.configureMailingEmmaAverage(InnerRingType.SCORE, (mEmmaScoreAverage * 10), false);
        mEmmaAverageScoreLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                //The mEmmaAverageScoreLayout has a height of 0 before it actually lays out itself, so we just wait for the layout change, and then set the position.
                if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0) {
                    // The label is raised from the ring bottom by 65% of its own height plus half
                    // the stroke thickness.
                    mEmmaAverageScoreLayout.setY((float)(mRingRect.bottom -(mEmmaAverageScoreLayout.getHeight()*0.65) - (mRingRect.height() * mStrokeWidth / 2.0f)));
                    mEmmaAverageScoreLayout.setX(mRingRect.right - (mEmmaAverageScoreLayout.getWidth()/2) - (mRingRect.width() * mStrokeWidth / 2.0f));
                }
            }
        });

        RelativeLayout.LayoutParams emmaAverageScoreLineParams = (LayoutParams) mEmmaAverageScoreLineView.getLayoutParams();
        emmaAverageScoreLineParams.height = mRingRect.height() / 5;
        mEmmaAverageScoreLineView.setLayoutParams(emmaAverageScoreLineParams);
        // The line starts at the circle's horizontal centre, just below its bottom edge.
        mEmmaAverageScoreLineView.setX(emmaAverageCircleX + (emmaAverageCircleDiameter / 2));
        mEmmaAverageScoreLineView.setY(emmaAverageCircleY + emmaAverageCircleDiameter);
    }

    private Rect createSquaredRectFromBounds(Rect bounds, double sizeFactor) {
        Rect squaredRect;
        // A square is built whose side is the smaller of the two sides (width or height) scaled by sizeFactor.
        // This square is centered within the bounds' width and height.
        if (bounds.width() > bounds.height()) {
            // Cast to int truncates, so the square can be up to a pixel smaller than the exact
            // product.
            int circleDiameter = (int) (bounds.height() * sizeFactor);
            // Offsets come from width and height alone. For example, 400×300 with factor 0.8 gives
            // a diameter of 240, left 80 and top 30.
            int left = (bounds.width() - circleDiameter) / 2;
            int top = (bounds.height() - circleDiameter) / 2;
            int right = left + circleDiameter;
            int bottom = top + circleDiameter;
            squaredRect = new Rect(left, top, right, bottom);
        } else {
            int circleDiameter = (int) (bounds.width() * sizeFactor);
            int left = (bounds.width() - circleDiameter) / 2;
            int top = (bounds.height() - circleDiameter) / 2;
            int right = left + circleDiameter;
            int bottom = top + circleDiameter;
            squaredRect = new Rect(left, top, right, bottom);
        }
        return squaredRect;
    }

}

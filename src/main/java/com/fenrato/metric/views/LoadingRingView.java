/*
 * Hosts a spinning ring with a logo in its centre, both inflated from a layout resource into this
 * view. layoutView resizes the ring to a centred square whose side is the shorter side of this
 * view times a size factor read from resources. It resizes the logo to a third of the scaled width
 * and height. startAnimation must run after this view has been laid out, because layoutView reads
 * its current bounds, and it then passes the start on to the ring. The isAnimating flag simply
 * records the last start or stop call.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrato.metric.R;

public class LoadingRingView extends RelativeLayout {

    /**
     * Tracks only the start and stop calls made here, not the state of the ring's own animation.
     */
    private boolean mIsAnimating = false;
    private ImageView mLogoImageView;
    private LoadingAnimatingRingView mLoadingAnimatingRingView;
    private Context mContext;

    public LoadingRingView(Context context) {
        super(context);
        mContext = context;
        // Inflating in every constructor guarantees that both children exist before any public
        // method runs.
        setup();
    }

    public LoadingRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public LoadingRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    public void startAnimation() {
        // Resizes from this view's current bounds; before layout those are all zero, which gives
        // zero-sized children.
        layoutView();
        mIsAnimating = true;
        mLoadingAnimatingRingView.startAnimation();
    }

    public void stopAnimation() {
        mIsAnimating = false;
        mLoadingAnimatingRingView.stopAnimation();
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    private void setup() {
        // With attachToRoot set to true, inflate returns the root it attached to, which is this
        // view, so the cast holds.
        LoadingRingView loadingRingView = (LoadingRingView) LayoutInflater.from(mContext)
                .inflate(R.layout.view_loading_ring, this, true);
        mLogoImageView = (ImageView) loadingRingView.findViewById(R.id.loading_ring_m_image_view);
        mLoadingAnimatingRingView = (LoadingAnimatingRingView) loadingRingView
                .findViewById(R.id.loading_animating_ring_view);
    }

    public void layoutView() {
        Rect thisRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        float sizeFactor = getSizeFactor();
        Rect loadingRingRect = createSquaredRectFromBounds(thisRect, sizeFactor);
        // Layout the loading ring by changing it's size
        LayoutParams loadingRingLayoutParams = (LayoutParams) mLoadingAnimatingRingView.getLayoutParams();
        // Only the square's width and height are used here; its left and top are ignored, so
        // positioning is left to the layout rules from the XML.
        loadingRingLayoutParams.height = loadingRingRect.height();
        loadingRingLayoutParams.width = loadingRingRect.width();
        mLoadingAnimatingRingView.setLayoutParams(loadingRingLayoutParams);
        // Layout the logo at a third of the scaled size
        RelativeLayout.LayoutParams logoLayoutParams = (LayoutParams) mLogoImageView.getLayoutParams();
        // Scales this view's own width and height rather than the square's, so a 300x200 view with
        // factor 0.9 gives a 90x60 logo.
        logoLayoutParams.height = (int) (thisRect.height() * sizeFactor / 3.0);
        logoLayoutParams.width = (int) (thisRect.width() * sizeFactor / 3.0);
        mLogoImageView.setLayoutParams(logoLayoutParams);
    }

    /**
     * Resolves the dimension resource with resolveRefs set to true and reads it as a raw float,
     * not as a dimension in pixels.
     */
    protected float getSizeFactor() {
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.stats_ring_size_factor, outValue, true);
        return outValue.getFloat();
    }

    /**
     * The diameter is the shorter side times the factor, centred within the width and height; a
     * 400x200 bounds with factor 0.8 gives a diameter of 160 and the rect (120,20,280,180). The
     * result is relative to the bounds' own origin, since only their width and height are read.
     */
    private Rect createSquaredRectFromBounds(Rect bounds, double sizeFactor) {
        Rect rect;
        if (bounds.width() > bounds.height()) {
            int circleDiameter = (int) (bounds.height() * sizeFactor);
            int left = (bounds.width() - circleDiameter) / 2;
            int top = (bounds.height() - circleDiameter) / 2;
            int right = left + circleDiameter;
            int bottom = top + circleDiameter;
            rect = new Rect(left, top, right, bottom);
        } else {
            int circleDiameter = (int) (bounds.width() * sizeFactor);
            int left = (bounds.width() - circleDiameter) / 2;
            int top = (bounds.height() - circleDiameter) / 2;
            int right = left + circleDiameter;
            int bottom = top + circleDiameter;
            rect = new Rect(left, top, right, bottom);
        }
        return rect;
    }

}

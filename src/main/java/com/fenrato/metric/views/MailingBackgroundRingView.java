/*
 * Hosts a single flat-coloured ring inflated from a layout resource and tints it with the loading
 * background colour as soon as it is built. layoutView, which must be called after this view has
 * been laid out, resizes the ring to a centred square. The square's side is the shorter side of
 * this view times the same size factor resource used by the loading ring, so the two rings match
 * when they share a container.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.fenrato.metric.R;

public class MailingBackgroundRingView extends RelativeLayout {

    private Context mContext;
    private MonocolorRingView mMonocolorRingView;

    public MailingBackgroundRingView(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public MailingBackgroundRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Setup runs in every constructor, so the ring exists and is tinted before layoutView can
        // be called.
        setup();
    }

    public MailingBackgroundRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    private void setup() {
        // With attachToRoot set to true, inflate returns this view itself, which is why the cast
        // to this class holds.
        MailingBackgroundRingView loadingRingView = (MailingBackgroundRingView) LayoutInflater.from(mContext)
                .inflate(R.layout.view_mailing_background_ring, this, true);
        mMonocolorRingView = (MonocolorRingView) loadingRingView.findViewById(R.id.mailing_background_ring_view);
        // The colour is applied once at construction and is not updated afterwards.
        mMonocolorRingView.setCircleColor(getResources().getColor(R.color.loading_background));
    }

    public void layoutView() {
        // Before layout these coordinates are all zero, which would give the ring a size of zero.
        Rect thisRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        TypedValue outValue = new TypedValue();
        // Reads the same size factor resource as LoadingRingView, so the background ring lines up
        // with the loading ring.
        getResources().getValue(R.dimen.stats_ring_size_factor, outValue, true);
        float sizeFactor = outValue.getFloat();
        Rect loadingRingRect = createSquaredRectFromBounds(thisRect, sizeFactor);
        // Layout the loading ring by changing it's size
        LayoutParams loadingRingLayoutParams = (LayoutParams) mMonocolorRingView.getLayoutParams();
        // Only the size is changed; where the ring sits comes from the layout XML.
        loadingRingLayoutParams.height = loadingRingRect.height();
        loadingRingLayoutParams.width = loadingRingRect.width();
        mMonocolorRingView.setLayoutParams(loadingRingLayoutParams);
    }

    /**
     * A 300x500 bounds with factor 0.9 takes the else branch: the diameter is 270 and the rect is
     * (15,115,285,385), measured from the bounds' own origin.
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

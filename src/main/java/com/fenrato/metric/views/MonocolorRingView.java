/*
 * Draws a static single-colour arc of a set size, starting at the top and running
 * counterclockwise. Its stroke thickness is a ratio of the drawn height. The setters only store
 * values and never call invalidate, so a change shows on the next redraw.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenrato.metric.R;

public class MonocolorRingView extends View {
    private int mCircleColor = getResources().getColor(R.color.mailing_base_score_graph_blue);
    /**
     * Arc length in degrees: 360 draws a full ring, and 180 draws the left half from top to
     * bottom.
     */
    private float mArcSize = 360f;
    private float mStrokeWidth = 0.05f;

    private Paint mPaint;
    private RectF mCircleRect;
    private Rect mBounds;

    public MonocolorRingView(Context context) {
        super(context);

        // Must run before any draw, because onDraw reuses these objects instead of allocating them
        // on every frame.
        setupOnDrawDependencies();
        fetchStrokeWidth();
    }

    public MonocolorRingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupOnDrawDependencies();
        fetchStrokeWidth();
    }

    public MonocolorRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupOnDrawDependencies();
        fetchStrokeWidth();
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    /**
     * Takes a ratio of the height, not pixels, and replaces the resource value the constructors
     * loaded; for example, 0.1 on a 300 px tall view gives a 30 px stroke.
     */
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    public void setArcSize(float arcSize) {
        mArcSize = arcSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(mBounds);

        double strokeWidth = mBounds.height() * mStrokeWidth;
        // Insetting the oval by the full stroke width keeps the whole stroke inside the clip
        // bounds.
        mCircleRect.set(createRectToFitBoundsWithStrokeWidth(mBounds, (int)strokeWidth));

        mPaint.setStrokeWidth((float)strokeWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mCircleColor);
        canvas.drawArc(mCircleRect, -90, mArcSize * -1, false, mPaint);
    }

    private Rect createRectToFitBoundsWithStrokeWidth(Rect bounds, int strokeWidth) {
        return new Rect(bounds.left + strokeWidth,
                        bounds.top + strokeWidth,
                        bounds.right - strokeWidth,
                        bounds.bottom - strokeWidth);
    }

    private void setupOnDrawDependencies() {
        mPaint = new Paint();
        mCircleRect = new RectF();
        mBounds = new Rect();
    }

    private void fetchStrokeWidth() {
        TypedValue outValue = new TypedValue();

        getResources().getValue(R.dimen.stats_ring_stroke_width, outValue, true);
        mStrokeWidth = outValue.getFloat();
    }
}

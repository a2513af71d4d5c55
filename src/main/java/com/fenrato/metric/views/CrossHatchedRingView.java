/*
 * Draws one open ring arc filled with a tiled diagonal-stripe bitmap, starting at the top and
 * sweeping counter-clockwise by a settable angle. The constructors allocate the paint, rectangles
 * and shader once and read the stroke-width fraction from resources. onDraw then sizes the stroke
 * and the ring from the current clip bounds.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenrato.metric.R;

public class CrossHatchedRingView extends View {

    /**
     * Sweep in degrees used until setSweepAngle is called.
     */
    private float mSweepAngle = 252.0f;
    /**
     * Stroke width as a fraction of the drawn height; each constructor replaces it with the
     * stats_ring_stroke_width resource.
     */
    private float mStrokeWidth = .05f;

    private Paint mPaint;
    private RectF mCircleRect;
    private Rect mBounds;

    private Shader mShader;

    public CrossHatchedRingView(Context context) {
        super(context);
        setupOnDrawDependencies();
        setupShader();
        fetchStrokeWidth();
    }

    public CrossHatchedRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupOnDrawDependencies();
        setupShader();
        fetchStrokeWidth();
    }

    public CrossHatchedRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupOnDrawDependencies();
        setupShader();
        fetchStrokeWidth();
    }

    /**
     * invalidate schedules a redraw so the new angle shows on the next frame.
     */
    public void setSweepAngle(float sweepAngle) {
        mSweepAngle = sweepAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip bounds give the drawable area, so the ring scales with the view. Example:
        // height 200 and fraction 0.05 give a 10-pixel stroke and an arc rectangle inset 10 pixels
        // on each side.
        canvas.getClipBounds(mBounds);
        double strokeWidth = mBounds.height() * mStrokeWidth;
        // Insetting by the full stroke width keeps the half of the stroke that lies outside the
        // arc path within the bounds.
        mCircleRect.set(createRectToFitBoundsWithStrokeWidth(mBounds, (int) strokeWidth));
        mPaint.setShader(mShader);
        mPaint.setStrokeWidth((float) strokeWidth);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStyle(Paint.Style.STROKE);
        // A start of -90 is twelve o'clock, and the negated sweep runs counter-clockwise;
        // useCenter false draws an open arc rather than a wedge.
        canvas.drawArc(mCircleRect, -90, mSweepAngle * -1.0f, false, mPaint);
    }

    private Rect createRectToFitBoundsWithStrokeWidth(Rect canvasBounds, int strokeWidth) {
        return new Rect(canvasBounds.left + strokeWidth,
                canvasBounds.top + strokeWidth,
                canvasBounds.right - strokeWidth,
                canvasBounds.bottom - strokeWidth);
    }

    private void setupOnDrawDependencies() {
        // FILTER_BITMAP_FLAG smooths the stripe bitmap as the shader samples it.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mCircleRect = new RectF();
        mBounds = new Rect();
    }

    private void setupShader() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.diagonal_stripes_pattern);
        // REPEAT in both directions tiles the pattern across the whole arc, whatever its size.
        mShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    private void fetchStrokeWidth() {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.stats_ring_stroke_width, typedValue, true);
        mStrokeWidth = typedValue.getFloat();
    }

}

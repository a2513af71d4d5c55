/*
 * Draws a three-dot loading ellipsis in which each dot fades in and out a third of a cycle apart
 * from the next. startAnimation drives the pendulum value from 0 to 2 once a second, and the
 * animator calls setPendulum, which triggers a redraw. On the first draw, setup copies the
 * positions of three child views from the inflated layout and places a circle drawable on each.
 * onDraw then turns pendulum into one alpha per circle. stopAnimation only works after
 * startAnimation, because the animator is created there.
 */
package com.fenrato.metric.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenrato.metric.R;

public class LoadingEllipsisView extends RelativeLayout {

    private Drawable circle1;
    private Drawable circle2;
    private Drawable circle3;
    private ObjectAnimator ellipsisAnimator;
    /**
     * Animation phase from 0 to 2: the range 0 to 1 fades a circle in and the range 1 to 2 fades
     * it out.
     */
    private float pendulum;
    /**
     * Stays null until setup runs, so onDraw uses it as the "not yet set up" marker.
     */
    private Rect circle1Bounds;
    private Rect circle2Bounds;
    private Rect circle3Bounds;
    private View circle1View;
    private View circle2View;
    private View circle3View;

    public LoadingEllipsisView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, so without this call the circles would never be
        // painted.
        setWillNotDraw(false);
    }

    public LoadingEllipsisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public LoadingEllipsisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void startAnimation() {
        // The property name "pendulum" makes the animator call setPendulum on every frame, and
        // RESTART jumps from 2 straight back to 0.
        ellipsisAnimator = ObjectAnimator.ofFloat(this, "pendulum", 0, 2);
        ellipsisAnimator.setDuration(1000);
        ellipsisAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        ellipsisAnimator.setRepeatMode(ObjectAnimator.RESTART);
        ellipsisAnimator.start();
    }

    public void stopAnimation() {
        // end() jumps to the final value 2, which leaves the third circle fully transparent.
        ellipsisAnimator.end();
    }

    /**
     * Reads the children's left, top, right and bottom, which are only meaningful after layout, so
     * this runs lazily from onDraw rather than from the constructor.
     */
    private void setup() {
        circle1View = findViewById(R.id.mailing_loading_circle_first);
        circle2View = findViewById(R.id.mailing_loading_circle_second);
        circle3View = findViewById(R.id.mailing_loading_circle_third);
        // Each circle gets its own Drawable object so that each one can hold its own bounds.
        circle1 = getResources().getDrawable(R.drawable.mailings_score_loading_ellipsis_circle);
        circle2 = getResources().getDrawable(R.drawable.mailings_score_loading_ellipsis_circle);
        circle3 = getResources().getDrawable(R.drawable.mailings_score_loading_ellipsis_circle);
        circle1Bounds = new Rect(circle1View.getLeft(), circle1View.getTop(), circle1View.getRight(),
                circle1View.getBottom());
        circle2Bounds = new Rect(circle2View.getLeft(), circle2View.getTop(), circle2View.getRight(),
                circle2View.getBottom());
        circle3Bounds = new Rect(circle3View.getLeft(), circle3View.getTop(), circle3View.getRight(),
                circle3View.getBottom());
        circle1.setBounds(circle1Bounds);
        circle2.setBounds(circle2Bounds);
        circle3.setBounds(circle3Bounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first draw comes after layout, so the child positions are valid at this point.
        if (circle1Bounds == null) {
            setup();
        }
        // Offset the pendulum value per circle by 2/3, 1/3 and 0, wrapping around at 2
        float tempPendulumValue = pendulum + (2f / 3f);
        // Wraps back into the 0 to 2 range, for example pendulum 1.5 gives 2.1667, which wraps to
        // 0.1667 and an alpha of 42.
        if (tempPendulumValue > 2) {
            tempPendulumValue = tempPendulumValue - 2;
        }
        int firstCircleAlpha;
        // First view
        if (tempPendulumValue <= 1) {
            // Triangle wave: a value of 0.5 gives alpha 127, 1 gives 255, and 1.5 gives 127 again
            // on the way down.
            firstCircleAlpha = (int) (255 * tempPendulumValue);
        } else {
            firstCircleAlpha = (int) (255 * (2 - tempPendulumValue));
        }
        // Second View
        tempPendulumValue = pendulum + (1f / 3f);
        if (tempPendulumValue > 2) {
            tempPendulumValue = tempPendulumValue - 2;
        }
        int secondCircleAlpha;
        if (tempPendulumValue <= 1) {
            secondCircleAlpha = (int) (255 * tempPendulumValue);
        } else {
            secondCircleAlpha = (int) (255 * (2 - tempPendulumValue));
        }
        // Third View
        tempPendulumValue = pendulum;
        // No wrap is needed here because pendulum itself never leaves the 0 to 2 range.
        int thirdCircleAlpha;
        if (tempPendulumValue <= 1) {
            thirdCircleAlpha = (int) (255 * tempPendulumValue);
        } else {
            thirdCircleAlpha = (int) (255 * (2 - tempPendulumValue));
        }
        // Alpha is reapplied on every frame before drawing, since it changes with each pendulum
        // step.
        circle1.setAlpha(firstCircleAlpha);
        circle2.setAlpha(secondCircleAlpha);
        circle3.setAlpha(thirdCircleAlpha);
        circle1.draw(canvas);
        circle2.draw(canvas);
        circle3.draw(canvas);
    }

    /**
     * Called by the animator through the "pendulum" property name, and invalidate() schedules the
     * next onDraw.
     */
    public void setPendulum(float pendulum) {
        this.pendulum = pendulum;
        invalidate();
    }

}

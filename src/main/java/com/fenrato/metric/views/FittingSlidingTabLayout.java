/*
 * SlidingTabLayout whose default tab views use 18sp Proxima Nova Regular text and a color state
 * list from a resource ID set by the caller. Each tab's width is the screen width divided by the
 * tab count, so together the tabs span the display.
 */
package com.fenrato.metric.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.android.common.view.SlidingTabLayout;
import com.fenrato.metric.util.TypefaceManager;

public class FittingSlidingTabLayout extends SlidingTabLayout{
    /**
     * Divides the screen width for each tab. It defaults to 2, must be set before tabs are
     * created, and zero would throw ArithmeticException there.
     */
    private int mNumberOfTabs = 2;
    private int mColorStateListResourceID;
    private Context mContext;

    public FittingSlidingTabLayout(Context context) {
        super(context);
        mContext = context;
    }

    public FittingSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FittingSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setNumberOfTabs(int numberOfTabs) {
        mNumberOfTabs = numberOfTabs;
    }

    /**
     * Must be set to a color state list resource before tabs are created; the default 0 names no
     * resource.
     */
    public void setColorStateListResourceID(int ID) {
        mColorStateListResourceID = ID;
    }

    @Override
    protected TextView createDefaultTabView(Context context) {
        TextView textView = super.createDefaultTabView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ColorStateList csl = getResources().getColorStateList(mColorStateListResourceID);
        textView.setTextColor(csl);
        textView.setTypeface(TypefaceManager.getInstance(mContext).getProximaNovaRegular());
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A 1080-pixel-wide display with 3 tabs gives each tab 360 pixels; integer division drops
        // any remainder.
        textView.setWidth(size.x / mNumberOfTabs);
        return textView;
    }

}

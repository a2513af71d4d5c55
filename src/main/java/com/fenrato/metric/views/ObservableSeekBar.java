package com.fenrato.metric.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar that keeps a reference to its thumb, since SeekBar.getThumb() only exists from API 16.
 */
public class ObservableSeekBar extends SeekBar {
    private Drawable mThumb;

    public ObservableSeekBar(Context context) {
        super(context);
    }

    public ObservableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Called by the super constructor with the theme's thumb, and again for any later thumb.
        super.setThumb(thumb);
        mThumb = thumb;
    }

    /**
     * Returns the current thumb drawable, whose bounds give the thumb's position on the bar.
     */
    public Drawable getSeekBarThumb() {
        return mThumb;
    }
}

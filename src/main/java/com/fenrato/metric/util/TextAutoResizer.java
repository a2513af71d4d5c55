/*
 * Finds, by bisection between a minimum and a maximum, a text size at which a string fits strictly
 * inside a given width and height. The width can optionally include a half-size "%" sign. The
 * shorter overload passes a threshold of 10.
 */
package com.fenrato.metric.util;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextAutoResizer {
    public static float getTextSizeToFit(String yourText, Typeface typeface, int preferredTextWidth, int preferredTextHeight,
                                         float maxTextSize, float minTextSize, boolean showPercent, int percentTextWidth) {
        return getTextSizeToFit(yourText, typeface, preferredTextWidth, preferredTextHeight, maxTextSize, minTextSize,
                10, showPercent, percentTextWidth);
    }

    public static float getTextSizeToFit(String yourText, Typeface typeface, int preferredTextWidth, int preferredTextHeight,
                                         float maxTextSize, float minTextSize, int threshold, boolean showPercent, int percentTextWidth) {
        float valueTextSizeMax;
        float valueTextSizeMin;
        Rect valueBounds = new Rect();
        Rect percentBounds = new Rect();
        Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTypeface(typeface);
        percentPaint.setTypeface(typeface);

        boolean tooSmall = true;
        valueTextSizeMax = maxTextSize;
        valueTextSizeMin = minTextSize;

        // Each pass measures at the midpoint and moves one bound to it until the range is at most
        // threshold. Example with min 10, max 100 and threshold 10: 55 fits, so min becomes 55;
        // 77.5 fails, so max becomes 77.5; 66.25 fits, so min becomes 66.25; 71.875 fails, leaving
        // a range of 5.625, so 66.25 is returned.
        while (tooSmall) {
            float currentSize = (valueTextSizeMax + valueTextSizeMin) / 2;

            valuePaint.setTextSize(currentSize);
            valuePaint.getTextBounds(yourText, 0, yourText.length(), valueBounds);

            int currentTextWidth;
            int currentTextHeight;

            if (showPercent) {
                // The "%" is measured at half the value's size. Its width plus a padding of
                // currentSize/50 rounded (2 pixels at size 100) is added to the width; the height
                // uses the value text alone.
                percentPaint.setTextSize(currentSize / 2);
                percentPaint.getTextBounds("%", 0, 1, percentBounds);
            }

            currentTextWidth = valueBounds.width();
            if (showPercent) {
                int widthPadding = Math.round(currentSize / 50);
                currentTextWidth += percentBounds.width() + widthPadding;
            }
            currentTextHeight = valueBounds.height();

            // Both comparisons are strict, so text exactly as wide or as tall as the preferred
            // size counts as not fitting.
            if (currentTextWidth < preferredTextWidth && currentTextHeight < preferredTextHeight) {
                // The loop exits once the range is within threshold. The lower bound is returned,
                // not the midpoint.
                if (valueTextSizeMax - valueTextSizeMin <= threshold) {
                    return valueTextSizeMin;
                }
                valueTextSizeMin = currentSize;
            } else {
                valueTextSizeMax = currentSize;
                // Within threshold the lower bound is returned here too, so text that fits at no
                // size gets the minimum size.
                if (valueTextSizeMax - valueTextSizeMin <= threshold) {
                    return valueTextSizeMin;
                }
            }
        }

        return 0;
    }
}

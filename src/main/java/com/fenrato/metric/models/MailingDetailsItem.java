/*
 * Plain, non-persisted description of one details row. It holds an icon resource, a label and a
 * numeric value, plus two flags that tell the renderer whether to show the value as a percentage
 * and whether to tint the icon with the stored color. Nothing here formats or validates the value;
 * the flags only carry the caller's choice to whoever draws the row.
 */
package com.fenrato.metric.models;

public class MailingDetailsItem {
    /**
     * Android drawable resource id for the row's icon.
     */
    private int mImageResourceID;
    private String mItemText;
    /**
     * Raw float value; whether it appears with a percent sign depends on mShowPercent, not on the
     * value's range.
     */
    private float mItemValue;
    /**
     * Packed color int; it only matters when mColorImage is true.
     */
    private int mImageColorInt;
    private boolean mShowPercent;
    /**
     * Only when true is the icon meant to take mImageColorInt.
     */
    private boolean mColorImage;


    public MailingDetailsItem(int imageResourceID, String itemText, float itemValue, int imageColorInt, boolean showPercent, boolean colorImage) {
        this.mImageResourceID = imageResourceID;
        this.mItemText = itemText;
        this.mItemValue = itemValue;
        this.mImageColorInt = imageColorInt;
        this.mShowPercent = showPercent;
        this.mColorImage = colorImage;
    }

    public int getImageResourceID() {
        return mImageResourceID;
    }

    public void setImageResourceID(int imageResourceID) {
        this.mImageResourceID = imageResourceID;
    }

    public String getItemText() {
        return mItemText;
    }

    public void setItemText(String itemText) {
        this.mItemText = itemText;
    }

    public float getItemValue() {
        return mItemValue;
    }

    public void setItemValue(float itemValue) {
        this.mItemValue = itemValue;
    }

    public int getImageColorInt() {
        return mImageColorInt;
    }

    public void setImageColorInt(int imageColorInt) {
        this.mImageColorInt = imageColorInt;
    }

    public boolean shouldShowPercent() {
        return mShowPercent;
    }

    public void setShouldShowPercent(boolean showPercent) {
        this.mShowPercent = showPercent;
    }

    public boolean shouldColorImage() {
        return mColorImage;
    }

    public void setShouldColorImage(boolean colorImage) {
        this.mColorImage = colorImage;
    }
}

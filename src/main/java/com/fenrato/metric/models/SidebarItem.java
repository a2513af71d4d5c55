/*
 * Plain, non-persisted sidebar entry made of a label, an icon resource id and an optional icon
 * color int that defaults to 0 when the two-argument constructor is used.
 */
package com.fenrato.metric.models;

public class SidebarItem {

    private String mItemText;
    private int mImageResourceID;
    private int mImageColorInt;

    /**
     * Delegates to the three-argument constructor with imageColorInt 0, the same value the field
     * would hold by default.
     */
    public SidebarItem(String itemText, int imageResourceID) {
        this(itemText, imageResourceID, 0);
    }

    public SidebarItem(String itemText, int imageResourceID, int imageColorInt) {
        this.mItemText = itemText;
        this.mImageResourceID = imageResourceID;
        this.mImageColorInt = imageColorInt;
    }

    public String getItemText() {
        return mItemText;
    }

    public void setItemText(String mItemText) {
        this.mItemText = mItemText;
    }

    public int getImageResourceID() {
        return mImageResourceID;
    }

    public void setImageResourceID(int imageResourceID) {
        this.mImageResourceID = imageResourceID;
    }

    public int getImageColorInt() {
        return mImageColorInt;
    }

    public void setImageColorInt(int imageColorInt) {
        this.mImageColorInt = imageColorInt;
    }


}

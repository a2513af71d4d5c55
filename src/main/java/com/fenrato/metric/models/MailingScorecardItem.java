/*
 * Plain, non-persisted pairing of an icon resource id and a text line for one scorecard entry.
 */
package com.fenrato.metric.models;

public class MailingScorecardItem {
    private int mImageResourceID;
    private String mText;

    /**
     * Leaves the resource id at 0 and the text null until the setters run.
     */
    public MailingScorecardItem() {

    }

    public MailingScorecardItem(int mImageResourceID, String mText) {
        this.mImageResourceID = mImageResourceID;
        this.mText = mText;
    }

    public int getImageResourceID() {
        return mImageResourceID;
    }

    public void setImageResourceID(int imageResourceID) {
        this.mImageResourceID = imageResourceID;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }
}

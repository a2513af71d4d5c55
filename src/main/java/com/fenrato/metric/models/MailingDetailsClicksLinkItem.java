/*
 * Plain, non-persisted holder for one link row of a details display: the link, a percentage and a
 * mailingClicksLinkID that can tie the row back to a stored click-link record.
 */
package com.fenrato.metric.models;

public class MailingDetailsClicksLinkItem {
    private String mLink;
    /**
     * Stored exactly as given, with no range check, so whether it is a fraction or a 0–100 figure
     * is up to whoever builds the item.
     */
    private float mPercent;
    private long mMailingClicksLinkID;


    public MailingDetailsClicksLinkItem(String link, float percent, long mailingClicksLinkID) {
        this.mLink = link;
        this.mPercent = percent;
        this.mMailingClicksLinkID = mailingClicksLinkID;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public float getPercent() {
        return mPercent;
    }

    public void setPercent(float percent) {
        this.mPercent = percent;
    }

    public long getMailingClicksLinkID() {
        return mMailingClicksLinkID;
    }

    public void setMailingClicksLinkID(long mailingClicksLinkID) {
        this.mMailingClicksLinkID = mailingClicksLinkID;
    }
}

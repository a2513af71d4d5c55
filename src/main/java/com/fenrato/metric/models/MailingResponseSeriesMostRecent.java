/*
 * Persistable Sugar ORM record holding just the opens, clicks and shares counts for one mailing,
 * keyed by a plain long mailingID, as a compact snapshot that does not need a whole response
 * series. Nothing here ties it to a particular MailingResponseSeries row or refreshes it, so its
 * values are whatever was last set and saved.
 */
package com.fenrato.metric.models;

import com.orm.SugarRecord;

public class MailingResponseSeriesMostRecent extends SugarRecord {
    /**
     * Plain long reference to the mailing, with no uniqueness enforced, so several snapshots for
     * one mailing can coexist.
     */
    long mailingID;
    int opensCount;
    int clicksCount;
    int sharesCount;

    /**
     * No-argument constructor that Sugar ORM uses to instantiate loaded rows.
     */
    public MailingResponseSeriesMostRecent() {
    }

    public MailingResponseSeriesMostRecent(long mailingID, int opensCount, int clicksCount, int sharesCount) {
        this.mailingID = mailingID;
        this.opensCount = opensCount;
        this.clicksCount = clicksCount;
        this.sharesCount = sharesCount;
    }

    public long getMailingID() {
        return mailingID;
    }

    public void setMailingID(long mailingID) {
        this.mailingID = mailingID;
    }

    public int getOpensCount() {
        return opensCount;
    }

    public void setOpensCount(int opensCount) {
        this.opensCount = opensCount;
    }

    public int getClicksCount() {
        return clicksCount;
    }

    public void setClicksCount(int clicksCount) {
        this.clicksCount = clicksCount;
    }

    public int getSharesCount() {
        return sharesCount;
    }

    public void setSharesCount(int sharesCount) {
        this.sharesCount = sharesCount;
    }
}

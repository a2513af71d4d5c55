/*
 * Persistable Sugar ORM record for one social network in a mailing's shares overview, the element
 * type that the API's shares overview call returns in a list. It holds how often the mailing was
 * shared on that network and how many clicks those shares produced, tied to the mailing by a plain
 * long mailingID.
 */
package com.fenrato.metric.models;

import com.orm.SugarRecord;

public class MailingSharesNetwork extends SugarRecord {

    String networkName;
    /**
     * Number of shares on this network.
     */
    int shareCount;
    /**
     * Clicks counted for this network's shares, kept separately from the share count.
     */
    int clickCount;
    /**
     * Plain long reference to the mailing, with no ORM relation.
     */
    long mailingID;

    public MailingSharesNetwork() {
    }

    public MailingSharesNetwork(String networkName, int shareCount, int clickCount, long mailingID) {
        this.networkName = networkName;
        this.shareCount = shareCount;
        this.clickCount = clickCount;
        this.mailingID = mailingID;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public int getShareCount() {
        return this.shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public int getClickCount() {
        return this.clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public long getMailingID() {
        return this.mailingID;
    }

    public void setMailingID(long mailingID) {
        this.mailingID = mailingID;
    }
}

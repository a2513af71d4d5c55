/*
 * Persistable Sugar ORM record for one clicked link in a mailing: the link, its click count and
 * the owning mailing's ID, held as a plain long value rather than an ORM relation. Its inherited
 * record id is the kind of value that MailingClicksName stores in mailingClicksLinkID.
 */
package com.fenrato.metric.models;

import com.orm.SugarRecord;

public class MailingClicksLink extends SugarRecord {

    String clickLink;
    int clickCount;
    long mailingID;

    /**
     * No-argument constructor that Sugar ORM uses to instantiate loaded rows.
     */
    public MailingClicksLink() {
    }

    public MailingClicksLink(String clickLink, int clickCount, long mailingID) {
        this.clickLink = clickLink;
        this.clickCount = clickCount;
        this.mailingID = mailingID;
    }

    public String getClickLink() {
        return clickLink;
    }

    public void setClickLink(String clickLink) {
        this.clickLink = clickLink;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public long getMailingID() {
        return mailingID;
    }

    public void setMailingID(long mailingID) {
        this.mailingID = mailingID;
    }
}

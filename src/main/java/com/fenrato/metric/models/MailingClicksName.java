/*
 * Persistable Sugar ORM record for one named click entry with its click count. It points to a
 * parent link by a stored long, mailingClicksLinkID, rather than by an ORM relation. Nothing here
 * checks that the id exists, so a lookup that joins names to their link has to match that value
 * against link record ids itself.
 */
package com.fenrato.metric.models;

import com.orm.SugarRecord;

public class MailingClicksName extends SugarRecord {

    String clickName;
    int clickCount;
    /**
     * Plain long reference to a link record's id, with no foreign key enforced here.
     */
    long mailingClicksLinkID;

    /**
     * No-argument constructor that Sugar ORM uses to instantiate loaded rows.
     */
    public MailingClicksName() {
    }

    public MailingClicksName(String clickName, int clickCount, long mailingClicksLinkID) {
        this.clickName = clickName;
        this.clickCount = clickCount;
        this.mailingClicksLinkID = mailingClicksLinkID;
    }

    public String getClickName() {
        return this.clickName;
    }

    public void setClickName(String clickName) {
        this.clickName = clickName;
    }

    public int getClickCount() {
        return this.clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public long getMailingClicksLinkID() {
        return this.mailingClicksLinkID;
    }

    public void setMailingClicksLinkID(long mailingClicksLinkID) {
        this.mailingClicksLinkID = mailingClicksLinkID;
    }
}

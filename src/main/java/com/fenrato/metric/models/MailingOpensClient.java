/*
 * Persistable Sugar ORM record counting the opens of one mailing that came from one client name.
 * The mailing is referenced by a plain long, so one mailing can have many such rows, one per
 * client.
 */
package com.fenrato.metric.models;

import com.orm.SugarRecord;

public class MailingOpensClient extends SugarRecord {

    String clientName;
    int clientCount;
    long mailingID;

    /**
     * No-argument constructor that Sugar ORM uses to instantiate loaded rows.
     */
    public MailingOpensClient() {
    }

    public MailingOpensClient(String clientName, int clientCount, long mailingID) {
        this.clientName = clientName;
        this.clientCount = clientCount;
        this.mailingID = mailingID;
    }

    public String getClientName() {
        return this.clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public int getClientCount() {
        return this.clientCount;
    }

    public void setClientCount(int clientCount) {
        this.clientCount = clientCount;
    }

    public long getMailingID() {
        return this.mailingID;
    }

    public void setMailingID(long mailingID) {
        this.mailingID = mailingID;
    }
}

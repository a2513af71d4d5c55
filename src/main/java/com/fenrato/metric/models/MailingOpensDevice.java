/*
 * Persistable Sugar ORM record counting the opens of one mailing from one device type. The mailing
 * is referenced by a plain long, so one mailing can have many such rows, one per device type.
 */
package com.fenrato.metric.models;

import com.orm.SugarRecord;

public class MailingOpensDevice extends SugarRecord {

    String deviceType;
    int deviceCount;
    long mailingID;

    /**
     * No-argument constructor that Sugar ORM uses to instantiate loaded rows.
     */
    public MailingOpensDevice() {
    }

    public MailingOpensDevice(String deviceType, int deviceCount, long mailingID) {
        this.deviceType = deviceType;
        this.deviceCount = deviceCount;
        this.mailingID = mailingID;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceCount() {
        return this.deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public long getMailingID() {
        return this.mailingID;
    }

    public void setMailingID(long mailingID) {
        this.mailingID = mailingID;
    }
}

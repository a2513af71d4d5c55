/*
 * Plain, non-persisted pair of a click name and its click count for display; it holds only a name
 * and a count, with no link back to a stored record.
 */
package com.fenrato.metric.models;

public class MailingDetailsClicksNameItem {
    private String mName;
    private int mClicks;


    public MailingDetailsClicksNameItem(String name, int clicks) {
        this.mName = name;
        this.mClicks = clicks;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getClicks() {
        return mClicks;
    }

    public void setClicks(int clicks) {
        this.mClicks = clicks;
    }
}

/*
 * Persistable Sugar ORM record for one timestamped point of a mailing's response timeline, the
 * element type the API's response series call returns in a list. Each point carries seven
 * per-point counts and seven total_ counterparts. Both sets are stored as given, and nothing here
 * derives one from the other. The point belongs to a mailing through a plain long mailingID that
 * matches a Mailing's record id by value only.
 */
package com.fenrato.metric.models;

import com.orm.SugarRecord;

import java.util.Calendar;

public class MailingResponseSeries extends SugarRecord {
    
    /**
     * Time of this point; it stays null until set when built through the no-argument constructor.
     */
    Calendar timestamp;

    /**
     * The seven counts from deliveries to shares describe this point alone.
     */
    int deliveries;

    int bounces;

    int opens;

    int clicks;
    
    /**
     * Kept separately from clicks, so the two can differ for the same point.
     */
    int unique_clicks;

    int optouts;

    int shares;

    /**
     * The seven total_ fields are stored independently of the per-point counts, so keeping them
     * consistent is left to whoever fills them.
     */
    int total_deliveries;

    int total_bounces;

    int total_opens;

    int total_clicks;
    
    int total_unique_clicks;

    int total_optouts;

    int total_shares;

    /**
     * Plain long link to the owning mailing, with no ORM relation or check.
     */
    long mailingID;

    /**
     * No-argument constructor that Sugar ORM uses to instantiate loaded rows; every count starts
     * at zero.
     */
    public MailingResponseSeries() {}

    /**
     * Takes sixteen positional values: the timestamp, the seven per-point counts, the seven totals
     * in the same order, then mailingID. Because fourteen neighbouring arguments are all int,
     * swapping two of them compiles silently.
     */
    public MailingResponseSeries(Calendar timestamp, int deliveries, int bounces, int opens, int clicks, int unique_clicks, int optouts, int shares, int total_deliveries, int total_bounces, int total_opens, int total_clicks, int total_unique_clicks, int total_optouts, int total_shares, long mailingID) {
        this.timestamp = timestamp;
        this.deliveries = deliveries;
        this.bounces = bounces;
        this.opens = opens;
        this.clicks = clicks;
        this.unique_clicks = unique_clicks;
        this.optouts = optouts;
        this.shares = shares;
        this.total_deliveries = total_deliveries;
        this.total_bounces = total_bounces;
        this.total_opens = total_opens;
        this.total_clicks = total_clicks;
        this.total_unique_clicks = total_unique_clicks;
        this.total_optouts = total_optouts;
        this.total_shares = total_shares;
        this.mailingID = mailingID;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Calendar timestamp) {
        this.timestamp = timestamp;
    }

    public int getDeliveries() {
        return deliveries;
    }

    public void setDeliveries(int deliveries) {
        this.deliveries = deliveries;
    }

    public int getBounces() {
        return bounces;
    }

    public void setBounces(int bounces) {
        this.bounces = bounces;
    }

    public int getOpens() {
        return opens;
    }

    public void setOpens(int opens) {
        this.opens = opens;
    }

    public int getClicks() {
        return clicks;
    }

    /**
     * The parameter is named clickThroughs, but it sets the clicks count.
     */
    public void setClicks(int clickThroughs) {
        this.clicks = clickThroughs;
    }

    public int getUnique_clicks() {
        return unique_clicks;
    }

    public void setUnique_clicks(int unique_clicks) {
        this.unique_clicks = unique_clicks;
    }

    public int getOptouts() {
        return optouts;
    }

    public void setOptouts(int optouts) {
        this.optouts = optouts;
    }

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public int getTotal_deliveries() {
        return total_deliveries;
    }

    public void setTotal_deliveries(int total_deliveries) {
        this.total_deliveries = total_deliveries;
    }

    public int getTotal_bounces() {
        return total_bounces;
    }

    public void setTotal_bounces(int total_bounces) {
        this.total_bounces = total_bounces;
    }

    public int getTotal_opens() {
        return total_opens;
    }

    public void setTotal_opens(int total_opens) {
        this.total_opens = total_opens;
    }

    public int getTotal_clicks() {
        return total_clicks;
    }

    public void setTotal_clicks(int total_clicks) {
        this.total_clicks = total_clicks;
    }

    public int getTotal_unique_clicks() {
        return total_unique_clicks;
    }

    public void setTotal_unique_clicks(int total_unique_clicks) {
        this.total_unique_clicks = total_unique_clicks;
    }

    public int getTotal_optouts() {
        return total_optouts;
    }

    public void setTotal_optouts(int total_optouts) {
        this.total_optouts = total_optouts;
    }

    public int getTotal_shares() {
        return total_shares;
    }

    public void setTotal_shares(int total_shares) {
        this.total_shares = total_shares;
    }

    public long getMailingID() {
        return mailingID;
    }

    public void setMailingID(long mailingID) {
        this.mailingID = mailingID;
    }
}

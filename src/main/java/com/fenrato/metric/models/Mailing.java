/*
 * Persistable mailing record, stored through Sugar ORM's SugarRecord, that holds a mailing's
 * descriptive fields, score, flags and response metrics. The mailing ID has no field of its own.
 * The full constructor, getMailingID and setMailingID all go through the inherited record id, so
 * the database key and the mailing ID are a single value. The package-private fields are what
 * Sugar ORM maps to columns, and the accessors only read and write them. Equality also rests on
 * that shared id, so two instances loaded separately for the same mailing compare equal.
 */
package com.fenrato.metric.models;

import com.orm.SugarRecord;

import java.util.Calendar;

public class Mailing extends SugarRecord {

    long accountID;

    /**
     * Persisted per mailing, so a flag set once through the setter and saved stays set on later
     * loads.
     */
    boolean hasShownScoreCongratulationsScreen;

    boolean isArchived;

    String name;

    String previewImageURL;

    String publicWebViewURL;

    int recipientCount;

    double score;

    String sender;

    /**
     * Send start time; it stays null for an instance built with the no-argument constructor until
     * the setter runs.
     */
    Calendar sendStarted;

    int status;

    String subject;

    int type;

    boolean wasUpdated;
    
    /**
     * The response metrics below are not taken by the full constructor. They start at zero, or
     * false for automated, until their setters are called, so a freshly constructed mailing shows
     * no opens, clicks or shares.
     */
    int opensCount;
    double opensRate;
    int clicksCount;
    double clicksRate;
    int sharesCount;
    double sharesRate;
    int signUps;
    double optOutRate;
    boolean automated;

    /**
     * No-argument constructor that Sugar ORM uses to instantiate loaded rows; every field keeps
     * its Java default.
     */
    public Mailing() {}

    /**
     * mailingID is passed to setId rather than kept in a field, so the record key and the mailing
     * ID cannot drift apart.
     */
    public Mailing(long mailingID, long accountID, boolean hasShownScoreCongratulationsScreen, boolean isArchived, String name, String previewImageURL, String publicWebViewURL, int recipientCount, double score, String sender, Calendar sendStarted, int status, String subject, int type, boolean wasUpdated) {
        setId(mailingID);
        this.accountID = accountID;
        this.hasShownScoreCongratulationsScreen = hasShownScoreCongratulationsScreen;
        this.isArchived = isArchived;
        this.name = name;
        this.previewImageURL = previewImageURL;
        this.publicWebViewURL = publicWebViewURL;
        this.recipientCount = recipientCount;
        this.score = score;
        this.sender = sender;
        this.sendStarted = sendStarted;
        this.status = status;
        this.subject = subject;
        this.type = type;
        this.wasUpdated = wasUpdated;
    }

    public long getAccountID() {
        return accountID;
    }

    public void setAccountID(long accountID) {
        this.accountID = accountID;
    }

    public boolean hasShownScoreCongratulationsScreen() {
        return hasShownScoreCongratulationsScreen;
    }

    public void setHasShownScoreCongratulationsScreen(boolean hasShownScoreCongratulationsScreen) {
        this.hasShownScoreCongratulationsScreen = hasShownScoreCongratulationsScreen;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public void setArchived(boolean archived) {
        this.isArchived = archived;
    }

    /**
     * Reads the inherited record id, which is where the mailing ID is kept.
     */
    public long getMailingID() {
        return getId();
    }

    /**
     * Writes the record id, so changing the mailing ID also changes which row the record is keyed
     * by.
     */
    public void setMailingID(long mailingID) {
        setId(mailingID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreviewImageURL() {
        return previewImageURL;
    }

    public void setPreviewImageURL(String previewImageURL) {
        this.previewImageURL = previewImageURL;
    }

    public String getPublicWebViewURL() {
        return publicWebViewURL;
    }

    public void setPublicWebViewURL(String publicWebViewURL) {
        this.publicWebViewURL = publicWebViewURL;
    }

    public int getRecipientCount() {
        return recipientCount;
    }

    public void setRecipientCount(int recipientCount) {
        this.recipientCount = recipientCount;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Calendar getSendStarted() {
        return sendStarted;
    }

    public void setSendStarted(Calendar sendStarted) {
        this.sendStarted = sendStarted;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean wasUpdated() {
        return wasUpdated;
    }

    public void setWasUpdated(boolean wasUpdated) {
        this.wasUpdated = wasUpdated;
    }

    public int getOpensCount() {
        return opensCount;
    }

    public void setOpensCount(int opensCount) {
        this.opensCount = opensCount;
    }

    public double getOpensRate() {
        return opensRate;
    }

    public void setOpensRate(double openRate) {
        this.opensRate = openRate;
    }

    public int getClicksCount() {
        return clicksCount;
    }

    public void setClicksCount(int clicksCount) {
        this.clicksCount = clicksCount;
    }

    public double getClicksRate() {
        return clicksRate;
    }

    public void setClicksRate(double clickRate) {
        this.clicksRate = clickRate;
    }

    public int getSharesCount() {
        return sharesCount;
    }

    public void setSharesCount(int sharesCount) {
        this.sharesCount = sharesCount;
    }

    public double getSharesRate() {
        return sharesRate;
    }

    public void setSharesRate(double sharesRate) {
        this.sharesRate = sharesRate;
    }

    public int getSignUps() {
        return signUps;
    }

    public void setSignUps(int signUps) {
        this.signUps = signUps;
    }

    public double getOptOutRate() {
        return optOutRate;
    }

    public void setOptOutRate(double optOutRate) {
        this.optOutRate = optOutRate;
    }

    public boolean isAutomated() {
        return automated;
    }

    public void setAutomated(boolean isAutomated) {
        this.automated = isAutomated;
    }

    /**
     * Two mailings are equal when their classes match exactly and their record ids match. For
     * example, two Mailing objects with ID 42 but different names are equal. A Mailing and an
     * instance of a subclass, both with ID 42, are not equal, because getClass must be identical.
     */
    @Override
    public boolean equals(Object otherObject){
        // Starts false, so a null argument or an object of another class falls through as unequal.
        boolean isEqual = false;
        if (otherObject != null && this.getClass() == otherObject.getClass()) {
            // Only the id is compared; name, score, counts and flags play no part.
            isEqual = this.getMailingID() == ((Mailing) otherObject).getMailingID();
        }
        return isEqual;
    }
}

package com.fenrato.metric.models.comparators;

import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.util.MailingsManager;

import java.util.Comparator;

/**
 * A comparator for sorting a list of mailings, by Mailings score, descending.
 *
 */
public class SortMailingsByScoreDescendingComparator implements Comparator<Mailing> {


    @Override
    public int compare(Mailing first, Mailing second) {
        // Mailings that are in progress always rank ahead of finished ones, whatever their score.
        MailingsManager mailingsManager = MailingsManager.getInstance();
        boolean firstMailingIsInProgress = mailingsManager.isMailingInProgress(first);
        boolean secondMailingIsInProgress = mailingsManager.isMailingInProgress(second);

        // Scores are rounded to one decimal before comparing, e.g. 7.84 → 78.4 → 78 → 7.8. So 7.84
        // and 7.81 tie and fall through to the send date.
        double firstMailingScore = Math.round(first.getScore() * 10.0) / 10.0;
        double secondMailingScore = Math.round(second.getScore() * 10.0) / 10.0;

        int result;
        if (firstMailingIsInProgress && secondMailingIsInProgress) {
            // both mailings are in-progress, sort by send_started date
            result = second.getSendStarted().compareTo(first.getSendStarted());
        } else if (firstMailingIsInProgress && !secondMailingIsInProgress) {
            // first mailing is in-progress, second mailing is not in-progress so prioritize in-progress mailing
            result = -1;
        } else if (!firstMailingIsInProgress && secondMailingIsInProgress) {
            // second mailing is in-progress, first mailing is not in-progress so prioritize in-progress mailing
            result = 1;
        } else if (firstMailingScore > secondMailingScore) {
            // Higher rounded score first.
            result = -1;
        } else if (firstMailingScore < secondMailingScore) {
            result = 1;
        } else {
            // Rounded scores are equal, so the newest send start comes first, the same as for two
            // in-progress mailings.
            result = second.getSendStarted().compareTo(first.getSendStarted());
        }
        return result;
    }
}

package com.fenrato.metric.models.comparators;

import com.fenrato.metric.models.Mailing;

import java.util.Comparator;

/**
 * A comparator for sorting a list of mailings, by send date, newest first.
 *
 */
public class SortMailingsByDateNewestFirstComparator implements Comparator<Mailing> {


    @Override
    public int compare(Mailing first, Mailing second) {
        // The arguments are swapped so the latest send start comes first.
        return second.getSendStarted().compareTo(first.getSendStarted());
    }
}

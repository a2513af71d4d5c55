/*
 * Orders response series entries by timestamp in ascending natural order, oldest first; both
 * timestamps must be non-null, since compareTo is called on one and given the other.
 */
package com.fenrato.metric.models.comparators;

import com.fenrato.metric.models.MailingResponseSeries;

import java.util.Comparator;

public class SortMailingResponseSeriesItemsByDateOldestFirst implements Comparator<MailingResponseSeries> {


    @Override
    public int compare(MailingResponseSeries lhs, MailingResponseSeries rhs) {
        return lhs.getTimestamp().compareTo(rhs.getTimestamp());
    }
}

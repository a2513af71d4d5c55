/*
 * Orders link click items by percent, largest first; equal percents compare as 0, so a stable sort
 * keeps their earlier order.
 */
package com.fenrato.metric.models.comparators;

import com.fenrato.metric.models.MailingDetailsClicksLinkItem;

import java.util.Comparator;

public class SortMailingDetailsClicksLinkItemsByValueDescending implements Comparator<MailingDetailsClicksLinkItem> {


    @Override
    public int compare(MailingDetailsClicksLinkItem lhs, MailingDetailsClicksLinkItem rhs) {
        // A larger left percent returns -1 and sorts first, e.g. 40 against 25 gives -1.
        if (lhs.getPercent() > rhs.getPercent()) {
            return -1;
        } else if (lhs.getPercent() < rhs.getPercent()) {
            return 1;
        } else {
            return 0;
        }
    }
}

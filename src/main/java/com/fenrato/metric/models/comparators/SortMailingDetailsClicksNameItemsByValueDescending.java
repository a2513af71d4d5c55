/*
 * Orders name click items by click count, largest first; equal counts compare as 0, so a stable
 * sort keeps their earlier order.
 */
package com.fenrato.metric.models.comparators;

import com.fenrato.metric.models.MailingDetailsClicksNameItem;

import java.util.Comparator;

public class SortMailingDetailsClicksNameItemsByValueDescending implements Comparator<MailingDetailsClicksNameItem> {


    @Override
    public int compare(MailingDetailsClicksNameItem lhs, MailingDetailsClicksNameItem rhs) {
        // A larger left count returns -1 and sorts first, e.g. 12 against 7 gives -1.
        if (lhs.getClicks() > rhs.getClicks()) {
            return -1;
        } else if (lhs.getClicks() < rhs.getClicks()) {
            return 1;
        } else {
            return 0;
        }
    }
}

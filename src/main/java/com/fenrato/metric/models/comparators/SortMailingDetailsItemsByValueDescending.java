/*
 * Orders items by item value, largest first, after rounding each value to one decimal place.
 */
package com.fenrato.metric.models.comparators;

import com.fenrato.metric.models.MailingDetailsItem;

import java.math.BigDecimal;
import java.util.Comparator;

public class SortMailingDetailsItemsByValueDescending implements Comparator<MailingDetailsItem> {


    @Override
    public int compare(MailingDetailsItem lhs, MailingDetailsItem rhs) {
        // Rounding makes near values tie, e.g. 12.34 and 12.26 both become 12.3 and compare as 0.
        BigDecimal lhsValue = new BigDecimal(lhs.getItemValue()).setScale(1, BigDecimal.ROUND_HALF_UP);
        BigDecimal rhsValue = new BigDecimal(rhs.getItemValue()).setScale(1, BigDecimal.ROUND_HALF_UP);
        // Comparing right against left reverses the natural order, giving descending results.
        return rhsValue.compareTo(lhsValue);
    }
}

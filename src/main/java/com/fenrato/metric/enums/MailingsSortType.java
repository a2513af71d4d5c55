/*
 * Maps the two mailing sort orders to int codes, so a choice can be saved as an int and rebuilt
 * later.
 */
package com.fenrato.metric.enums;

public enum MailingsSortType {
    SORT_BY_DATE_NEWEST_FIRST(0),
    SORT_BY_SCORE_DESCENDING(1);

    private int value;

    MailingsSortType(int value){
        this.value = value;
    }

    /**
     * Any code other than 1, including unknown or unset values, rebuilds as newest-first by date.
     */
    public static MailingsSortType getMailingsSortTypeFromInt(int input){
        MailingsSortType returnValue;

        switch(input){
            case 1:
                returnValue = MailingsSortType.SORT_BY_SCORE_DESCENDING;
                break;

            case 0:
            default:
                returnValue = MailingsSortType.SORT_BY_DATE_NEWEST_FIRST;
                break;
        }

        return returnValue;
    }

    public int getValue(){
        return value;
    }
}

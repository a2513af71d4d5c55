/*
 * Lists four inner ring kinds, each with an int code from 0 to 3 that getValue exposes and
 * getStatsButtonTypeFromInt turns back into a constant. toString sends the constant's own code
 * through that lookup to choose a display label.
 */
package com.fenrato.metric.enums;

public enum InnerRingType {
    SCORE(0),
    OPENS(1),
    CLICKS(2),
    SHARES(3);

    private int value;

    InnerRingType(int value) {
        this.value = value;
    }

    /**
     * Unknown codes such as 7 or -1 map to SCORE instead of throwing.
     */
    public static InnerRingType getStatsButtonTypeFromInt(int input) {
        InnerRingType returnValue;

        switch (input) {
            case 1:
                returnValue = InnerRingType.OPENS;
                break;

            case 2:
                returnValue = InnerRingType.CLICKS;
                break;

            case 3:
                returnValue = InnerRingType.SHARES;
                break;

            case 0:
            default:
                returnValue = InnerRingType.SCORE;
                break;
        }

        return returnValue;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        String returnString;

        // For example, CLICKS holds 2, the lookup returns CLICKS, and the label is "Clicks".
        switch (InnerRingType.getStatsButtonTypeFromInt(value)) {
            case OPENS:
                returnString = "Opens";
                break;

            case CLICKS:
                returnString = "Clicks";
                break;

            case SHARES:
                returnString = "Shares";
                break;

            case SCORE:
            default:
                returnString = "Score";
                break;
        }

        return returnString;
    }
}

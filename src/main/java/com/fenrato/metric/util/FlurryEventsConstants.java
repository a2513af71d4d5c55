/*
 * Holds public static final string constants, mostly upper-case identifiers plus one message
 * sentence, so callers can refer to them instead of repeating literals. Most values equal their
 * constant names, but several differ, so search by value when matching recorded text. Because the
 * values are compile-time constants, the compiler copies them into each class that uses them, so
 * changing a value means recompiling those classes.
 */
package com.fenrato.metric.util;

/**
 * Constants are kept in ASCII order of their names, where S sorts before an underscore, so CLICKS
 * comes before CLICK_LIST; place new constants to match.
 */
public class FlurryEventsConstants {
    public static final String ARCHIVE = "ARCHIVE";
    public static final String CLICKS = "CLICKS";
    public static final String CLICK_LIST = "CLICK_LIST";
    public static final String COMPLETED_CLICK_RATE_BUTTON_PRESSED = "COMPLETED_CLICK_RATE_BUTTON_PRESSED";
    public static final String COMPLETED_MAILING = "COMPLETED_MAILING";
    public static final String COMPLETED_MAILING_VIEWED = "COMPLETED_MAILING_VIEWED";
    public static final String COMPLETED_OPEN_RATE_BUTTON_PRESSED = "COMPLETED_OPEN_RATE_BUTTON_PRESSED";
    public static final String COMPLETED_SHARES_BUTTON_PRESSED = "COMPLETED_SHARES_BUTTON_PRESSED";
    public static final String DESTINATION = "DESTINATION";
    public static final String DID_INTERACT = "DID_INTERACT";
    public static final String ICON = "ICON";
    /**
     * The value spells IN-PROGRESS with a hyphen while the name uses an underscore; the open-rate,
     * shares and mailing-viewed constants below do the same.
     */
    public static final String IN_PROGRESS_CLICK_RATE_BUTTON_PRESSED = "IN-PROGRESS_CLICK_RATE_BUTTON_PRESSED";
    /**
     * Unlike its neighbours, this value keeps the underscore, so it and IN_PROGRESS_MAILING_VIEWED
     * differ in more than their suffix.
     */
    public static final String IN_PROGRESS_MAILING = "IN_PROGRESS_MAILING";
    public static final String IN_PROGRESS_MAILING_VIEWED = "IN-PROGRESS_MAILING_VIEWED";
    public static final String IN_PROGRESS_OPEN_RATE_BUTTON_PRESSED = "IN-PROGRESS_OPEN_RATE_BUTTON_PRESSED";
    public static final String IN_PROGRESS_SHARES_BUTTON_PRESSED = "IN-PROGRESS_SHARES_BUTTON_PRESSED";
    public static final String MAILING = "MAILING";
    public static final String MAILING_LEADERBOARD_VIEWED = "MAILING_LEADERBOARD_VIEWED";
    /**
     * The value reverses the name's word order to VIEW_MAILING_PREVIEW.
     */
    public static final String MAILING_VIEW_PREVIEW = "VIEW_MAILING_PREVIEW";
    public static final String NO = "NO";
    public static final String NUMBER_OF_LEADERBOARD_MAILINGS_VIEWED = "NUMBER_OF_LEADERBOARD_MAILINGS_VIEWED";
    public static final String NUMBER_OF_MAILINGS_VIEWED = "NUMBER_OF_MAILINGS_VIEWED";
    /**
     * OFF and ON are bare value strings with no prefix, unlike most constants here.
     */
    public static final String OFF = "OFF";
    public static final String ON = "ON";
    public static final String OPENED_APP = "OPENED_APP";
    public static final String OPENS_CLIENTS = "OPENS_CLIENTS";
    public static final String OPENS_DEVICES = "OPENS_DEVICES";
    public static final String OPEN_TYPE = "OPEN_TYPE";
    public static final String ORIGIN = "ORIGIN";
    public static final String PERFORMANCE = "PERFORMANCE";
    public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    /**
     * The value is singular, PUSH_NOTIFICATION_TOGGLED, while the constant name is plural.
     */
    public static final String PUSH_NOTIFICATIONS_TOGGLED = "PUSH_NOTIFICATION_TOGGLED";
    public static final String RATE_THE_APP_BUTTON_PRESSED = "RATE_THE_APP_BUTTON_PRESSED";
    public static final String RECENT = "RECENT";
    public static final String SCORECARD = "SCORECARD";
    public static final String SELECTED_SORT_TYPE = "SELECTED_SORT_TYPE";
    public static final String SETTINGS_VIEWED = "SETTINGS_VIEWED";
    public static final String SHARES_LOCATION = "SHARES_LOCATION";
    public static final String SHARES_TRAFFIC = "SHARES_TRAFFIC";
    public static final String SHARE_BUTTON_PRESSED = "SHARE_BUTTON_PRESSED";
    /**
     * The value is SHARED_MAILING_TYPE, not the constant's own name.
     */
    public static final String SHARE_TYPE = "SHARED_MAILING_TYPE";
    public static final String TIMELINE_SLIDER_INTERACTION = "TIMELINE_SLIDER_INTERACTION";
    public static final String TOGGLING = "TOGGLING";
    public static final String TOOLBAR_TITLE_TYPEFACE_ERROR = "TOOLBAR_TITLE_TYPEFACE_ERROR";
    /**
     * The only value that is a sentence rather than an upper-case identifier; it follows
     * TOOLBAR_TITLE_TYPEFACE_ERROR in the list.
     */
    public static final String TOOLBAR_TITLE_TYPEFACE_ERROR_MESSAGE = "Reflection failed";
    public static final String TRANSPARENCY_THEME_TOGGLED = "TRANSPARENCY_THEME_TOGGLED";
    public static final String USER_ACCESSED_CLICK_DETAILS = "USER_ACCESSED_CLICK_DETAILS";
    public static final String USER_ACCESSED_CLICK_LIST_DETAILS = "USER_ACCESSED_CLICK_LIST_DETAILS";
    public static final String USER_ACCESSED_CLICK_MAP_DETAILS = "USER_ACCESSED_CLICK_MAP_DETAILS";
    public static final String USER_ACCESSED_OPENS_CLIENT_DETAILS = "USER_ACCESSED_OPENS_CLIENT_DETAILS";
    public static final String USER_ACCESSED_OPENS_DEVICE_DETAILS = "USER_ACCESSED_OPENS_DEVICE_DETAILS";
    public static final String USER_ACCESSED_OPEN_DETAILS = "USER_ACCESSED_OPEN_DETAILS";
    public static final String USER_ACCESSED_SHARE_DETAILS = "USER_ACCESSED_SHARE_DETAILS";
    public static final String USER_ACCESSED_SHARE_LOCATION_DETAILS = "USER_ACCESSED_SHARE_LOCATION_DETAILS";
    public static final String USER_ACCESSED_SHARE_TRAFFIC_DETAILS = "USER_ACCESSED_SHARE_TRAFFIC_DETAILS";
    public static final String USER_CHECKED_SCORECARD = "USER_CHECKED_SCORECARD";
    public static final String USER_LOGOUT = "USER_LOGOUT";
    public static final String USER_MOVED_MAIL = "USER_MOVED_MAIL";
    public static final String USER_REACHED_END_OF_MAILINGS_ON_LEADERBOARD = "USER_REACHED_END_OF_MAILINGS_ON_LEADERBOARD";
    public static final String USER_REFRESHED_LEADERBOARD = "USER_REFRESHED_LEADERBOARD";
    public static final String USER_SEARCHED_MAILINGS = "USER_SEARCHED_MAILINGS";
    public static final String USER_SORTED_LEADERBOARD_MAILINGS = "USER_SORTED_LEADERBOARD_MAILINGS";
    public static final String USER_VOICE_SEARCHED_MAILINGS = "USER_VOICE_SEARCHED_MAILINGS";
    public static final String VIEW_MODE = "VIEW_MODE";
    /**
     * YES pairs with NO above as bare value strings, like ON and OFF.
     */
    public static final String YES = "YES";
}

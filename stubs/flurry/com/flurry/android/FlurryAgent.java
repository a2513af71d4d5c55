package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, whose service can't be reached here: it has exactly the
 * members the app calls and only writes what it is given to the log.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean sLogEnabled = true;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean logEnabled) {
        sLogEnabled = logEnabled;
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void setUserId(String userId) {
        log("user " + userId);
    }

    public static void logEvent(String eventName) {
        log("event " + eventName);
    }

    public static void logEvent(String eventName, boolean timed) {
        log("event " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        log("event " + eventName + " " + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        log("error " + errorId + ": " + message + " in " + errorClass);
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.i(TAG, message);
        }
    }
}

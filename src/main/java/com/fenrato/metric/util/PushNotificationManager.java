/*
 * Subscribes the device to a per-account Parse push channel and unsubscribes it again. When the
 * user opens a push notification, it logs a Flurry event and opens MailingBaseActivity for the
 * mailing ID in the push payload. The static subscribe and unsubscribe methods share only the
 * static account ID field with the receiver. If the mailing is not found locally, it is first
 * downloaded through MailingsManager and saved, and only then is the activity started.
 */
package com.fenrato.metric.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.activities.MailingBaseActivity;
import com.fenrato.metric.models.Mailing;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushNotificationManager extends ParsePushBroadcastReceiver {

    /**
     * Static, so every receiver instance shares it; it holds the account ID from the latest
     * subscribe or unsubscribe call.
     */
    private static long mAccountID;

    public static void subscribeToPushNotifications(long accountID) {
        mAccountID = accountID;
        // Account 42 gives the channel "accountID-42"; the unsubscribe method builds the same
        // string, so the two formats must stay in step.
        final String channel = "accountID-" + accountID;
        // Runs in the background; the callback only logs, and a null exception means success.
        ParsePush.subscribeInBackground(channel, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel: " + channel);
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });
    }

    public static void unsubscribeFromPushNotifications(long accountID) {
        mAccountID = accountID;
        final String channel = "accountID-" + accountID;
        ParsePush.unsubscribeInBackground(channel, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully unsubscribed from the broadcast channel: " + channel);
                } else {
                    Log.e("com.parse.push", "failed to unsubscribe from push", e);
                }
            }
        });
    }

    @Override
    protected void onPushOpen(final Context context, Intent intent) {
        // Log analytics of opening from push notification
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("OPEN_TYPE", "PUSH_NOTIFICATION");
        // The final argument true makes this a timed Flurry event.
        FlurryAgent.logEvent("OPENED_APP", flurryParams, true);

        JSONObject pushData;
        try {
            // Parse puts the push payload JSON in the com.parse.Data extra; a malformed payload,
            // or one lacking the "m" or "alert" key, throws JSONException and ends the method
            // without opening anything.
            pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));
            final long mailingID = pushData.getLong("m");
            pushData.getString("alert");
            // The local lookup comes first so an already stored mailing opens without a network
            // call.
            Mailing mailing = Mailing.findById(Mailing.class, mailingID);
            if (mailing == null) {
                // Not stored locally: download it, save it before redirecting, and open nothing if
                // the download fails.
                MailingsManager.getInstance(context).downloadMailingWithID(mailingID, new Callback<Mailing>() {
                    @Override
                    public void success(Mailing mailing, Response response) {
                        // Save the downloaded mailing
                        mailing.save();

                        redirectToActivity(context, mailingID);
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            } else {
                redirectToActivity(context, mailingID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void redirectToActivity(Context context, long mailingID) {
        Intent pushExtrasIntent = new Intent(context, MailingBaseActivity.class);
        // NEW_TASK is required because the activity is started from a broadcast receiver's
        // Context, not from an Activity.
        pushExtrasIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives only the ID, under the key "mailingID".
        pushExtrasIntent.putExtra("mailingID", mailingID);
        context.startActivity(pushExtrasIntent);
    }

}

/*
 * Keeps the signed-in account's mailings stored on the device in step with the server, and serves
 * them to screens. A full sync (downloadMailingsData) first gets the mailing count. It then pulls
 * the list in pages of 500 and merges each mailing into the local table through
 * configureUpdatedMailing. After that it fetches a stats document for each mailing from the stats
 * endpoint. Two counters track the pages and the mailings still outstanding, and local broadcasts
 * announce when the list is done and then when the stats are done. Single-mailing refreshes,
 * response series downloads and in-progress timing work on the same stored records, and every
 * request reads the account ID and access token from the user_info preferences when it is made.
 */
package com.fenrato.metric.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenrato.metric.interfaces.EmmaAPIService;
import com.fenrato.metric.interfaces.MailingResponseSeriesDownloadedCallback;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.models.MailingClicksLink;
import com.fenrato.metric.models.MailingClicksName;
import com.fenrato.metric.models.MailingOpensClient;
import com.fenrato.metric.models.MailingOpensDevice;
import com.fenrato.metric.models.MailingResponseSeries;
import com.fenrato.metric.models.MailingSharesNetwork;
import com.fenrato.metric.models.comparators.SortMailingResponseSeriesItemsByDateOldestFirst;
import com.fenrato.metric.models.deserializers.MailingDeserializer;
import com.fenrato.metric.models.deserializers.MailingResponseSeriesDeserializer;
import com.fenrato.metric.models.deserializers.MailingSharesNetworkDeserializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * One instance per process, made by getInstance(Context), holds two cached lists that getMailings
 * fills lazily and that updateSavedMailings reloads after each sync step.
 */
public class MailingsManager {

    /**
     * Window length of 60 * 60 * 24 = 86400 seconds after the send started, shared by
     * isMailingInProgress and currentProgressOfMailing.
     */
    private static final int MAILING_IN_PROGRESS_WINDOW_SECONDS = 60 * 60 * 24; // one day
    /**
     * Read from the manifest metadata in the constructor and used as a format pattern that
     * receives the mailing ID when stats are fetched.
     */
    private static String STATS_ENDPOINT;
    /**
     * Base URL of the REST service, also read from manifest metadata; it is static but is set each
     * time an instance is constructed.
     */
    private static String API_ENDPOINT;
    /**
     * Local broadcast sent once the list step of a full sync is saved and the cached lists are
     * reloaded.
     */
    public static final String MAILINGS_DOWNLOADED = "mailings_downloaded";
    /**
     * Local broadcast that ends a full sync, sent after the stats step or right away when there is
     * nothing to fetch stats for.
     */
    public static final String MAILINGS_STATS_DOWNLOADED = "mailings_stats_downloaded";
    /**
     * Local broadcast sent after a single-mailing refresh has saved its stats and its shares
     * overview.
     */
    public static final String MAILING_UPDATED = "mailing_updated";
    public static final String MAILING_RESPONSE_SERIES_DOWNLOADED = "mailing_response_series_downloaded";
    String mS3AccessKeyId;
    String mS3SecretAccessKey;
    String mS3SessionToken;
    Date mS3TokenExpirationDate;
    /**
     * Account's mailings that are neither archived nor automated; null until first loaded or after
     * resetCachedMailings.
     */
    private List<Mailing> mUnarchivedMailings;
    private List<Mailing> mArchivedMailings;
    private Context mContext;
    /**
     * Stops downloadMailingsData from starting a second sync while one runs; it is cleared only
     * where a sync ends.
     */
    private boolean mIsUpdating = false;
    private EmmaAPIService mEmmaAPIService;
    /**
     * Gathers every mailing saved by the page tasks of the current sync. It is synchronized
     * because page tasks can add to it from several pool threads at once.
     */
    private List<Mailing> mMailingsForDownloadingMailingsStats;
    private static MailingsManager mMailingsManagerSingleton;
    /**
     * Pages not yet saved; it is set in the count callback and decremented in onPostExecute, which
     * runs on the main thread.
     */
    private int mDownloadMailingsBatchCountRemaining;
    /**
     * Mailings whose stats step has not finished; it is atomic because stats tasks decrement it
     * from several pool threads.
     */
    private AtomicInteger mDownloadMailingsStatsCountRemaining;

    /**
     * Creates the instance on the first call and returns that same instance on every later call; a
     * context passed on a later call is ignored.
     */
    public static MailingsManager getInstance(Context context) {
        if (mMailingsManagerSingleton == null) {
            mMailingsManagerSingleton = new MailingsManager(context);
        }
        return mMailingsManagerSingleton;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static MailingsManager getInstance() {
        return mMailingsManagerSingleton;
    }

    /**
     * Reads both endpoints from metadata, then builds a Gson with custom deserializers for
     * mailings, shares networks and response series, and creates the REST service with it.
     */
    protected MailingsManager(Context context) {
        mContext = context;

        ApplicationInfo ai = null;
        try {
            // GET_META_DATA is required for ai.metaData to be filled in.
            ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Bundle bundle = ai.metaData;
        API_ENDPOINT = bundle.getString("api_endpoint");
        STATS_ENDPOINT = bundle.getString("stats_endpoint");

        // The exclusion strategy and the three type adapters decide how the service's JSON replies
        // become model objects.
        Gson gson = new GsonBuilder()
            .setExclusionStrategies(new SugarExclusionStrategy())
            .registerTypeAdapter(Mailing.class, new MailingDeserializer())
            .registerTypeAdapter(MailingSharesNetwork.class, new MailingSharesNetworkDeserializer())
            .registerTypeAdapter(MailingResponseSeries.class, new MailingResponseSeriesDeserializer())
            .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(API_ENDPOINT)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The token is read from preferences on every request, so a new sign-in
                        // takes effect without rebuilding the adapter.
                        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        String accessToken = userInfo.getString("accessToken", null);
                        request.addHeader("Authorization", "Bearer " + accessToken);
                    }
                })
                .setConverter(new GsonConverter(gson))
                .build();

        mEmmaAPIService = restAdapter.create(EmmaAPIService.class);

        mDownloadMailingsBatchCountRemaining = 0;
        mDownloadMailingsStatsCountRemaining = new AtomicInteger(0);
        mMailingsForDownloadingMailingsStats = Collections.synchronizedList(new ArrayList<Mailing>());
    }

    /**
     * Starts a full sync unless one is running; calls made while mIsUpdating is true are dropped.
     * Callers learn that the sync ended only from the MAILINGS_DOWNLOADED and
     * MAILINGS_STATS_DOWNLOADED broadcasts.
     */
    public void downloadMailingsData() {
        if (!mIsUpdating) {
            mIsUpdating = true;
            // Read once and captured by the callbacks, so every page request of this sync uses the
            // same account; it is 0 when no account is stored.
            final long accountID = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getLong("accountID", 0);


            mEmmaAPIService.getMailingsCount(accountID, new Callback<Integer>() {
                @Override
                public void success(Integer mailingsCount, Response response) {
                    // one batch per started block of 500 mailings
                    mDownloadMailingsBatchCountRemaining = (mailingsCount + 499) / 500;

                    // Offsets step by 500. For 1201 mailings the pages start at 0, 500 and 1000,
                    // which matches the (1201 + 499) / 500 = 3 pages counted above.
                    for (int i = 0; i < mailingsCount; i += 500) {
                        mEmmaAPIService.getMailings(accountID, i, new Callback<List<Mailing>>() {
                            @Override
                            public void success(List<Mailing> mailings, Response response) {
                                // Saving runs on the thread pool, so several pages can be merged
                                // in parallel; the array gives the task its own copy of the page.
                                new SaveBatchMailingsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mailings.toArray(new Mailing[mailings.size()]));

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failed batch counts as an empty one, so the sync still ends.
                                success(new ArrayList<Mailing>(), null);
                            }
                        });
                    }

                    // With no mailings there is no batch to finish the sync, so it ends here.
                    if (mailingsCount == 0) {
                        mIsUpdating = false;
                        updateSavedMailings();
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(MAILINGS_DOWNLOADED));
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(MAILINGS_STATS_DOWNLOADED));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed count ends the sync as an account without mailings does.
                    success(0, null);
                }
            });
        }
    }

    /**
     * The next getMailings call then reloads both lists from the database.
     */
    public void resetCachedMailings() {
        mUnarchivedMailings = null;
        mArchivedMailings = null;
    }

    /**
     * Loads both lists if either one is missing, then returns the one asked for. The returned list
     * is the live cache that toggleMailingArchivedStatus edits.
     */
    public List<Mailing> getMailings(boolean archived) {
        if ((mUnarchivedMailings == null) || (mArchivedMailings == null)) {
            updateSavedMailings();
        }

        return archived ? mArchivedMailings : mUnarchivedMailings;
    }

    /**
     * Moves the mailing into the cached list that matches its current archived flag, so the flag
     * must be set before this call and the caches must already be loaded. The contains checks keep
     * a mailing from appearing twice, and they compare by Mailing equality; nothing is saved here.
     */
    public void toggleMailingArchivedStatus(Mailing mailing) {
        if (mailing.isArchived()) {

            if (mUnarchivedMailings.contains(mailing)) {
                mUnarchivedMailings.remove(mailing);
            }
            if (!mArchivedMailings.contains(mailing)) {
                mArchivedMailings.add(mailing);
            }

        } else {

            if (mArchivedMailings.contains(mailing)) {
                mArchivedMailings.remove(mailing);
            }
            if (!mUnarchivedMailings.contains(mailing)) {
                mUnarchivedMailings.add(mailing);
            }

        }
    }

    /**
     * Replaces both caches with fresh query results. Rows marked automated are left out of both
     * lists, and the flags are matched as the strings "0" and "1".
     */
    public void updateSavedMailings() {
        long accountID = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getLong("accountID", 0);
        mUnarchivedMailings = Mailing.findWithQuery(Mailing.class, "Select * from Mailing where account_id = ? and is_Archived = ? and automated = ?", String.valueOf(accountID), "0", "0");
        mArchivedMailings = Mailing.findWithQuery(Mailing.class, "Select * from Mailing where account_id = ? and is_Archived = ? and automated = ?", String.valueOf(accountID), "1", "0");
    }

    /**
     * Fetches one mailing and merges it into the stored row. The callback, which may be null, gets
     * the saved record rather than the raw reply.
     */
    public void downloadMailingWithID(final long mailingID, final Callback<Mailing> callback) {
        final long accountID = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getLong("accountID", 0);
        mEmmaAPIService.getMailingWithID(accountID, mailingID, new Callback<Mailing>() {
            @Override
            public void success(Mailing mailing, Response response) {
                Mailing updatedMailing = configureUpdatedMailing(mailing);
                if (callback != null) {
                    callback.success(updatedMailing, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.failure(error);
                }
            }
        });
    }

    /**
     * Looks up the stored row whose ID equals the mailing ID and refreshes its totals, chart rows
     * and shares overview. On success it ends with MAILING_UPDATED; execute uses AsyncTask's
     * default executor, not the thread pool.
     */
    public void updateMailingWithID(final long mailingID) {
        new DownloadMailingDataAsyncTask().execute(Mailing.findById(Mailing.class, mailingID));
    }

    /**
     * Hands the series to the callback sorted oldest first, then replaces the series stored for
     * this mailing.
     */
    public void downloadResponseSeriesWithID(final long mailingID, final MailingResponseSeriesDownloadedCallback mailingResponseSeriesDownloadedCallback) {
        long accountID = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getLong("accountID", 0);
        mEmmaAPIService.getResponseSeriesForMailing(accountID, mailingID, new Callback<List<MailingResponseSeries>>() {
            @Override
            public void success(List<MailingResponseSeries> mailingResponseSeriesList, Response response) {
                // The sort happens before both the callback and the save, so rows are saved in the
                // same order the caller received.
                Collections.sort(mailingResponseSeriesList, new SortMailingResponseSeriesItemsByDateOldestFirst());
                mailingResponseSeriesDownloadedCallback.downloadComplete(mailingResponseSeriesList);

                // update the saved data
                MailingResponseSeries.deleteAll(MailingResponseSeries.class, "Mailing_ID = ?", String.valueOf(mailingID));
                // setMailingID has to come before execute because doInBackground writes that ID
                // onto every row.
                SaveMailingResponseSeriesAsyncTask saveMailingResponseSeriesAsyncTask = new SaveMailingResponseSeriesAsyncTask();
                saveMailingResponseSeriesAsyncTask.setMailingID(mailingID);
                saveMailingResponseSeriesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mailingResponseSeriesList.toArray(new MailingResponseSeries[mailingResponseSeriesList.size()]));
            }

            @Override
            public void failure(RetrofitError error) {
                // The caller hears of a failure as an empty series: it keeps what it shows.
                mailingResponseSeriesDownloadedCallback.downloadComplete(new ArrayList<MailingResponseSeries>());
            }
        });
    }

    /**
     * A mailing is in progress until 86400 seconds after its send started: sent at 09:00, it stays
     * in progress until 09:00 the next day. Cloning keeps the mailing's own calendar unchanged.
     */
    public boolean isMailingInProgress(Mailing mailing) {
        Calendar trackingWindowEndTime = (Calendar)mailing.getSendStarted().clone();
        trackingWindowEndTime.add(Calendar.SECOND, MAILING_IN_PROGRESS_WINDOW_SECONDS);
        Calendar now = Calendar.getInstance();
        return now.before(trackingWindowEndTime);
    }

    /**
     * Elapsed time is cut to whole seconds by the 1000L division, then divided by 86400: six hours
     * in gives 21600 / 86400 = 0.25. The value is not clamped, so it goes past 1 after the window
     * and is negative for a start in the future.
     */
    public float currentProgressOfMailing(Mailing mailing) {
        Calendar now = Calendar.getInstance();
        return (now.getTimeInMillis() - mailing.getSendStarted().getTimeInMillis()) / 1000L / (float) MAILING_IN_PROGRESS_WINDOW_SECONDS;
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    /**
     * Builds the preview address from the mailing ID in base 36, a hex MD5 digest of a fixed
     * prefix joined with the decimal ID, and the pixel size as query parameters.
     */
    private String generatePreviewImageUrl(long mailingID, int width, int height) {
        String url = "https://previews.example/mailing/";
        int num = (int)mailingID;
        String code = "abcdefghijklmnopqrstuvwxyz0123456789";
        String base36MailingID = "";
        int j;
        int i = 0;
        // The digit count comes from ceil(log(n) / log(36)), and digits are appended least
        // significant first, with a-z for 0-25 and 0-9 for 26-35. For ID 100 that is two digits:
        // 100 % 36 = 28 gives '2', then 100 / 36 = 2 gives 'c', so the result is "2c".
        for (j = (int)Math.ceil(Math.log(num) / Math.log(code.length())); i < j; ++i) {
            base36MailingID += code.charAt(num % code.length());
            num /= code.length();
        }

        url += base36MailingID + "/";

        // md5 hash of the salt followed by the mailing ID

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            // Signum 1 makes BigInteger read the 16 digest bytes as a positive number, and %032X
            // pads with leading zeros so the hex is always 32 characters before lowercasing.
            String hexDigest =
                    String.format("%032X", new BigInteger(1, messageDigest.digest(("PREVIEW_URL_SALT" + mailingID).getBytes("UTF-8"))));
            url += hexDigest.toLowerCase();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // With the sizes from configureUpdatedMailing at density 2.0, this appends ?w=136&h=126.
        url += String.format("?w=%d&h=%d", width, height);

        return url;
    }

    /**
     * Merges a server copy into the stored row with the same ID, saves it and returns the stored
     * object, so callers also see fields the server reply lacks. During a sync it runs on
     * page-task pool threads.
     */
    private Mailing configureUpdatedMailing(Mailing mailing) {
        // generate preview url
        float ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 63, mContext.getResources().getDisplayMetrics());
        // 68 by 63 dp converted to pixels for this screen; at density 2.0 that is 136 by 126, and
        // the int casts below drop any fraction.
        float wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, mContext.getResources().getDisplayMetrics());
        String previewImageUrl = generatePreviewImageUrl(mailing.getMailingID(), (int)wt_px, (int)ht_px);

        Mailing updatedMailing = Mailing.findById(Mailing.class, mailing.getMailingID());
        if (updatedMailing != null) {
            // Only these server fields are copied; the stored archived flag, score, automated flag
            // and stats counts are kept.
            updatedMailing.setAccountID(mailing.getAccountID());
            updatedMailing.setName(mailing.getName());
            updatedMailing.setRecipientCount(mailing.getRecipientCount());
            updatedMailing.setSender(mailing.getSender());
            updatedMailing.setSendStarted(mailing.getSendStarted());
            updatedMailing.setStatus(mailing.getStatus());
            updatedMailing.setSubject(mailing.getSubject());
            updatedMailing.setType(mailing.getType());
            updatedMailing.setPreviewImageURL(previewImageUrl);
            // An empty web view URL in the list reply leaves the stored URL, which the stats step
            // sets, in place.
            if (!mailing.getPublicWebViewURL().equals("")) {
                updatedMailing.setPublicWebViewURL(mailing.getPublicWebViewURL());
            }
        } else {
            // A mailing not seen before is saved as the server sent it and always starts
            // unarchived.
            updatedMailing = mailing;
            updatedMailing.setPreviewImageURL(previewImageUrl);
            updatedMailing.setArchived(false);
        }

        updatedMailing.save();
        return updatedMailing;
    }

    /**
     * Saves one downloaded response series in the background, attaching each row to a mailing.
     */
    private class SaveMailingResponseSeriesAsyncTask extends AsyncTask<MailingResponseSeries, Void, Void> {

        /**
         * Mailing ID written onto each saved row; it stays 0 if setMailingID is not called.
         */
        private long mailingID;

        public void setMailingID(long mailingID) {
            this.mailingID = mailingID;
        }

        @Override
        protected Void doInBackground(MailingResponseSeries... params) {
            for (MailingResponseSeries mailingResponseSeries : params) {
                mailingResponseSeries.setMailingID(mailingID);
                mailingResponseSeries.save();
            }
            return null;
        }
    }

    /**
     * One task per page. doInBackground merges the page on a pool thread, and onPostExecute marks
     * the page done on the main thread; the last page to finish starts the stats step.
     */
    private class SaveBatchMailingsAsyncTask extends AsyncTask<Mailing, Void, Void> {

        @Override
        protected Void doInBackground(Mailing... mailings) {
            for (Mailing mailing : mailings) {
                Mailing updatedMailing = configureUpdatedMailing(mailing);
                // The shared collection is a synchronized list, so pages finishing at the same
                // time can add to it safely.
                mMailingsForDownloadingMailingsStats.add(updatedMailing);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            --mDownloadMailingsBatchCountRemaining;
            // Only the last page reaches this point, so the list broadcast and the stats step
            // happen once per sync whatever order the pages finish in.
            if (mDownloadMailingsBatchCountRemaining == 0) {
                updateSavedMailings();

                Intent intent = new Intent(MAILINGS_DOWNLOADED);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // One stats countdown step per saved mailing. DownloadBatchMailingsDataAsyncTask
                // decrements it and clears mIsUpdating at zero; with none saved the sync ends here.
                mDownloadMailingsStatsCountRemaining.set(mMailingsForDownloadingMailingsStats.size());
                if (mMailingsForDownloadingMailingsStats.isEmpty()) {
                    mIsUpdating = false;
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(MAILINGS_STATS_DOWNLOADED));
                }

                // download stats for each mailing
                int batchSize = Math.max(7, mMailingsForDownloadingMailingsStats.size() / 110);

                // Groups hold at least 7 mailings. For 50 mailings, max(7, 0) = 7 gives groups
                // starting at 0, 7 … 49, which is 8 tasks with the last holding 1. For 1650
                // mailings, 1650 / 110 = 15 gives 110 tasks.
                for (int i=0; i < mMailingsForDownloadingMailingsStats.size(); i += batchSize) {
                    int endIdx = Math.min(i + batchSize, mMailingsForDownloadingMailingsStats.size());
                    // toArray copies each group, so the tasks keep their mailings after the list
                    // is replaced below.
                    new DownloadBatchMailingsDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMailingsForDownloadingMailingsStats.subList(i, endIdx).toArray(new Mailing[endIdx - i]));
                }

                // A fresh list for the next sync; the running tasks already hold their own arrays.
                mMailingsForDownloadingMailingsStats = Collections.synchronizedList(new ArrayList<Mailing>());
            }
        }
    }

    /**
     * Stats task for one group of a full sync. For each mailing it updates only the automated
     * flag, score and web view URL, and it counts the mailing as done whether or not the fetch and
     * parse succeeded, so the countdown still reaches zero.
     */
    private class DownloadBatchMailingsDataAsyncTask extends AsyncTask<Mailing, Void, Void> {
        @Override
        protected Void doInBackground(Mailing... mailings) {
            for (Mailing mailing : mailings) {

                JSONObject jsonObject = fetchStatsJSONFromS3WithoutAuthentication(mailing);
                if (jsonObject != null) {
                    try {
                        // Reloads the stored row so that fields saved by the page step are kept.
                        Mailing updatedMailing = Mailing.findById(Mailing.class, mailing.getMailingID());

                        JSONObject mailingJsonObject = jsonObject.getJSONObject("aggregate").getJSONObject("mailing");
                        boolean automated = false;
                        // A mailing is marked automated only when the workflow array is non-empty;
                        // when the key is absent it stays false.
                        if (mailingJsonObject.has("workflow")) {
                            if (mailingJsonObject.getJSONArray("workflow").length() > 0) {
                                automated = true;
                            } else {
                                automated = false;
                            }
                        }
                        double score = mailingJsonObject.getDouble("score");
                        String publicWebViewURL = mailingJsonObject.getJSONObject("webview").getString("url");

                        updatedMailing.setAutomated(automated);
                        updatedMailing.setScore(score);
                        updatedMailing.setPublicWebViewURL(publicWebViewURL);
                        updatedMailing.save();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // if we're done downloading all the mailing stats data, fire notification
                if (mDownloadMailingsStatsCountRemaining.decrementAndGet() == 0) {
                    // Whichever task brings the count to zero ends the sync, from its pool thread.
                    mIsUpdating = false;
                    updateSavedMailings();

                    Intent intent = new Intent(MAILINGS_STATS_DOWNLOADED);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
            return null;
        }
    }

    /**
     * Full refresh of one mailing. doInBackground saves the totals and rebuilds the chart rows,
     * and it returns the mailing only when the whole document parses; otherwise it returns null
     * and onPostExecute does nothing.
     */
    private class DownloadMailingDataAsyncTask extends AsyncTask<Mailing, Void, Mailing> {
        @Override
        protected Mailing doInBackground(Mailing... mailings) {
            Mailing mailing = mailings[0];
            JSONObject jsonObject = fetchStatsJSONFromS3WithoutAuthentication(mailing);
            if (jsonObject != null) {
                try {

                    JSONObject mailingJsonObject = jsonObject.getJSONObject("aggregate").getJSONObject("mailing");
                    double score = mailingJsonObject.getDouble("score");
                    String publicWebViewURL = mailingJsonObject.getJSONObject("webview").getString("url");

                    int opensCount = mailingJsonObject.getJSONObject("opens").getInt("count");
                    double opensRate = mailingJsonObject.getJSONObject("opens").getDouble("rate");

                    int clicksCount = mailingJsonObject.getJSONObject("clicks").getInt("count");
                    double clicksRate = mailingJsonObject.getJSONObject("clicks").getDouble("rate");

                    int sharesCount = mailingJsonObject.getJSONObject("shares").getInt("count");
                    double sharesRate = mailingJsonObject.getJSONObject("shares").getDouble("rate");

                    int signUps = mailingJsonObject.getJSONObject("sign_ups").getInt("count");

                    double optOutRate = mailingJsonObject.getJSONObject("opt_outs").getDouble("rate");

                    boolean automated = false;
                    if (mailingJsonObject.has("workflow")) {
                        if (mailingJsonObject.getJSONArray("workflow").length() > 0) {
                           automated = true;
                        } else {
                           automated = false;
                        }
                    }

                    mailing.setScore(score);
                    mailing.setPublicWebViewURL(publicWebViewURL);
                    mailing.setOpensCount(opensCount);
                    mailing.setOpensRate(opensRate);
                    mailing.setClicksCount(clicksCount);
                    // Only the clicks rate is capped at 1.0; the other rates are stored as they
                    // arrive.
                    mailing.setClicksRate(Math.min(1.0, clicksRate));
                    mailing.setSharesCount(sharesCount);
                    mailing.setSharesRate(sharesRate);
                    mailing.setSignUps(signUps);
                    mailing.setOptOutRate(optOutRate);
                    mailing.setAutomated(automated);

                    mailing.save();

                    // opens devices chart
                    MailingOpensDevice.deleteAll(MailingOpensDevice.class, "Mailing_ID = ?", String.valueOf(mailing.getId()));

                    // Each key under opens.devices becomes one row holding its count, so {"phone":
                    // 3} gives a single row (phone, 3).
                    Iterator<String> opensDevicesIterator = mailingJsonObject.getJSONObject("opens").getJSONObject("devices").keys();
                    while (opensDevicesIterator.hasNext()) {
                        String deviceType = opensDevicesIterator.next();
                        int deviceCount = mailingJsonObject.getJSONObject("opens").getJSONObject("devices").getInt(deviceType);
                        MailingOpensDevice mailingOpensDevice = new MailingOpensDevice(deviceType, deviceCount, mailing.getMailingID());
                        mailingOpensDevice.save();
                    }

                    // opens clients chart
                    MailingOpensClient.deleteAll(MailingOpensClient.class, "Mailing_ID = ?", String.valueOf(mailing.getId()));

                    Iterator<String> opensClientsIterator = mailingJsonObject.getJSONObject("opens").getJSONObject("clients").keys();
                    while (opensClientsIterator.hasNext()) {
                        String clientName = opensClientsIterator.next();
                        int clientCount = mailingJsonObject.getJSONObject("opens").getJSONObject("clients").getInt(clientName);
                        MailingOpensClient mailingOpensClient = new MailingOpensClient(clientName, clientCount, mailing.getMailingID());
                        mailingOpensClient.save();
                    }

                    // clicks links
                    MailingClicksName.deleteAll(MailingClicksName.class, "Mailing_Clicks_Link_ID in (Select ID from Mailing_Clicks_Link where Mailing_ID = ?)", String.valueOf(mailing.getId()));
                    // Names are deleted first because their delete finds them through the link
                    // rows that this line removes.
                    MailingClicksLink.deleteAll(MailingClicksLink.class, "Mailing_ID = ?", String.valueOf(mailing.getId()));

                    Iterator<String> clicksLinksIterator = mailingJsonObject.getJSONObject("clicks").getJSONObject("links").keys();
                    while (clicksLinksIterator.hasNext()) {
                        String linkName = clicksLinksIterator.next();
                        int clickCount = mailingJsonObject.getJSONObject("clicks").getJSONObject("links").getInt(linkName);
                        MailingClicksLink mailingClicksLink = new MailingClicksLink(linkName, clickCount, mailing.getMailingID());
                        // save returns the new row ID; it is set on the link so the name rows
                        // below can point to it.
                        mailingClicksLink.setId(mailingClicksLink.save());

                        // A link's names are read from clicks.names.<link>.names, so every link
                        // key needs a matching entry; otherwise a JSONException stops the refresh
                        // at that point.
                        Iterator<String> clicksNamesIterator = mailingJsonObject.getJSONObject("clicks").getJSONObject("names").getJSONObject(linkName).getJSONObject("names").keys();
                        while (clicksNamesIterator.hasNext()) {
                            String clickName = clicksNamesIterator.next();
                            int clickNameCount = mailingJsonObject.getJSONObject("clicks").getJSONObject("names").getJSONObject(linkName).getJSONObject("names").getInt(clickName);
                            MailingClicksName mailingClicksName = new MailingClicksName(clickName, clickNameCount, mailingClicksLink.getId());
                            mailingClicksName.save();
                        }
                    }


                    return mailing;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        /**
         * Runs on the main thread and starts the shares request only when the stats parse
         * succeeded.
         */
        @Override
        protected void onPostExecute(final Mailing mailing) {
            if (mailing != null) {

                // also download the shares network overview
                final long accountID = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getLong("accountID", 0);
                // Old shares rows are deleted before the request, so if it fails the mailing has
                // none stored.
                MailingSharesNetwork.deleteAll(
                        MailingSharesNetwork.class, "Mailing_ID = ?", String.valueOf(mailing.getMailingID()));
                mEmmaAPIService.getSharesOverviewForMailing(accountID, mailing.getMailingID(), new Callback<List<MailingSharesNetwork>>() {
                    @Override
                    public void success(List<MailingSharesNetwork> mailingSharesNetworks, Response response) {
                        for (MailingSharesNetwork m : mailingSharesNetworks) {
                            m.setMailingID(mailing.getMailingID());
                            m.save();
                        }

                        // Sent only after the shares are saved; a failed shares request sends
                        // nothing.
                        Intent intent = new Intent(MAILING_UPDATED);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        }
    }

    /**
     * Plain GET of the stats document with no authorization header. It returns the parsed object
     * only for status 200 and returns null for any other status, a network error or JSON that does
     * not parse.
     */
    private JSONObject fetchStatsJSONFromS3WithoutAuthentication(Mailing mailing) {
        HttpClient client = new DefaultHttpClient();
        // Locale.US keeps the digits ASCII when the mailing ID is formatted into the pattern.
        HttpUriRequest request = new HttpGet(String.format(Locale.US, STATS_ENDPOINT, mailing.getMailingID()));
        try {
            HttpResponse response = client.execute(request);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String jsonString = EntityUtils.toString(response.getEntity());
                return new JSONObject(jsonString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The client is made for this one request, so its connection is released with it.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

}

package com.fenrato.metric.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.PushNotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a WebView to allow users to login into their mailings
 * It captures the access refresh tokens to grant application access to their data
 * This is an implementation of the oAuth 2.0 protocol
 */
public class LoginActivity extends ActionBarActivity {

    /**
     * URL constants
     */
    private static String AUTHORIZATION_URL;
    /**
     * These are static and assigned in onCreate from manifest meta-data, so every instance shares
     * them and they hold null until onCreate has run once.
     */
    private static String ACCESS_TOKEN_URL;
    private static String CALLBACK_URI;

    /**
     * Api Key read from the application meta-data
     */
    private static String API_KEY;

    /**
     * Secret Key read from the application meta-data
     */
    private static String SECRET_KEY;

    /**
     * OAuth request fields
     */
    private static final String RESPONSE_TYPE_PARAM = "response_type";
    /**
     * Field names of the OAuth 2.0 authorization-code flow, used both in the authorization URL
     * query and in the token request form.
     */
    private static final String CLIENT_ID_PARAM = "client_id";
    private static final String SECRET_KEY_PARAM = "client_secret";
    private static final String CALLBACK_URI_PARAM = "redirect_uri";
    private static final String GRANT_TYPE_PARAM = "grant_type";
    /**
     * The grant_type value used when exchanging an authorization code for tokens.
     */
    private static final String GRANT_TYPE = "authorization_code";
    /**
     * Sent as the response_type value, and reused below as the form field name for the code, since
     * both are spelled "code".
     */
    private static final String RESPONSE_TYPE_VALUE = "code";

    /**
     * Symbols for URI creation
     */
    private static final String QUESTION_MARK = "?";
    private static final String AMPERSAND = "&";
    private static final String EQUALS = "=";

    /**
     * Webview to allow user to login
     */
    private WebView mWebView;

    /**
     * User Id and Authorization token obtained from response
     */
    private String mAuthorizationToken;
    /**
     * Written from the JavaScript bridge, which runs on a WebView thread rather than the UI
     * thread. It stays null until the bridge has reported the username.
     */
    private volatile String mUsername;

    /**
     * Called when the activity is starting, this is where most initialization should go:
     * calling setContentView(int) to inflate the activity's UI, and using findViewById(int) to
     * programmatically interact with widgets in the UI.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     *                           then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *                           Note: Otherwise it is null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super onCreate
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_login);

        // Check if application should only have portrait orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // The portrait lock is chosen through a boolean resource, so resource qualifiers
            // decide which devices get it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Fetch application info to acquire the MetaData, this is useful to get api keys
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed for metaData to be populated on the returned
            // ApplicationInfo.
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // OAuth 2.0 credentials
        Bundle metaData = appInfo.metaData;
        // Each key read here must be declared in the manifest. A missing one yields null, and
        // string concatenation then inserts the literal text "null" into the URLs built from it.
        AUTHORIZATION_URL = metaData.getString("authorization_url");
        ACCESS_TOKEN_URL = metaData.getString("access_token_url");
        API_KEY = metaData.getString("api_key");
        SECRET_KEY = metaData.getString("secret_key");
        CALLBACK_URI = metaData.getString("callback_uri");

        // Fetch reference to WebView responsible of granting access to the application from the user
        mWebView = (WebView) findViewById(R.id.login_web_view);
        // JavaScript enabled, to able to obtain input values of diplayed web pages
        mWebView.getSettings().setJavaScriptEnabled(true);

        /**
         * Expose a JavaScript interface to be called from the WebView
         */
        class MyJavaScriptInterface {

            /**
             * @param aContent store the html content inside a parameter
             */
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void processContent(String aContent) {
                // Store user id
                mUsername = aContent;
                // Preferences for user
                SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
                // This is the same "user_info" file that the token task and redirectToHome use.
                // commit writes it synchronously before returning.
                SharedPreferences.Editor editor = preferences.edit();
                // Store user id
                editor.putString("username", aContent);
                // Commit change
                editor.commit();
            }
        }
        // Add JavascriptInterface
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "INTERFACE");

        // Attach a WebViewClient to inspect the captured URL after redirect to obtain oauth token and the associated username
        mWebView.setWebViewClient(new WebViewClient() {
            /**
             * Called when a new URL is being loaded, this happens when the user redirects to another domain and we need to
             * redirect back to our application.
             *
             * @param view view which started the request
             * @param authorizationUrl url being loaded, the callback url carries the authorization code
             * @return always true, the loading is handled here
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String authorizationUrl) {
                // Verify to restrict the navigation
                if (authorizationUrl.startsWith(CALLBACK_URI)) {
                    // Parse url to get authorization token that will be used to authenticate the user
                    Uri uri = Uri.parse(authorizationUrl);
                    // "code" is the query parameter that carries the authorization code on the
                    // redirect. When it is absent, no token request is made, and because true is
                    // returned the WebView stays on its current page. The username script and the
                    // token request both run asynchronously, so mUsername may still be null when
                    // redirectToHome reads it.
                    mAuthorizationToken = uri.getQueryParameter("code");
                    // Verify if user has been authorized
                    if (mAuthorizationToken != null) {
                        // Capture the username input of the current page through the JavaScript interface
                        mWebView.loadUrl("javascript:window.INTERFACE.processContent(document.getElementById('username').value);");
                        // Trigger AsyncTask to get Access Token using the previously received Authorization Token from the current url
                        new PostRequestAsyncTask().execute(ACCESS_TOKEN_URL);
                    }
                } else if (isAuthorizationHost(Uri.parse(authorizationUrl))) {
                    // Redirect to the authorizationUrl
                    Log.i("Authorize", "Redirecting to: " + authorizationUrl);
                    // Returning true cancels the WebView's own navigation, so pages on the
                    // authorization host must be loaded explicitly here to keep the login inside
                    // the WebView.
                    mWebView.loadUrl(authorizationUrl);
                } else {
                    // Pages outside the authorization server are opened in the browser
                    try {
                        // Any other host is handed to another app through an ACTION_VIEW intent,
                        // and the WebView itself does not navigate.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl)));
                    } catch (ActivityNotFoundException e) {
                        // When no app can handle the link it is only logged, and the WebView
                        // remains on its current page.
                        Log.e("Authorize", "No application to open: " + authorizationUrl);
                    }
                }
                // Return true by default
                return true;
            }
        });

        // Get the Authorization url
        String authUrl = getAuthorizationUrl();
        // Loading Auth Url
        Log.v("Authorize", "Loading Auth Url: " + authUrl);
        // Load the authorizationUrl into the webView
        mWebView.loadUrl(authUrl);
    }

    /**
     * @param uri uri to check
     * @return true if the uri points to the host of the authorization url
     */
    private boolean isAuthorizationHost(Uri uri) {
        // Hostnames are compared case-insensitively. A null AUTHORIZATION_URL, or a URI without a
        // host such as a relative path, never matches.
        String authorizationHost = AUTHORIZATION_URL != null ? Uri.parse(AUTHORIZATION_URL).getHost() : null;
        String host = uri.getHost();
        return authorizationHost != null && host != null && authorizationHost.equalsIgnoreCase(host);
    }

    /**
     * @return the Authorization url
     */
    private String getAuthorizationUrl() {
        // Values are appended without URL encoding. With AUTHORIZATION_URL "X", API_KEY "K" and
        // CALLBACK_URI "C" the result is "X?response_type=code&client_id=K&redirect_uri=C".
        return AUTHORIZATION_URL + QUESTION_MARK
                + RESPONSE_TYPE_PARAM + EQUALS + RESPONSE_TYPE_VALUE
                + AMPERSAND
                + CLIENT_ID_PARAM + EQUALS + API_KEY
                + AMPERSAND
                + CALLBACK_URI_PARAM + EQUALS + CALLBACK_URI;
    }

    /**
     * Asynchronous task to obtain Access Token and Account Id
     */
    private class PostRequestAsyncTask extends AsyncTask<String, Void, Boolean> {


        /**
         * Runs off the UI thread and uses only the first URL; an empty array returns false. It
         * returns true only after tokens are stored and redirectToHome has been called.
         */
        @Override
        protected Boolean doInBackground(String... urls) {
            // Verify if urls has at least 1 url
            if (urls.length > 0) {
                // Fetch first url from the urls containing all the urls to be loaded
                String url = urls[0];
                // Creates a new HttpClient for allow to perform Http requests (Http methods like POST or GET) and return corresponding Http responses
                HttpClient httpClient = new DefaultHttpClient();
                // Instanciate a new HttpPost() by building it with a URI passed to the corresponding constructor
                HttpPost httpPost = new HttpPost(url);

                // The form body and the JSON Accept header are attached only when the URL equals
                // ACCESS_TOKEN_URL. Any other URL is posted with an empty body.
                try {
                    // Verify if url matches the accessTokenUrl
                    if (url.equals(ACCESS_TOKEN_URL)) {
                        // Request a response in json format
                        httpPost.addHeader("Accept", "application/json");
                        // Prepare the POST data to be included in the request
                        List<NameValuePair> nameValuePairs = new ArrayList<>(5);
                        // The five form fields are grant_type, code, client_id, redirect_uri and
                        // client_secret, and the list capacity of 5 matches them.
                        nameValuePairs.add(new BasicNameValuePair(GRANT_TYPE_PARAM, GRANT_TYPE));
                        // RESPONSE_TYPE_VALUE serves here as the field name "code", carrying the
                        // code captured from the redirect.
                        nameValuePairs.add(new BasicNameValuePair(RESPONSE_TYPE_VALUE, mAuthorizationToken));
                        nameValuePairs.add(new BasicNameValuePair(CLIENT_ID_PARAM, API_KEY));
                        // OAuth 2.0 requires redirect_uri to match the value sent in the
                        // authorization URL, which is why the same CALLBACK_URI is used.
                        nameValuePairs.add(new BasicNameValuePair(CALLBACK_URI_PARAM, CALLBACK_URI));
                        nameValuePairs.add(new BasicNameValuePair(SECRET_KEY_PARAM, SECRET_KEY));
                        // Make POST data to a HTTP POST request
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    }
                    // Executes the POST request
                    HttpResponse response = httpClient.execute(httpPost);
                    // Verify if response is not null and corresponds to a success response
                    if (response != null && response.getStatusLine().getStatusCode() == 200) {
                        // Obtain the String content from response
                        String result = EntityUtils.toString(response.getEntity());
                        // Initialize JSONObject to parse response
                        JSONObject resultJson = new JSONObject(result);
                        // Token expiration in seconds, access and refresh tokens
                        int expiresIn = resultJson.has("expires_in") ? resultJson.getInt("expires_in") : 0;
                        // Missing fields fall back to 0 or null instead of throwing. Only
                        // expires_in and access_token decide success below.
                        String accessToken = resultJson.has("access_token") ? resultJson.getString("access_token") : null;
                        // A missing refresh_token is stored as null. Only the first entry of
                        // account_ids is kept, and an empty array throws JSONException, which
                        // makes the login fail.
                        String refreshToken = resultJson.has("refresh_token") ? resultJson.getString("refresh_token") : null;
                        // Get the account ID associated with user access for this OAuth provider
                        long accountID = resultJson.has("account_ids") ? resultJson.getJSONArray("account_ids").getLong(0) : 0;
                        // Allow access only if the result of the parsing generated an access token
                        Log.e("Token", "Access token received: " + (accessToken != null));
                        // Both a positive lifetime and an access token are required. A response
                        // with a token but no expires_in counts as a failure.
                        if (expiresIn > 0 && accessToken != null) {
                            // The stored expiry is absolute epoch milliseconds: the current time
                            // plus expiresIn seconds, so 3600 becomes now + 3,600,000 ms.
                            Log.i("Authorize", "Access token received. It will expires in " + expiresIn + " secs");
                            // Get a calendar instance
                            Calendar calendar = Calendar.getInstance();
                            // Add the number of seconds of the access token
                            calendar.add(Calendar.SECOND, expiresIn);
                            // Get number of miliseconds where token expires
                            long expireDate = calendar.getTimeInMillis();
                            // Preferences for user
                            SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
                            // redirectToHome reads accountID from this file straight after this
                            // point, so the synchronous commit has to happen before that call.
                            SharedPreferences.Editor editor = preferences.edit();
                            // Set expiration date
                            editor.putLong("accessTokenExpires", expireDate);
                            // Access token to allow access to the user's data through the APIs
                            editor.putString("accessToken", accessToken);
                            // Refresh access token is used to request a new access token
                            editor.putString("refreshAccessToken", refreshToken);
                            // Account Id is a unique identifier to the application account's user
                            editor.putLong("accountID", accountID);
                            // Commit changes
                            editor.commit();
                            // Call to main activity with/without loading
                            redirectToHome(true);
                            // Return true to indicate operation is sucessful
                            return true;
                        }
                    }
                } catch (IOException e) {
                    // Failures are only logged. The task then returns false and the user remains
                    // on the WebView.
                    Log.e("Authorize", "Error Http response " + e.getLocalizedMessage());
                } catch (ParseException e) {
                    // This is the Apache HTTP ParseException, which EntityUtils can throw, not the
                    // java.text one.
                    Log.e("Authorize", "Error Parsing Http response " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.e("Authorize", "Error Parsing Http response " + e.getLocalizedMessage());
                }
            }
            // Return false by default to indicate operation is unsucessful
            return false;
        }

    }

    /**
     * Redirects to {@link HomeActivity} screen
     *
     * @param showLoadingRingView should the loading ring be visible
     */
    private void redirectToHome(boolean showLoadingRingView) {
        // Preferences
        SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);

        // Retrieve accountID
        long accountID = preferences.getLong("accountID", 0);

        // Register user id for Flurry user metrics
        FlurryAgent.setUserId(mUsername + " - " + accountID);

        // Verify if user has updated preferences setting
        if (preferences.getBoolean("notificationAlerts", false)) {
            // Subscribe to push notifications if user has not opted out
            PushNotificationManager.subscribeToPushNotifications(accountID);
        }

        // Trigger request to retrieve mailings
        MailingsManager.getInstance(this).downloadMailingsData();

        // Open main activity
        Intent intent = new Intent(this, HomeActivity.class);

        // Set loading ring visibility
        intent.putExtra("showLoadingRingView", showLoadingRingView);
        // Clears back stack for this new flow
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Start activity
        startActivity(intent);

        // Close this activity
        finish();
    }

}

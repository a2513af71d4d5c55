/*
 * Robolectric tests of the path from the launcher activity, through the OAuth sign-in page in the
 * login WebView, to the home screen and its navigation drawer, run against a local AccountServer
 * on localhost:8642. Before each test a server is started with one completed mailing; after it,
 * the server is stopped. The helpers launch the manifest's launcher, build whichever activity the
 * previous one started, drive the WebView client's URL handling by hand, and wait for queued
 * AsyncTasks so the token exchange has finished before the "user_info" preferences are checked.
 * The cases are a new sign-in, a stored token going straight home, a code the server never issued,
 * and which URLs stay inside the WebView.
 */
package com.fenrato.metric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrato.metric.activities.HomeActivity;
import com.fenrato.metric.activities.LoginActivity;
import com.fenrato.metric.activities.PostSplashActivity;
import com.fenrato.metric.fragments.ArchivedMailingsScoreboardFragment;
import com.fenrato.metric.fragments.UnarchivedMailingsScoreboardFragment;
import com.fenrato.metric.stubs.AccountServer;
import com.fenrato.metric.util.MailingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchLoginHomeTest {

    /**
     * Redirect URI the app must send as redirect_uri; the server sends the browser back here with
     * either a code or an error, and the tests hand such URLs to the login WebView client.
     */
    private static final String CALLBACK = "http://localhost:8642/oauth/callback";

    private AccountServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The app keeps accessToken, accountID, username and the onboarding flag in this preferences
     * file, so the tests read and seed it directly.
     */
    private final SharedPreferences mUserInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);

    @Before
    public void startServer() {
        // The server serves one completed mailing, 1001, so the sync after sign-in has something
        // to download and announce.
        mServer = TestSupport.startServer(TestSupport.account(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, "")));
        // The in-app onboarding overlay is another test's job.
        mUserInfo.edit().putBoolean("user_has_viewed_in_app_on_boarding", true).commit();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Starts the manifest's launcher activity as the home screen would. */
    private Activity launch() {
        // Reading the launch intent from the package manager ties the test to the manifest: the
        // assertion fails if another activity becomes the launcher.
        Intent launcher = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        assertEquals(PostSplashActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch does.
        return Robolectric.buildActivity(PostSplashActivity.class, launcher).setup().get();
    }

    /** Starts the activity the given one started last, checking it is of the expected class. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Robolectric records started activities instead of running them; getNextStartedActivity
        // removes the oldest recorded intent, and returns null when none is left, which would fail
        // on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        // Idling the main looper runs work posted during setup, such as fragment transactions,
        // before the caller looks at views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until the AsyncTasks queued so far (the token request) have run, then runs the main looper. */
    private static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch is only
        // counted down after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 15 s timeout turns a stuck task into a failed test instead of a hang.
        assertTrue(done.await(15, TimeUnit.SECONDS));
        // Results that tasks post back to the main thread, such as onPostExecute, only run when
        // the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the login screen from the launcher's "Log in" button. */
    private LoginActivity openLogin() {
        Activity postSplash = launch();
        // These checks pin the signed-out state of the launcher: a visible "Log in" button, the
        // learn-more button gone and a non-empty pitch text.
        Button logIn = (Button) postSplash.findViewById(R.id.post_splash_log_in_button);
        assertEquals("Log in", logIn.getText().toString());
        assertEquals(View.VISIBLE, logIn.getVisibility());
        assertEquals(View.GONE, postSplash.findViewById(R.id.post_splash_or_learn_more_button).getVisibility());
        assertFalse(((TextView) postSplash.findViewById(R.id.post_splash_get_your_email_results_text_view)).getText().toString().isEmpty());
        logIn.performClick();
        return follow(postSplash, LoginActivity.class);
    }

    private static ShadowWebView webView(Activity login) {
        return shadowOf((WebView) login.findViewById(R.id.login_web_view));
    }

    private static HttpURLConnection request(String url, String postBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so the test can read the 302 and its Location header itself.
        connection.setInstanceFollowRedirects(false);
        if (postBody != null) {
            // With a body the request becomes a POST once the output stream is opened; without one
            // it stays a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /** Lets the WebView follow a link or redirect as it would on a device. */
    private static void navigate(Activity login, String url) {
        WebView view = (WebView) login.findViewById(R.id.login_web_view);
        // The client returning true means the app handles the URL itself; every URL given here
        // must be handled that way, and the app then either loads it into the WebView or passes it
        // elsewhere.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    }

    @Test
    public void logInFromTheLauncherStoresTheTokenAndOpensHomeWithItsDrawer() throws Exception {
        // Recording starts before sign-in so a MAILINGS_DOWNLOADED broadcast sent early in the
        // sync is not lost.
        List<String> broadcasts = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILINGS_DOWNLOADED);
        LoginActivity login = openLogin();

        // The WebView gets the server's authorize page for this app; the host signs in on it as the browser would.
        String authorizeUrl = webView(login).getLastLoadedUrl();
        Uri authorize = Uri.parse(authorizeUrl);
        // The authorize URL must name this app's client id and the callback above, or the server
        // would redirect elsewhere.
        assertEquals("metric-android", authorize.getQueryParameter("client_id"));
        assertEquals(CALLBACK, authorize.getQueryParameter("redirect_uri"));
        HttpURLConnection page = request(authorizeUrl, null);
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("id=\"username\""));
        // Posting the authorize query plus username=ann does what the page's form would; the
        // server answers with a 302 to the callback carrying a freshly issued code.
        HttpURLConnection signIn = request("http://localhost:8642/oauth/authorize", authorize.getQuery() + "&username=ann");
        assertEquals(302, signIn.getResponseCode());
        String redirect = signIn.getHeaderField("Location");
        assertTrue(redirect.startsWith(CALLBACK + "?code="));

        // Passing the callback to the client is what makes the app ask the page for the username.
        navigate(login, redirect);
        // The app asks the page for its username field; the page answers through the INTERFACE bridge.
        assertTrue(webView(login).getLastLoadedUrl().contains("getElementById('username')"));
        Object bridge = webView(login).getJavascriptInterface("INTERFACE");
        // The bridge object's class may not be public, so setAccessible is needed before the
        // reflective call; invoking processContent with "ann" gives the app the page's answer.
        Method processContent = bridge.getClass().getMethod("processContent", String.class);
        processContent.setAccessible(true);
        processContent.invoke(bridge, "ann");
        // The token request runs as an AsyncTask and must finish before the stored values are
        // checked.
        awaitAsyncTasks();

        // A successful exchange stores a token, the account id the server returns and the username
        // from the page, and finishes the login screen.
        assertTrue(mUserInfo.getString("accessToken", null) != null);
        assertEquals(TestSupport.ACCOUNT_ID, mUserInfo.getLong("accountID", 0));
        assertEquals("ann", mUserInfo.getString("username", null));
        assertTrue(login.isFinishing());
        // Home is only opened once the post-sign-in sync has broadcast, so its scoreboard has
        // data.
        TestSupport.waitFor("the sync", () -> !broadcasts.isEmpty());

        HomeActivity home = follow(login, HomeActivity.class);
        // The drawer fragment's root view is the list itself; its three rows must read Mailings,
        // Archive and Settings in that order.
        ListView drawer = (ListView) home.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(3, drawer.getAdapter().getCount());
        String[] places = {"Mailings", "Archive", "Settings"};
        for (int i = 0; i < places.length; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(places[i], ((TextView) row.findViewById(R.id.sidebar_item_titleTextView)).getText().toString());
        }
        // Home opens on the scoreboard of mailings not yet archived.
        assertTrue(home.getFragmentManager().findFragmentById(R.id.container) instanceof UnarchivedMailingsScoreboardFragment);
    }

    @Test
    public void aStoredTokenGoesStraightHomeWhereTheDrawerSwitchesTheContent() {
        // With sign-in data already stored, the launcher finishes itself at once and starts home
        // without the login screen.
        TestSupport.signIn(mContext, mServer);
        Activity postSplash = launch();
        assertTrue(postSplash.isFinishing());

        HomeActivity home = follow(postSplash, HomeActivity.class);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.container) instanceof UnarchivedMailingsScoreboardFragment);
        ListView drawer = (ListView) home.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Clicking row 1 (Archive) must replace the container's fragment; idling runs that
        // transaction before the check.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.container) instanceof ArchivedMailingsScoreboardFragment);
    }

    @Test
    public void aCodeTheServerDidNotIssueGetsNoTokenAndStaysOnLogin() throws Exception {
        LoginActivity login = openLogin();

        // The server never issued "forged", so the token request fails after it has run.
        navigate(login, CALLBACK + "?code=forged");
        awaitAsyncTasks();

        // A failed exchange stores no token, leaves the login screen open and starts nothing after
        // it.
        assertNull(mUserInfo.getString("accessToken", null));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void onlyTheSignInServersPagesStayInTheWebView() throws Exception {
        LoginActivity login = openLogin();

        // Pages on the sign-in server are loaded inside the WebView, so this URL becomes the last
        // loaded one.
        navigate(login, "http://localhost:8642/oauth/authorize?step=2");
        assertEquals("http://localhost:8642/oauth/authorize?step=2", webView(login).getLastLoadedUrl());

        navigate(login, "http://help.example/faq");
        // Any other host goes to an ACTION_VIEW intent for the browser, with the same URL as its
        // data.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://help.example/faq", browser.getDataString());

        // A redirect without a code asks for no token.
        navigate(login, CALLBACK + "?error=access_denied");
        // After the queued tasks run, the WebView still shows the step=2 page and no activity was
        // started, so the error redirect was swallowed without a token request or navigation.
        awaitAsyncTasks();
        assertEquals("http://localhost:8642/oauth/authorize?step=2", webView(login).getLastLoadedUrl());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}

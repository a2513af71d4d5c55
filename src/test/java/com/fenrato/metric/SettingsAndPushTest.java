/*
 * Checks the settings screen reached through Home's drawer and the handling of opened push
 * notifications. Every test starts with a signed-in user whose account holds one mailing, Spring
 * sale (1001). The click helper clicks a view, drains the main looper and returns the next intent
 * the screen started, so tests assert on intents. The screens those intents name are then built
 * separately from the same intent. Push tests send the broadcast Parse sends when its notification
 * is opened, and read started activities from the application rather than from an activity.
 */
package com.fenrato.metric;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrato.metric.activities.HomeActivity;
import com.fenrato.metric.activities.LoginActivity;
import com.fenrato.metric.activities.MailingBaseActivity;
import com.fenrato.metric.activities.PostSplashActivity;
import com.fenrato.metric.activities.SettingsCopyrightActivity;
import com.fenrato.metric.activities.SettingsSoftwareLicenseTextActivity;
import com.fenrato.metric.activities.SettingsSoftwareLicensesActivity;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPushTest {

    private AccountServer mServer;
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app stores the user in; tests read the stored switches and the
     * sign-in from it.
     */
    private final SharedPreferences mUserInfo = mApp.getSharedPreferences("user_info", Context.MODE_PRIVATE);

    @Before
    public void signIn() {
        // Each test gets a fresh server, and signIn binds the token to it.
        mServer = TestSupport.startServer(TestSupport.account(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, "")));
        TestSupport.signIn(mApp, mServer);
        mUserInfo.edit().putBoolean("user_has_viewed_in_app_on_boarding", true).commit();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Home with the drawer's third place (settings) picked. */
    private HomeActivity openSettings() {
        // No download is started here, so Home opens without the loading ring.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(mApp, HomeActivity.class).putExtra("showLoadingRingView", false)).setup().get();
        // Pending startup work runs first, so the drawer exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = (ListView) home.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static Intent click(Activity activity, int id) {
        // Idling runs work the click posted. The result is null when nothing was started, and each
        // call consumes the intent it returns.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsShowsTheUserAndStoresItsSwitches() {
        // Stored before Home opens, so the switch must start checked from the stored value.
        mUserInfo.edit().putBoolean("transparencyTheme", true).commit();
        HomeActivity home = openSettings();

        assertEquals("ann", ((TextView) home.findViewById(R.id.settings_item_username_text_view)).getText().toString());
        // The username is shown, but its row cannot be clicked.
        assertFalse(home.findViewById(R.id.settings_item_username_button).isEnabled());
        assertTrue(((SwitchCompat) home.findViewById(R.id.settings_item_transparency_theme_toggle_switch)).isChecked());

        // The row flips the switch; the switch stores the flag and (un)subscribes accountID-42 through Parse.
        SwitchCompat alerts = (SwitchCompat) home.findViewById(R.id.settings_item_notification_alerts_toggle_switch);
        // Clicking the row, not the switch, must flip the switch.
        click(home, R.id.settings_item_notification_alerts_button);
        assertTrue(alerts.isChecked());
        // The default false lets this pass only if true was stored; the opposite default below
        // works the same way for false.
        assertTrue(mUserInfo.getBoolean("notificationAlerts", false));
        // Setting the switch directly must also store the flag, so the storing follows the switch,
        // not the row.
        alerts.setChecked(false);
        assertFalse(mUserInfo.getBoolean("notificationAlerts", true));

        click(home, R.id.settings_item_transparency_theme_button);
        // The row flips the stored true to false.
        assertFalse(mUserInfo.getBoolean("transparencyTheme", true));
        // Changing the theme does not finish Home.
        assertFalse(home.isFinishing());
    }

    @Test
    public void supportAndFeedbackLinksStartTheManifestsIntents() {
        HomeActivity home = openSettings();

        Intent faqs = click(home, R.id.settings_item_community_faqs_button);
        // Help links open as VIEW intents on the local server's help pages.
        assertEquals(Intent.ACTION_VIEW, faqs.getAction());
        assertEquals("http://localhost:8642/help/faqs", faqs.getDataString());
        assertEquals("http://localhost:8642/help/resources", click(home, R.id.settings_item_resource_center_button).getDataString());
        assertEquals("http://localhost:8642/help/privacy", click(home, R.id.settings_item_privacy_policy_button).getDataString());

        Intent chooser = click(home, R.id.settings_item_email_customer_support_button);
        // Email goes through a chooser wrapping a SENDTO mailto intent, which offers only apps
        // that handle mail.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getScheme());
        assertEquals("support@example.com", email.getData().getSchemeSpecificPart());

        Intent rate = click(home, R.id.settings_item_rate_the_app_button);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating link targets the store page for the app's own package.
        assertEquals("market://details?id=com.fenrato.metric", rate.getDataString());
    }

    @Test
    public void copyrightAndLicencesOpenTheirScreensAndUpReturns() {
        HomeActivity home = openSettings();

        Intent copyrightIntent = click(home, R.id.settings_item_copyright_button);
        assertEquals(SettingsCopyrightActivity.class.getName(), copyrightIntent.getComponent().getClassName());
        Activity copyright = Robolectric.buildActivity(SettingsCopyrightActivity.class, copyrightIntent).setup().get();
        String text = ((TextView) copyright.findViewById(R.id.settings_copyright_text_view)).getText().toString();
        // The year comes from the clock, so the text has to be built at runtime. The message
        // prints the text when the check fails.
        assertTrue(text, text.startsWith("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + " Example Software Co."));
        // android.R.id.home is the Up arrow, and it must finish the screen.
        copyright.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(copyright.isFinishing());

        Intent licencesIntent = click(home, R.id.settings_item_software_licenses_button);
        Activity licences = Robolectric.buildActivity(SettingsSoftwareLicensesActivity.class, licencesIntent).setup().get();
        ListView list = (ListView) licences.findViewById(R.id.settings_software_licenses_list_view);
        String[] names = licences.getResources().getStringArray(R.array.software_license_names);
        String[] texts = licences.getResources().getStringArray(R.array.software_license_texts);
        // The list has one row per licence name.
        assertEquals(names.length, list.getAdapter().getCount());
        // Row 1 is used, so a mix-up with the first entry would show.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(names[1], ((TextView) row.findViewById(R.id.settings_software_licenses_name_text_view)).getText().toString());

        // A tap opens the text that belongs to the tapped name.
        list.performItemClick(row, 1, 1);
        Intent textIntent = shadowOf(licences).getNextStartedActivity();
        assertEquals(SettingsSoftwareLicenseTextActivity.class.getName(), textIntent.getComponent().getClassName());
        assertEquals(names[1], textIntent.getStringExtra("name"));
        Activity licence = Robolectric.buildActivity(SettingsSoftwareLicenseTextActivity.class, textIntent).setup().get();
        // The text shown must be the entry at the same index in the texts array as the tapped
        // name.
        assertEquals(texts[1], ((TextView) licence.findViewById(R.id.settings_software_license_text_view)).getText().toString());
        licence.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(licence.isFinishing());
        // Each screen finishes on Up by itself.
        licences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(licences.isFinishing());
    }

    @Test
    public void logOutForgetsTheTokenSoTheNextStartShowsThePostSplashScreen() {
        HomeActivity home = openSettings();

        Intent login = click(home, R.id.settings_item_log_out_button);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(mUserInfo.contains("accessToken"));
        // Log out removes only the token; the account ID stays stored.
        assertEquals(TestSupport.ACCOUNT_ID, mUserInfo.getLong("accountID", 0));

        // Built without an intent, as at app start.
        Activity start = Robolectric.buildActivity(PostSplashActivity.class).setup().get();
        // With no token, it starts nothing, stays open and offers the log-in button.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
        assertEquals(View.VISIBLE, start.findViewById(R.id.post_splash_log_in_button).getVisibility());
    }

    /** Sends what Parse sends when its notification is opened, and returns what the app then started. */
    private Intent openPush(String data, boolean waitForStart) {
        // setPackage limits delivery to the app's own receivers; the payload travels as Parse's
        // data extra.
        mApp.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(mApp.getPackageName())
                .putExtra("com.parse.Data", data));
        if (waitForStart) {
            TestSupport.waitFor("the mailing screen", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        } else {
            // When no screen is expected there is nothing to wait for. One second of wall time,
            // with the looper idling, lets a download run that might start a screen.
            long end = System.currentTimeMillis() + 1000;
            TestSupport.waitFor("a possible download", () -> System.currentTimeMillis() > end);
        }
        // Read from the application, because the screen is started from outside any activity; the
        // result is null when nothing started.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void openingAPushFetchesAnUnstoredMailingAndOpensIt() {
        // Nothing is stored yet, so the mailing has to come from the server.
        assertNull(Mailing.findById(Mailing.class, 1001L));

        Intent opened = openPush("{\"alert\":\"Spring sale is out\",\"m\":1001}", true);
        assertEquals(MailingBaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1001L, opened.getLongExtra("mailingID", 0));
        // The screen is started from a receiver, not an activity, and Android requires the
        // new-task flag for that.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Spring sale", Mailing.findById(Mailing.class, 1001L).getSubject());

        // Once stored, it opens without the server.
        mServer.stop();
        // With the server stopped, only the stored copy can supply the mailing.
        opened = openPush("{\"alert\":\"Spring sale again\",\"m\":1001}", true);
        assertEquals(1001L, opened.getLongExtra("mailingID", 0));
    }

    @Test
    public void aPushWithoutAMailingOrForAnUnknownOneOpensNothing() {
        // Without an "m" there is nothing to open.
        assertNull(openPush("{\"alert\":\"Hello\"}", false));
        // An "m" without an alert also opens nothing, though 1001 exists on the server.
        assertNull(openPush("{\"m\":1001}", false));
        // The server has no mailing 9999 and answers 404, so nothing opens and nothing is stored.
        assertNull(openPush("{\"alert\":\"Gone\",\"m\":9999}", false));
        assertNull(Mailing.findById(Mailing.class, 9999L));
    }
}

/*
 * Drives the mailing detail screens for opens, clicks, click names and shares under Robolectric
 * against a local account server, and checks what their tabs, lists, summaries and share menus
 * show. Each test first calls syncAccount, which starts the server, signs in, downloads the stats
 * and updates mailing 1001, waiting for the broadcast of each step. Only after that do open or
 * start launch an activity. Each started controller is kept in mStarted so the @After method can
 * destroy it before the server stops. The helpers find views by id name, turn list rows into
 * strings joined by "|", and turn pages by tab clicks, synthetic swipes or a direct refresh call.
 */
package com.fenrato.metric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrato.metric.activities.mailing_details.MailingClicksActivity;
import com.fenrato.metric.activities.mailing_details.MailingClicksNamesActivity;
import com.fenrato.metric.activities.mailing_details.MailingOpensActivity;
import com.fenrato.metric.activities.mailing_details.MailingSharesActivity;
import com.fenrato.metric.stubs.AccountServer;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.ScreenshotHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 400dp by 1000dp screen gives the pager a width to swipe across, and it is tall enough for
 * the short lists here to lay out their rows as children, which rows() reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class MailingDetailsTabsTest {

    /**
     * Id names separated by spaces, in the order rows() joins their texts; the opens list and both
     * shares lists use this layout.
     */
    private static final String ROW = "mailing_details_description_text_view mailing_details_value_text_view";
    private static final String LINK_ROW = "mailing_details_clicks_link_link_text_view mailing_details_clicks_link_percent_text_view";
    /**
     * A names row has three cells, and the label's own text begins with a space, so a row reads as
     * "<name>|5| clicks".
     */
    private static final String NAME_ROW = "mailing_details_clicks_name_name_text_view mailing_details_clicks_name_clicks_text_view mailing_details_clicks_name_clicks_label_text_view";

    /**
     * The refresh tests stop this server and replace it with one that serves new data, so the
     * teardown stops whichever server is current.
     */
    private AccountServer mServer;
    /**
     * Path of the image that syncAccount saves; open and the Arabic digits test pass it to each
     * activity as its blue box extra.
     */
    private String mBlueBoxPath;
    private final Context mContext = RuntimeEnvironment.getApplication();

    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    @After
    public void closeAndStopServer() {
        // A device ends the activities with the process; here their receivers would outlive the test.
        for (ActivityController<?> controller : mStarted) {
            // Takes each activity back down the lifecycle that setup() took it up. mServer is null
            // if a test never called syncAccount, so every test has to call it first.
            controller.pause().stop().destroy();
        }
        mServer.stop();
    }

    /** Serves the mailings, syncs and updates mailing 1001 as the app does, and saves a blue box image. */
    private void syncAccount(String... mailings) throws IOException {
        // The account holds only the mailing JSON that the caller gives, and every later step is
        // tied to mailing 1001.
        mServer = TestSupport.startServer(TestSupport.account(mailings));
        TestSupport.signIn(mContext, mServer);
        // The recorder is registered before the download starts, so a broadcast sent at once is
        // not missed; the mailing update is requested only after the stats have arrived.
        List<String> downloaded = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILINGS_STATS_DOWNLOADED);
        MailingsManager.getInstance(mContext).downloadMailingsData();
        TestSupport.waitFor("the stats download", () -> !downloaded.isEmpty());
        List<String> updated = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILING_UPDATED);
        MailingsManager.getInstance(mContext).updateMailingWithID(1001);
        TestSupport.waitFor("mailing_updated", () -> !updated.isEmpty());
        // A blank 30x20 bitmap is enough, because the share test checks only where the saved image
        // sits in the mailed picture.
        mBlueBoxPath = ScreenshotHelper.saveBlueBoxImage(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)).toString();
    }

    /** Starts a detail activity with the extras MailingBaseActivity gives it. */
    private <T extends Activity> T open(Class<T> activityClass) {
        Intent intent = new Intent(mContext, activityClass)
                .putExtra("mailingID", 1001L).putExtra("blueBoxImagePath", mBlueBoxPath);
        return start(intent, activityClass);
    }

    private <T extends Activity> T start(Intent intent, Class<T> activityClass) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // controller is kept so closeAndStopServer can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mStarted.add(controller);
        T activity = controller.get();
        // Runs the work the activity posted while starting, such as filling the pager pages and
        // the lists, before any test reads a view.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String mailingWith(String extra) {
        return TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, extra);
    }

    private static View byName(View root, String idName) {
        // Looks the id up by name at run time. An unknown name yields id 0, which matches no view
        // here, so text() then fails with a NullPointerException instead of returning an empty
        // string.
        return root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
    }

    private static String text(View root, String idName) {
        return ((TextView) byName(root, idName)).getText().toString();
    }

    /** The summary line above a click list: count, "total clicks across", count, "links". */
    private static String summary(View root, String prefix) {
        // The four texts are joined with nothing between them, so the spaces come from the views.
        // For links with 10 and 30 clicks this gives "40 total clicks across 2 links".
        return text(root, prefix + "click_count_text_view") + text(root, prefix + "total_clicks_across_text_view")
                + text(root, prefix + "link_count_text_view") + text(root, prefix + "links_text_view");
    }

    /** The rows the list shows, each as its texts joined by "|". */
    private static List<String> rows(ListView listView, String textIds) {
        List<String> rows = new ArrayList<>();
        // Reads the rows the list has laid out as child views, not the adapter, so a row that is
        // never laid out is missing from the result.
        for (int i = 0; i < listView.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            for (String id : textIds.split(" ")) {
                // Each row view is searched for every id in textIds, so all the ids must exist in
                // the row's layout.
                texts.add(text(listView.getChildAt(i), id));
            }
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static ViewPager pager(Activity activity) {
        // The pager holds one page per tab; getCurrentItem tells which page a click or swipe has
        // turned to.
        return (ViewPager) activity.findViewById(R.id.mailing_details_view_pager);
    }

    private static ViewGroup tabs(Activity activity) {
        // The tab views sit inside the layout's first child, in tab order; the tests cast them to
        // TextView and read their selected state.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mailing_details_sliding_tab_layout)).getChildAt(0);
    }

    /** The view of the fragment that the pager shows at the position. */
    private static View page(Activity activity, int position) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>".
        // The pager must already have created that fragment, or findFragmentByTag returns null and
        // getView throws.
        return ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mailing_details_view_pager + ":" + position).getView();
    }

    /** Drags the pager from right to left, as a finger swiping to the next tab. */
    private static void swipeLeft(ViewPager pager) {
        long start = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Starts 10 pixels inside the right edge, halfway down the pager.
        float x = pager.getWidth() - 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 10 ms apart, each a further 8% of the width to the left, so the finger
            // covers 80% of the pager in 100 ms, far enough and fast enough to turn one page.
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x - step * pager.getWidth() * 0.08f, y, 0));
        }
        // Lifts the finger at the point of the last move, 110 ms after the press.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        // Lets the pager's settling scroll and page change run before the caller reads the current
        // item.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends a pull as the layout does when its spinner has moved in (a view animation the host never draws). */
    private static void pullToRefresh(SwipeRefreshLayout swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    @Test
    public void opensTabsShowDeviceAndClientSharesAndATappedTabTurnsThePage() throws IOException {
        // Three device opens and four client opens, in two tabs.
        syncAccount(mailingWith(",\"opens\":{\"devices\":{\"Desktop\":1,\"Mobile\":2},"
                + "\"clients\":{\"Gmail\":2,\"AppleMail\":1,\"Thunderbird\":1}}"));
        MailingOpensActivity activity = open(MailingOpensActivity.class);

        ViewGroup tabs = tabs(activity);
        assertEquals(2, tabs.getChildCount());
        assertEquals(activity.getString(R.string.mailing_details_opens_device), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertTrue(tabs.getChildAt(0).isSelected());
        ListView devices = (ListView) page(activity, 0).findViewById(R.id.mailing_opens_list_view);
        // Rows are sorted by share: 2 of 3 opens is 66.7% and 1 of 3 is 33.3%.
        assertEquals(Arrays.asList("Mobile|66.7%", "Desktop|33.3%"), rows(devices, ROW));

        // A click on the second tab turns the pager; idling lets the page change and the tab
        // selection take effect.
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager(activity).getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
        ListView clients = (ListView) page(activity, 1).findViewById(R.id.mailing_opens_list_view);
        List<String> shown = rows(clients, ROW);
        // Two clients with opens, four known clients with none, and a last Unknown row make seven
        // rows.
        assertEquals(7, shown.size());
        assertEquals(Arrays.asList("Gmail|50.0%", "AppleMail|25.0%"), shown.subList(0, 2));
        assertTrue(shown.subList(2, 6).containsAll(Arrays.asList("AOL|0.0%", "Outlook|0.0%", "Outlook.com|0.0%", "Yahoo! Mail|0.0%")));
        // The client that is not in the known list is counted as Unknown: 1 of 4 opens is 25.0%,
        // and the row comes last although it ties with the 25.0% above.
        assertEquals("Unknown|25.0%", shown.get(6));
    }

    @Test
    public void clicksTabsLoadTheClickMapAndListLinkSharesAndATappedLinkOpensItsNamesByCount() throws IOException {
        // Two links, with 10 and 30 clicks; the first has three names and the second none.
        syncAccount(mailingWith(",\"clicks\":{\"http://a.example/\":{\"count\":10,\"names\":{\"Ann\":1,\"Bob\":5,\"Cy\":2}},"
                + "\"http://b.example/\":{\"count\":30,\"names\":{}}}"));
        MailingClicksActivity activity = open(MailingClicksActivity.class);

        WebView clickMap = (WebView) page(activity, 0).findViewById(R.id.mailing_clicks_map_web_view);
        // The first page loads the click map into a WebView; the shadow only records the URL, so
        // nothing is fetched.
        assertEquals("https://app.mailmetrics.example/app2/response/clickmap/mailing/42/1001/?v=a", shadowOf(clickMap).getLastLoadedUrl());

        // The swipe, not a tab click, must both turn the page and move the tab selection.
        swipeLeft(pager(activity));

        assertEquals(1, pager(activity).getCurrentItem());
        assertTrue(tabs(activity).getChildAt(1).isSelected());
        View list = page(activity, 1);
        assertEquals("40 total clicks across 2 links", summary(list, "mailing_clicks_"));
        ListView links = (ListView) list.findViewById(R.id.mailing_clicks_links_list_view);
        // 30 of 40 clicks is 75.0% and 10 of 40 is 25.0%, so the second link comes first.
        assertEquals(Arrays.asList("http://b.example/|75.0%", "http://a.example/|25.0%"), rows(links, LINK_ROW));

        // Position 1 is the first link once sorted, so the names activity must receive that link's
        // URL.
        shadowOf(links).performItemClick(1);
        Intent names = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailingClicksNamesActivity.class.getName(), names.getComponent().getClassName());
        assertEquals("http://a.example/", names.getStringExtra("mailingClicksLinkURL"));
        // Starts the names activity from the intent the list produced, so it gets the same extras.
        MailingClicksNamesActivity namesActivity = start(names, MailingClicksNamesActivity.class);

        ListView nameList = (ListView) namesActivity.findViewById(R.id.mailing_clicks_names_list_view);
        // Names are sorted by clicks, 5, 2, 1, and a count of 1 takes the singular label.
        assertEquals(Arrays.asList("Bob|5| clicks", "Cy|2| clicks", "Ann|1| click"), rows(nameList, NAME_ROW));
        // The names summary adds the counts, 5 + 2 + 1 = 8, and counts the three names where the
        // links summary counts links.
        assertEquals("8 total clicks across 3 links", summary(nameList.getRootView(), "mailing_clicks_names_"));
        assertTrue(((Toolbar) namesActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_action_share, 0));
        Intent email = shadowOf(namesActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share item wraps the mail intent in a chooser, and the attached file must not be
        // empty.
        assertTrue(new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // A link without names has nothing to share.
        shadowOf(links).performItemClick(0);
        // Row 0 is now the link with no names.
        MailingClicksNamesActivity noNames = start(shadowOf(activity).getNextStartedActivity(), MailingClicksNamesActivity.class);
        assertEquals("0 total clicks across 0 links", summary(noNames.getWindow().getDecorView(), "mailing_clicks_names_"));
        // Here the share item is in the menu but hidden, whereas in the empty mailing test it is
        // not added at all.
        assertFalse(((Toolbar) noNames.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_share).isVisible());
    }

    @Test
    public void sharesTabsShowSharesAndTrafficOfTheKnownNetworks() throws IOException {
        // Four networks; one key is lower case, and one is outside the set the screen knows.
        syncAccount(mailingWith(",\"shares\":{\"Facebook\":{\"shares\":3,\"clicks\":10},\"twitter\":{\"shares\":1,\"clicks\":0},"
                + "\"LinkedIn\":{\"shares\":5,\"clicks\":2},\"Myspace\":{\"shares\":9,\"clicks\":9}}"));
        MailingSharesActivity activity = open(MailingSharesActivity.class);

        ListView shares = (ListView) page(activity, 0).findViewById(R.id.mailing_shares_list_view);
        // The known networks are sorted by shares, the lower case key shows as the network's
        // display name, and the unknown network is left out even though it has the most shares.
        assertEquals(Arrays.asList("LinkedIn|5", "Facebook|3", "Twitter|1"), rows(shares, ROW));

        swipeLeft(pager(activity));

        assertTrue(tabs(activity).getChildAt(1).isSelected());
        View traffic = page(activity, 1);
        assertEquals("Visits to this mailing from social networks", text(traffic, "mailing_shares_description_text_view"));
        // The traffic tab sorts by clicks and leaves out a network with 0 clicks.
        assertEquals(Arrays.asList("Facebook|10", "LinkedIn|2"), rows((ListView) traffic.findViewById(R.id.mailing_shares_list_view), ROW));
    }

    @Test
    public void pullingAfterTheDataChangedShowsTheNewRowsLinksAndLabels() throws IOException {
        // One link with one click by one name, so every label starts singular.
        syncAccount(mailingWith(",\"clicks\":{\"http://a.example/\":{\"count\":1,\"names\":{\"Ann\":1}}}"));
        MailingClicksActivity activity = open(MailingClicksActivity.class);
        tabs(activity).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View list = page(activity, 1);
        ListView links = (ListView) list.findViewById(R.id.mailing_clicks_links_list_view);
        shadowOf(links).performItemClick(0);
        ListView names = (ListView) start(shadowOf(activity).getNextStartedActivity(), MailingClicksNamesActivity.class).findViewById(R.id.mailing_clicks_names_list_view);
        assertEquals(Arrays.asList("Ann|1| click"), rows(names, NAME_ROW));
        // A single click and link take "click" and "link" in both summaries.
        assertEquals("1 total click across 1 link", summary(list, "mailing_clicks_"));
        assertEquals("1 total click across 1 link", summary(names.getRootView(), "mailing_clicks_names_"));

        // The new server serves new data for the same mailing, so the refresh has to fetch it
        // again.
        mServer.stop();
        mServer = TestSupport.startServer(TestSupport.account(mailingWith(",\"clicks\":{"
                + "\"http://a.example/\":{\"count\":7,\"names\":{\"Ann\":4,\"Bob\":3}},\"http://c.example/\":{\"count\":21,\"names\":{}}}")));
        TestSupport.signIn(mContext, mServer);
        List<String> updated = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILING_UPDATED);
        // The page and names views were found before the refresh; the asserts below read the same
        // view objects, so they must update in place.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.mailing_clicks_links_swipe_container);
        // Refreshing must show the spinner until the mailing update has arrived.
        pullToRefresh(swipe);
        assertTrue(swipe.isRefreshing());
        TestSupport.waitFor("mailing_updated", () -> !updated.isEmpty());

        assertFalse(swipe.isRefreshing());
        // 21 of 28 clicks is 75.0%; the new link sorts first.
        assertEquals(Arrays.asList("http://c.example/|75.0%", "http://a.example/|25.0%"), rows(links, LINK_ROW));
        assertEquals("28 total clicks across 2 links", summary(list, "mailing_clicks_"));
        // The names activity was not refreshed itself, yet it shows the new counts once the update
        // broadcast arrives.
        assertEquals(Arrays.asList("Ann|4| clicks", "Bob|3| clicks"), rows(names, NAME_ROW));
        assertEquals("7 total clicks across 2 links", summary(names.getRootView(), "mailing_clicks_names_"));
        // The row click uses the new data: position 0 is now the new link.
        shadowOf(links).performItemClick(0);
        assertEquals("http://c.example/", shadowOf(activity).getNextStartedActivity().getStringExtra("mailingClicksLinkURL"));
    }

    @Test
    public void sharingAListMailsItsPictureUnderTheBlueBox() throws IOException {
        // An empty extra leaves the mailing without open data, so the device list may have no
        // rows.
        syncAccount(mailingWith(""));
        MailingOpensActivity activity = open(MailingOpensActivity.class);
        ListView devices = (ListView) page(activity, 0).findViewById(R.id.mailing_opens_list_view);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The share item handles the action, so performIdentifierAction returns true.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_action_share, 0));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Mail apps take an attachment from ACTION_SEND; the mailto selector keeps the chooser to them.
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("image/png", email.getType());
        // The selector carries only the mailto scheme; the attachment rides on the outer
        // ACTION_SEND intent.
        assertEquals("mailto", email.getSelector().getData().getScheme());
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap image = BitmapFactory.decodeStream(new FileInputStream(attachment.getPath()));
        // The picture is as wide as the list it was drawn from.
        assertEquals(devices.getWidth(), image.getWidth());
        // The host's MediaStore reads the blue box back as a stand-in bitmap: only that it heads the list is checked.
        assertTrue(image.getHeight() > ScreenshotHelper.getWholeListViewItemsToBitmap(devices).getHeight());
    }

    /** How many rows the list of the pager's page holds. */
    private static int count(Activity activity, int position, int listId) {
        // Counts the adapter's items rather than laid out rows, so rows off screen are counted
        // too.
        return ((ListView) page(activity, position).findViewById(listId)).getAdapter().getCount();
    }

    @Test
    public void withArabicDigitsEveryTabAndTheClickNamesStillFindTheMailingsData() throws IOException {
        syncAccount(mailingWith(",\"opens\":{\"devices\":{\"Mobile\":2},\"clients\":{\"Gmail\":2}},"
                + "\"clicks\":{\"http://a.example/\":{\"count\":1,\"names\":{\"Ann\":1}}},\"shares\":{\"Facebook\":{\"shares\":3,\"clicks\":1}}"));
        // The default locale is saved so the finally block can restore it and later tests run
        // unchanged.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"));
        try {
            // Proves the locale formats digits as Arabic-Indic numerals before any screen is
            // opened.
            assertEquals("\u0664\u0662", String.format("%d", 42));
            MailingOpensActivity opens = open(MailingOpensActivity.class);
            assertEquals(2, count(opens, 0, R.id.mailing_opens_list_view));
            // Two clients' worth of data still gives the seven client rows: one with opens, four
            // known at 0.0% and Unknown.
            assertEquals(7, count(opens, 1, R.id.mailing_opens_list_view));
            MailingClicksActivity clicks = open(MailingClicksActivity.class);
            WebView clickMap = (WebView) page(clicks, 0).findViewById(R.id.mailing_clicks_map_web_view);
            // The click map URL keeps ASCII digits under this locale.
            assertEquals("https://app.mailmetrics.example/app2/response/clickmap/mailing/42/1001/?v=a", shadowOf(clickMap).getLastLoadedUrl());
            assertEquals(1, count(clicks, 1, R.id.mailing_clicks_links_list_view));
            MailingSharesActivity shares = open(MailingSharesActivity.class);
            assertEquals(1, count(shares, 0, R.id.mailing_shares_list_view));
            assertEquals(1, count(shares, 1, R.id.mailing_shares_list_view));
            // Builds the names intent by hand with the three extras the links list would give it.
            Intent names = new Intent(mContext, MailingClicksNamesActivity.class).putExtra("mailingID", 1001L)
                    .putExtra("blueBoxImagePath", mBlueBoxPath).putExtra("mailingClicksLinkURL", "http://a.example/");
            ListView nameList = (ListView) start(names, MailingClicksNamesActivity.class).findViewById(R.id.mailing_clicks_names_list_view);
            assertEquals(1, nameList.getAdapter().getCount());
        } finally {
            // Runs even when an assert fails, so the Arabic locale cannot leak into other tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aMailingWithoutClicksOrSharesShowsTheEmptyViewsAndNoShareItemUntilARefreshBringsThem() throws IOException {
        // Both maps are present but empty.
        syncAccount(mailingWith(",\"clicks\":{},\"shares\":{}"));
        MailingClicksActivity clicks = open(MailingClicksActivity.class);
        tabs(clicks).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View list = page(clicks, 1);
        // With no clicks the description and summary are hidden and the empty view shows instead.
        assertEquals(View.GONE, list.findViewById(R.id.mailing_clicks_links_description_layout).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_mailing_details_layout).getVisibility());
        // The share item is not added at all while there is nothing to share.
        assertNull(((Toolbar) clicks.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_share));

        MailingSharesActivity shares = open(MailingSharesActivity.class);
        View sharesPage = page(shares, 0);
        assertEquals(View.GONE, sharesPage.findViewById(R.id.mailing_shares_description_layout).getVisibility());
        assertEquals(View.VISIBLE, sharesPage.findViewById(R.id.no_mailing_details_layout).getVisibility());
        assertNull(((Toolbar) shares.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_share));

        // New data now has one link and one network.
        mServer.stop();
        mServer = TestSupport.startServer(TestSupport.account(mailingWith(",\"clicks\":{\"http://a.example/\":{\"count\":2,\"names\":{}}},"
                + "\"shares\":{\"Facebook\":{\"shares\":1,\"clicks\":0}}")));
        TestSupport.signIn(mContext, mServer);
        List<String> updated = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILING_UPDATED);
        pullToRefresh((SwipeRefreshLayout) list.findViewById(R.id.mailing_clicks_links_swipe_container));
        TestSupport.waitFor("mailing_updated", () -> !updated.isEmpty());
        // The refresh ran only on the clicks page, yet both open activities gain the visible share
        // item once the update broadcast arrives.
        assertTrue(((Toolbar) clicks.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_share).isVisible());
        assertTrue(((Toolbar) shares.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_share).isVisible());
    }
}

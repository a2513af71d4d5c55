/*
 * Drives the home scoreboard under Robolectric against the local account server. Each test serves
 * an account, signs in, downloads the mailings and opens Home, then reads the list through its
 * adapter. Because rows are built fresh from the adapter, assertions see the adapter's current
 * data rather than what the ListView last laid out. Menu clicks, drawer picks, scroll callbacks
 * and dispatched touch events play the user. openHome must set mServer in every test, because
 * stopServer stops it afterwards.
 */
package com.fenrato.metric;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrato.metric.activities.HomeActivity;
import com.fenrato.metric.activities.MailingBaseActivity;
import com.fenrato.metric.fragments.MailingsScoreboardFragment;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.stubs.AccountServer;
import com.fenrato.metric.util.MailingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.fenrato.metric.TestSupport.mailing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScoreboardTest {

    /** Flash is still in progress (sent < 24 h ago); Spring and Autumn round to the same score; Welcome is automated. */
    private static final String ACCOUNT = TestSupport.account(
            mailing(1001, "Spring sale", "-3d", 7.36, ""),
            mailing(1002, "Winter news", "-40d", 3.1, ",\"name\":\"Quarterly digest\""),
            mailing(1003, "Welcome series", "-2d", 5.0, ",\"workflow\":[{\"step\":1}]"),
            mailing(1004, "Flash offer", "-5h", 1.0, ""),
            mailing(1005, "Summer sale", "-10d", 9.2, ""),
            mailing(1006, "Autumn news", "-20d", 7.44, ""));

    private final Context mContext = RuntimeEnvironment.getApplication();
    private AccountServer mServer;
    private HomeActivity mActivity;

    @After
    public void stopServer() {
        // Stopping frees the fixed port, so the next test's server can bind it.
        mServer.stop();
    }

    /** What PostSplashActivity does for a signed-in user who has seen the onboarding: download, then open Home. */
    private void openHome(String data) {
        // The server must be up before the download starts, since the app fetches from it; signIn
        // takes its token from this very instance.
        mServer = TestSupport.startServer(data);
        TestSupport.signIn(mContext, mServer);
        mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putBoolean("user_has_viewed_in_app_on_boarding", true).commit();
        // The recorder is registered before the download begins, so the stats broadcast cannot go
        // out unrecorded; the wait below polls this list.
        List<String> stats = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILINGS_STATS_DOWNLOADED);
        MailingsManager.getInstance(mContext).downloadMailingsData();
        // Home starts with the loading ring shown, and the tests later expect the ring hidden once
        // the stats are in.
        mActivity = Robolectric.buildActivity(HomeActivity.class,
                new Intent(mContext, HomeActivity.class).putExtra("showLoadingRingView", true)).setup().get();
        TestSupport.waitFor("the mailings and their stats", () -> !stats.isEmpty());
    }

    private MailingsScoreboardFragment scoreboard() {
        // Returns whatever fragment fills the container now, so after drawer() switches screens it
        // returns the new one. The cast fails if the container holds a different kind of fragment.
        return (MailingsScoreboardFragment) mActivity.getFragmentManager().findFragmentById(R.id.container);
    }

    private ListView list() {
        return (ListView) scoreboard().getView().findViewById(R.id.mailings_scoreboard_list_view);
    }

    /** The row the list shows at the position, laid out at a phone's width. */
    private View row(int position) {
        // A null convert view makes the adapter inflate a new row on each call, so a row kept in a
        // variable is never the one a later row() returns. Measuring 480 by 144 and laying it out
        // gives the foreground a real width for the swipes to cross.
        View row = list().getAdapter().getView(position, null, list());
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(144, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 480, 144);
        return row;
    }

    private List<String> shown(int textViewId) {
        List<String> texts = new ArrayList<>();
        // When a ListView has footers it wraps its adapter, and the wrapped count includes the
        // footers after the items. Subtracting them keeps footer views from being cast as rows.
        for (int i = 0; i < list().getAdapter().getCount() - list().getFooterViewsCount(); i++) {
            texts.add(((TextView) row(i).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    private List<String> subjects() {
        return shown(R.id.mailing_subject_text_view);
    }

    /**
     * Position 0 is the scoreboard, 1 the archive and 2 settings. Idling lets the fragment switch
     * finish before the caller reads the new list.
     */
    private void drawer(int position) {
        ((ListView) mActivity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the row's foreground sideways by dx and lets go. */
    private void swipe(View row, float dx) {
        View foreground = row.findViewById(R.id.mailing_foreground_layout);
        // All four events share one down time. The finger moves halfway at 50 ms, all the way at
        // 100 ms and lifts at 120 ms, with y fixed at 50 so the gesture is purely sideways. A
        // positive dx drags right, a negative one left.
        long now = SystemClock.uptimeMillis();
        foreground.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 50, 0));
        foreground.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20 + dx / 2, 50, 0));
        foreground.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 20 + dx, 50, 0));
        foreground.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 20 + dx, 50, 0));
    }

    private static boolean archived(long mailingID) {
        // Reads the stored record, so it reports what the swipe wrote, not what the row displays.
        return Mailing.findById(Mailing.class, mailingID).isArchived();
    }

    @Test
    public void scoreboardListsTheMailingsNewestFirstWithScoresAndSortsByScore() {
        openHome(ACCOUNT);

        assertEquals(View.GONE, mActivity.findViewById(R.id.mailings_scoreboard_loading_ring_layout).getVisibility());
        // Welcome series is left out because its workflow makes it automated. The rest run newest
        // first: Flash 5 h, Spring 3 d, Summer 10 d, Autumn 20 d, Winter 40 d.
        assertEquals(Arrays.asList("Flash offer", "Spring sale", "Summer sale", "Autumn news", "Winter news"), subjects());
        // With one decimal, Spring's 7.36 and Autumn's 7.44 both show as 7.4.
        assertEquals(Arrays.asList("1.0", "7.4", "9.2", "7.4", "3.1"), shown(R.id.mailing_score_text_view));
        // Flash offer, sent 5 h ago, is still in progress and shows the circle; Spring, 3 days
        // old, does not.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.mailing_in_progress_loading_circle_view).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.mailing_in_progress_loading_circle_view).getVisibility());

        // In progress first, then by score rounded to what is shown, equal ones newest first.
        shadowOf(mActivity).clickMenuItem(R.id.action_sort_by_score);
        // Flash stays first although its 1.0 is the lowest score, and Summer's 9.2 leads the rest.
        // The tie at 7.4 goes to Spring (3 d) over Autumn (20 d), even though Autumn's raw 7.44 is
        // higher.
        List<String> byScore = Arrays.asList("Flash offer", "Summer sale", "Spring sale", "Autumn news", "Winter news");
        assertEquals(byScore, subjects());

        // The choice is kept for the next scoreboard.
        drawer(0);
        // Picking the scoreboard in the drawer builds a new one, which must read the stored sort.
        assertEquals(byScore, subjects());
        // 1 is the stored value for the score sort; 0 is only the default read back when nothing
        // was stored.
        assertEquals(1, mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("mailingsSortType", 0));

        shadowOf(mActivity).clickMenuItem(R.id.action_sort_by_date);
        assertEquals(Arrays.asList("Flash offer", "Spring sale", "Summer sale", "Autumn news", "Winter news"), subjects());
    }

    @Test
    public void searchNarrowsToSubjectsOrNamesWithTheWordAndClearingRestoresTheList() {
        openHome(ACCOUNT);
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));

        // Passing false applies the text without submitting it, so the list must filter while
        // typing. "sale" matches the two subjects that contain it.
        searchView.setQuery("sale", false);
        assertEquals(Arrays.asList("Spring sale", "Summer sale"), subjects());
        shadowOf(mActivity).clickMenuItem(R.id.action_sort_by_score);
        // The score sort also applies to the filtered list: Summer's 9.2 comes before Spring's
        // 7.4.
        assertEquals(Arrays.asList("Summer sale", "Spring sale"), subjects());

        searchView.setQuery("digest flash", false);
        // Either word is enough. "flash" hits a subject, while "digest" matches only the extra
        // name Winter news was given. Flash, being in progress, stays ahead.
        assertEquals(Arrays.asList("Flash offer", "Winter news"), subjects());

        searchView.setQuery("welcome", false);
        // Welcome series matches by subject but is automated, so nothing shows.
        assertTrue(subjects().isEmpty());

        searchView.setQuery("", false);
        // An empty query brings back all five, still in the score order chosen above.
        assertEquals(Arrays.asList("Flash offer", "Summer sale", "Spring sale", "Autumn news", "Winter news"), subjects());

        // A device that writes Arabic digits finds the same mailings.
        Locale locale = Locale.getDefault();
        // The finally block restores the default locale, so later tests don't format numbers with
        // Arabic digits.
        Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"));
        try {
            searchView.setQuery("sale", false);
            assertEquals(Arrays.asList("Summer sale", "Spring sale"), subjects());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void swipingArchivesWithUndoAndTheArchiveRestores() {
        openHome(ACCOUNT);

        // This row object is kept, so its undo view can be checked after each swipe.
        View spring = row(1);
        // 100 px of the row's 480 snaps back, while the 300 px drag below archives.
        swipe(spring, 100);
        assertFalse("a short drag snaps back", archived(1001));
        swipe(spring, 300);
        assertTrue(archived(1001));
        assertEquals(View.VISIBLE, spring.findViewById(R.id.mailing_undo_text_view).getVisibility());
        spring.findViewById(R.id.mailing_undo_text_view).performClick();
        assertFalse(archived(1001));
        assertEquals(View.GONE, spring.findViewById(R.id.mailing_undo_text_view).getVisibility());

        // A fresh Spring row is archived again, this time without undo.
        swipe(row(1), 300);
        // The archived row stays until the list moves; a tap below it still opens its own mailing.
        row(2).findViewById(R.id.mailing_foreground_layout).performClick();
        // The tapped row is Summer sale (1005). Position 2 still follows Spring, because the
        // archived row has not yet left the adapter.
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MailingBaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1005L, opened.getLongExtra("mailingID", 0));

        AbsListView.OnScrollListener scrolling = shadowOf(list()).getOnScrollListener();
        // The start of a touch scroll is what removes archived rows from the list.
        scrolling.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertEquals(Arrays.asList("Flash offer", "Summer sale", "Autumn news", "Winter news"), subjects());

        drawer(1);
        // The archive lists only Spring.
        assertEquals(Arrays.asList("Spring sale"), subjects());
        // Dragging left in the archive restores the mailing.
        swipe(row(0), -300);
        assertFalse(archived(1001));

        drawer(0);
        assertEquals(Arrays.asList("Flash offer", "Spring sale", "Summer sale", "Autumn news", "Winter news"), subjects());
    }

    @Test
    public void pullToRefreshFetchesTheMailingsAgainAndEndsItsSpinner() {
        // The first account holds only Spring, at 7.4.
        openHome(TestSupport.account(mailing(1001, "Spring sale", "-3d", 7.4, "")));
        mServer.stop();
        // The new server on the same port knows none of the first server's tokens, so the user
        // signs in to it again.
        mServer = TestSupport.startServer(TestSupport.account(mailing(1001, "Spring sale", "-3d", 8.8, ""),
                mailing(1007, "Monday memo", "-1d", 6.0, "")));
        TestSupport.signIn(mContext, mServer);

        // A new recorder is needed because openHome's list already holds a broadcast and would end
        // the wait at once.
        List<String> stats = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILINGS_STATS_DOWNLOADED);
        // Calls the pull-to-refresh callback directly, as the gesture would.
        scoreboard().onRefresh();
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) scoreboard().getView().findViewById(R.id.mailings_swipe_container);
        assertTrue(spinner.isRefreshing());
        TestSupport.waitFor("the refreshed stats", () -> !stats.isEmpty());

        assertFalse(spinner.isRefreshing());
        // Monday memo (1 d) is newer than Spring (3 d). Spring now shows the refreshed 8.8, not
        // the 7.4 stored earlier.
        assertEquals(Arrays.asList("Monday memo", "Spring sale"), subjects());
        assertEquals(Arrays.asList("6.0", "8.8"), shown(R.id.mailing_score_text_view));
    }

    @Test
    public void anAccountWithoutRecentMailingsShowsTheEmptyTextAndEndsTheLoadingRing() {
        // The only mailing is 400 days old, too old to count as recent.
        openHome(TestSupport.account(mailing(1008, "Old times", "-400d", 9.0, "")));

        assertEquals(View.GONE, mActivity.findViewById(R.id.mailings_scoreboard_loading_ring_layout).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_mailings_layout).getVisibility());
        assertEquals("You don't have any recent mailings.",
                ((TextView) mActivity.findViewById(R.id.no_mailings_text_view)).getText().toString());
        assertTrue(subjects().isEmpty());
    }
}

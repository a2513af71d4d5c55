/*
 * Robolectric tests, with native graphics, of the mailing detail screen and its scorecard, run
 * against a local AccountServer. Each test serves one or more mailings, stores a sign-in and runs
 * the app's sync, then opens the screens through the same intents the app fires, advancing the
 * main looper with settle() so animations and delayed posts complete. Assertions read texts,
 * visibilities, private fields via reflection, drawn pixels and the PNGs the share action writes.
 * Every activity a test opens is recorded and taken through pause, stop and destroy afterwards,
 * and the current server is stopped. The MediaStore shadow makes getBitmap decode the real file,
 * for the app and for decode() alike.
 */
package com.fenrato.metric;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrato.metric.activities.MailingBaseActivity;
import com.fenrato.metric.activities.MailingScorecardActivity;
import com.fenrato.metric.enums.InnerRingType;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.stubs.AccountServer;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.views.MailingStatsButtonsRingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MailingDetailTest.MediaOfADevice.class)
public class MailingDetailTest {

    /** Robolectric's MediaStore hands back a blank 100 x 100 picture for any Uri; a device reads the file. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaOfADevice {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Response series of a mailing sent 5 hours ago: totals at its start, after 20 min, 2 h and 4 h. */
    private static final String SERIES = ",\"series\":[{\"at\":\"+0m\"},"
            + "{\"at\":\"+20m\",\"opens\":80,\"unique_clicks\":10,\"shares\":1},"
            + "{\"at\":\"+2h\",\"opens\":150,\"unique_clicks\":20,\"shares\":2},"
            + "{\"at\":\"+4h\",\"opens\":200,\"unique_clicks\":30,\"shares\":3}";

    private AccountServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The screens a test opened, closed after it as leaving them does. */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();

    @After
    public void closeScreensAndStopServer() {
        // Controllers are closed in the order opened; a test that closes one itself removes it
        // from the list so it is not destroyed twice.
        for (ActivityController<? extends Activity> controller : mActivities) {
            controller.pause().stop().destroy();
        }
        mServer.stop();
    }

    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, and
        // the controller is kept so the activity can be closed after the test.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mActivities.add(controller);
        return controller.get();
    }

    /** Serves the mailings, signs in and syncs the account as the app does after sign-in. */
    private void serveAndSync(String... mailings) {
        mServer = TestSupport.startServer(TestSupport.account(mailings));
        TestSupport.signIn(mContext, mServer);
        // The recorder is registered before the download starts, so the stats broadcast cannot
        // slip past; the wait ends only once that last stage of the sync has been announced.
        List<String> broadcasts = TestSupport.recordBroadcasts(mContext, MailingsManager.MAILINGS_STATS_DOWNLOADED);
        MailingsManager.getInstance(mContext).downloadMailingsData();
        TestSupport.waitFor("the sync", () -> broadcasts.contains(MailingsManager.MAILINGS_STATS_DOWNLOADED));
    }

    /** Serves other data from now on, to the same signed-in user. */
    private void serveAgain(String... mailings) {
        // The previous server is stopped before one with the new data starts, and the sign-in is
        // stored again against the new server.
        mServer.stop();
        mServer = TestSupport.startServer(TestSupport.account(mailings));
        TestSupport.signIn(mContext, mServer);
    }

    /** Opens the detail screen as the scoreboard does and lets its first load finish. */
    private MailingBaseActivity openDetail(long mailingID) {
        // The mailing is passed as the long extra "mailingID", the same key the scorecard intent
        // is checked for below.
        Intent intent = new Intent(mContext, MailingBaseActivity.class).putExtra("mailingID", mailingID);
        MailingBaseActivity activity = start(MailingBaseActivity.class, intent);
        // The first load counts as finished only when the loading ring is no longer shown and the
        // stats buttons are visible; settle then lets the reveal animations end.
        TestSupport.waitFor("the first load", () -> !activity.findViewById(R.id.mailing_base_loading_ring_view).isShown()
                && activity.findViewById(R.id.mailing_base_stats_buttons).getVisibility() == View.VISIBLE);
        settle();
        return activity;
    }

    /** Taps the completed score ring and opens the scorecard with the intent it fires. */
    private MailingScorecardActivity openScorecard(long mailingID) {
        MailingBaseActivity detail = openDetail(mailingID);
        // Clicking the score ring of a completed mailing fires the scorecard intent; since
        // Robolectric only records it, the test checks its class and mailingID and then starts the
        // scorecard itself.
        detail.findViewById(R.id.mailing_base_score_ring_view).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(MailingScorecardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mailingID, intent.getLongExtra("mailingID", 0));
        MailingScorecardActivity scorecard = start(MailingScorecardActivity.class, intent);
        settle();
        return scorecard;
    }

    /** The scorecard's rows as the list's adapter draws them: "icon name: text". */
    private static List<String> rows(Activity scorecard) {
        ListView list = scorecard.findViewById(R.id.mailing_scorecard_list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // getCreatedFromResId gives the icon's resource id; its entry name with "scorecard_"
            // and "_icon" removed becomes the row's first word, so scorecard_plus_icon yields
            // "plus".
            int icon = shadowOf(((ImageView) row.findViewById(R.id.mailing_scorecard_image_view)).getDrawable()).getCreatedFromResId();
            rows.add(scorecard.getResources().getResourceEntryName(icon).replace("scorecard_", "").replace("_icon", "")
                    + ": " + ((TextView) row.findViewById(R.id.mailing_scorecard_text_view)).getText());
        }
        return rows;
    }

    private String row(String icon, int text) {
        // Builds an expected row in the same "icon: text" form from a string resource, so the
        // tests follow any change to the wording.
        return icon + ": " + mContext.getString(text);
    }

    /** Presses the screen's share item and decodes the picture its mail intent (maybe in a chooser) attaches. */
    private Bitmap share(Activity activity) throws IOException {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_action_share, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The share may start a chooser that wraps the mail intent in EXTRA_INTENT, or the mail
        // intent itself; both forms are accepted.
        Intent email = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        // Mail apps take an attachment from ACTION_SEND; the mailto selector keeps the chooser to them.
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("image/png", email.getType());
        assertEquals("mailto", email.getSelector().getData().getScheme());
        // The attachment is read back through the MediaStore shadow, i.e. from the PNG the app
        // actually wrote.
        Bitmap image = decode((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM));
        Set<Integer> colours = new HashSet<>();
        // Every fourth pixel in each direction is sampled; a 400 x 800 picture gives 100 x 200 =
        // 20,000 samples.
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                colours.add(image.getPixel(x, y));
            }
        }
        // More than three distinct colours rules out an empty or single-colour bitmap.
        assertTrue("a picture, not a blank", colours.size() > 3);
        return image;
    }

    private Bitmap decode(Uri file) throws IOException {
        // Calls the shadow's method directly so the test decodes files exactly as the app's
        // getBitmap call does under this shadow.
        return MediaOfADevice.getBitmap(mContext.getContentResolver(), file);
    }

    /** Lets the animations and delayed posts run, as time passing on the device does. */
    private static void settle() {
        // idleFor moves the paused main looper's clock on by 2 s and runs every message falling
        // due in that time, animation frames included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; each call builds a fresh
        // single-pointer event.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // dispatchTouchEvent takes the normal touch path, so view groups get to intercept the
        // gesture as they would on a device.
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, as obtained MotionEvents should be.
        event.recycle();
    }

    @Test
    public void aCompletedMailingShowsItsFiguresAndItsStatsButtonsSwitchTheRing() {
        // Mailing 1001 was sent three days ago and scored 7.4.
        serveAndSync(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, ""));

        MailingBaseActivity activity = openDetail(1001);

        assertEquals("Spring sale", text(activity, R.id.mailing_base_subject_text_view));
        assertEquals("Spring sale name", text(activity, R.id.mailing_base_title_text_view));
        assertEquals("1,000 sent", text(activity, R.id.mailing_base_sent_count_text_view));
        // 3 * 86400000 ms is three days; the date format and the hour pattern use the default
        // locale and time zone, and the time allows one or two hour digits and a lowercase am or
        // pm.
        String date = new SimpleDateFormat("MMM dd, yyyy").format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        assertTrue(text(activity, R.id.mailing_base_sent_date_text_view).matches(date + " at \\d{1,2}:\\d\\d[ap]m"));
        assertEquals("25", text(activity, R.id.mailing_stats_opens));
        assertEquals("4", text(activity, R.id.mailing_stats_clicks));
        assertEquals("4", text(activity, R.id.mailing_stats_shares));
        MailingStatsButtonsRingView scoreRing = activity.findViewById(R.id.mailing_base_score_ring_view);
        assertEquals(View.VISIBLE, scoreRing.getVisibility());
        // The score ring must be showing the mailing's 7.4 score.
        assertEquals(7.4, scoreRing.getMailingScore(), 0.001);
        // The ellipsis sits a quarter of the ring's height below the ring's centre, though the ring view has an offset.
        View ring = scoreRing.findViewById(R.id.mailing_stats_buttons_animating_ring_view);
        assertEquals(ring.getY() + ring.getHeight() * 0.75f, scoreRing.findViewById(R.id.mailing_stats_buttons_ellipsis).getY(), 1f);

        // Tapping the clicks button swaps the score ring for the stats ring; the clicks figure
        // becomes the count "40" labelled "Unique clicks", and the ring's private type and value
        // are read by reflection.
        activity.findViewById(R.id.mailing_stats_clicks_layout).performClick();
        settle();
        MailingStatsButtonsRingView statsRing = activity.findViewById(R.id.mailing_base_stats_buttons_ring_view);
        assertEquals(View.GONE, scoreRing.getVisibility());
        assertEquals(View.VISIBLE, statsRing.getVisibility());
        assertEquals("40", text(activity, R.id.mailing_stats_clicks));
        assertEquals("Unique clicks", text(activity, R.id.mailing_stats_clicks_text));
        assertEquals("25", text(activity, R.id.mailing_stats_opens));
        assertEquals(InnerRingType.CLICKS, ReflectionHelpers.getField(statsRing, "mInnerRingType"));
        assertEquals(4f, (float) ReflectionHelpers.getField(statsRing, "mRingValue"), 0.01f);

        // Switching to shares puts the ring on SHARES and turns the clicks button back to its
        // rate, "4" labelled "Click rate".
        activity.findViewById(R.id.mailing_stats_shares_layout).performClick();
        settle();
        assertEquals(InnerRingType.SHARES, ReflectionHelpers.getField(statsRing, "mInnerRingType"));
        assertEquals("4", text(activity, R.id.mailing_stats_clicks));
        assertEquals("Click rate", text(activity, R.id.mailing_stats_clicks_text));

        // Tapping the selected button again closes the stats ring and brings back the score ring.
        activity.findViewById(R.id.mailing_stats_shares_layout).performClick();
        settle();
        assertEquals(View.GONE, statsRing.getVisibility());
        assertEquals(View.VISIBLE, scoreRing.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheServersFiguresAndPullingFurtherShowsTheWebViewPage() {
        serveAndSync(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, ""));
        MailingBaseActivity activity = openDetail(1001);
        WebView preview = activity.findViewById(R.id.mailing_preview_web_view);
        // The preview WebView loads the server's view page for this mailing's id.
        assertEquals("http://localhost:8642/view/1001", shadowOf(preview).getLastLoadedUrl());

        // The stored open rate is overwritten locally, so reading "25" after the refresh shows the
        // figure came from the server and not from the stored record.
        Mailing stale = Mailing.findById(Mailing.class, 1001L);
        stale.setOpensRate(0.01);
        stale.save();
        View swipe = activity.findViewById(R.id.mailing_base_swipe_container);
        // A downward drag of 400 px, from y 50 to 450, on the swipe container starts the refresh.
        touch(swipe, MotionEvent.ACTION_DOWN, 100, 50);
        touch(swipe, MotionEvent.ACTION_MOVE, 100, 100);
        touch(swipe, MotionEvent.ACTION_MOVE, 100, 450);
        touch(swipe, MotionEvent.ACTION_UP, 100, 450);
        // Robolectric steps the pull's view animation but never calls the view's onAnimationEnd, as drawing does on a device.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
        // The refresh counts as done once the layout stops refreshing.
        TestSupport.waitFor("the refresh", () -> !((SwipeRefreshLayout) swipe).isRefreshing());
        assertEquals("25", text(activity, R.id.mailing_stats_opens));

        ScrollView metrics = activity.findViewById(R.id.mailing_base_scroll_view);
        // Scrolling far past the end puts the metrics at their bottom, where the pull-to-preview
        // prompt switches to "release for preview".
        metrics.scrollTo(0, 10000);
        settle();
        assertEquals("release for preview", text(activity, R.id.mailing_pull_to_preview_text_view));
        // Releasing there moves the metrics view up by a full screen height, so its Y equals minus
        // the display height, within half a pixel.
        touch(metrics, MotionEvent.ACTION_UP, 100, 100);
        settle();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        assertEquals(-screen.y, metrics.getY(), 0.5f);
    }

    @Test
    public void theTransparencyThemeShowsTheBlurredPreviewInTheHeader() {
        serveAndSync(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, ""));
        // The theme flag is written before the screen opens so the activity sees it from the
        // start.
        mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putBoolean("transparencyTheme", true).commit();
        MailingBaseActivity activity = openDetail(1001);
        WebView preview = activity.findViewById(R.id.mailing_preview_web_view);

        // Robolectric's WebView has no engine to lay it out: it gets the bounds its parent gives it on a device.
        View page = (View) preview.getParent();
        preview.setRight(page.getWidth());
        preview.setBottom(page.getHeight());
        // With no engine, the page never finishes by itself; calling onPageFinished with the
        // loaded URL is what starts the blur of the preview.
        shadowOf(preview).getWebViewClient().onPageFinished(preview, shadowOf(preview).getLastLoadedUrl());
        settle();
        View header = activity.findViewById(R.id.mailing_base_transparency_layout);
        // The blurred picture arrives later, so the test polls until the header's background is a
        // bitmap.
        TestSupport.waitFor("the blurred preview", () -> header.getBackground() instanceof BitmapDrawable);
        settle();

        Bitmap blurred = ((BitmapDrawable) header.getBackground()).getBitmap();
        // The blur is as wide as the preview, the header takes the preview's height and is fully
        // opaque, and the metadata divider is hidden beneath it.
        assertEquals(preview.getWidth(), blurred.getWidth());
        assertEquals(preview.getHeight(), header.getLayoutParams().height);
        assertEquals(1f, header.getAlpha(), 0.01f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mailing_metadata_divider).getVisibility());
    }

    @Test
    public void anInProgressMailingShowsItsSeriesCountsAndTheTimeline() {
        // Mailing 1005 was sent five hours ago, with score 0 and the series above closed by "]".
        serveAndSync(TestSupport.mailing(1005, "Flash sale", "-5h", 0, SERIES + "]"));

        MailingBaseActivity activity = openDetail(1005);

        // While in progress the mailing shows the in-progress ring instead of the score ring.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mailing_base_in_progress_ring_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mailing_base_score_ring_view).getVisibility());
        // The totals are those of the last point, at 4 h; on a first visit the opens delta equals
        // the whole 200.
        assertEquals("200", text(activity, R.id.mailing_stats_opens));
        assertEquals("30", text(activity, R.id.mailing_stats_clicks));
        assertEquals("3", text(activity, R.id.mailing_stats_shares));
        assertEquals("200", text(activity, R.id.mailing_stats_opens_delta_text_view));
        // The floating box gives the time since sending, five hours and some minutes.
        assertTrue(text(activity, R.id.mailing_base_seek_bar_floating_box_text_view).matches("5:0\\d hrs in"));

        SeekBar seekBar = activity.findViewById(R.id.mailing_base_seek_bar);
        // The touch lands 10% along the track inside the padding; 10% of 5 h is 30 min, whose
        // latest point is the one at 20 min, hence 80 opens.
        float x = seekBar.getPaddingLeft() + 0.1f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        touch(seekBar, MotionEvent.ACTION_DOWN, x, 10);
        touch(seekBar, MotionEvent.ACTION_UP, x, 10);
        settle();
        assertEquals(10, seekBar.getProgress());
        assertEquals("30 mins in", text(activity, R.id.mailing_base_seek_bar_floating_box_text_view));
        assertEquals("80", text(activity, R.id.mailing_stats_opens));
        // Halfway lies between the 2 h and 4 h points: the totals shown are those at 2 h.
        x = seekBar.getPaddingLeft() + 0.5f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        touch(seekBar, MotionEvent.ACTION_DOWN, x, 10);
        touch(seekBar, MotionEvent.ACTION_UP, x, 10);
        settle();
        // Halfway of 5 h is 2 h 30 min, and the latest point by then is at 2 h with 150 opens.
        assertTrue(text(activity, R.id.mailing_base_seek_bar_floating_box_text_view).matches("2:3\\d hrs in"));
        assertEquals("150", text(activity, R.id.mailing_stats_opens));
    }

    @Test
    public void theInProgressRingOfAMailingMostRecipientsOpenedFadesFromItsFarEnd() {
        // By 2 h, 900 opens and 450 unique clicks arrive, so clicks are half the opens.
        serveAndSync(TestSupport.mailing(1005, "Flash sale", "-5h", 0, ",\"series\":[{\"at\":\"+0m\"},"
                + "{\"at\":\"+2h\",\"opens\":900,\"unique_clicks\":450,\"shares\":9}]"));
        View ring = openDetail(1005).findViewById(R.id.mailing_tricolor_gradient_ring_view);

        // The fading overlays have the ring's own colour, so they alone are drawn, on a clear picture.
        Bitmap overlays = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
        RectF oval = new RectF();
        ring.draw(new Canvas(overlays) {
            // Only arcs whose paint carries a shader are drawn, and the last such arc's oval is
            // kept for alphaAt.
            @Override
            public void drawArc(RectF arc, float start, float sweep, boolean useCenter, Paint paint) {
                if (paint.getShader() != null) {
                    oval.set(arc);
                    super.drawArc(arc, start, sweep, useCenter, paint);
                }
            }
        });

        // 90% opened is 324 degrees counter-clockwise from 12 o'clock; the clicks overlay covers its last half.
        assertTrue(alphaAt(overlays, oval, -90 - 320) > 200);
        assertTrue(alphaAt(overlays, oval, -90 - 166) < 50);
    }

    private static int alphaAt(Bitmap picture, RectF oval, double degrees) {
        // Angles follow screen coordinates, 0 at 3 o'clock with y growing down, so -90 is 12
        // o'clock and more negative values turn counter-clockwise; the point is taken on the
        // oval's edge and cast down to whole pixels.
        double radians = Math.toRadians(degrees);
        return Color.alpha(picture.getPixel((int) (oval.centerX() + oval.width() / 2 * Math.cos(radians)),
                (int) (oval.centerY() + oval.height() / 2 * Math.sin(radians))));
    }

    @Test
    public void aSecondVisitShowsTheChangesSinceTheFirst() {
        serveAndSync(TestSupport.mailing(1005, "Flash sale", "-5h", 0, SERIES + "]"));
        openDetail(1005);
        // The first screen is closed here, and removed from the list so the @After does not close
        // it a second time.
        mActivities.remove(0).pause().stop().destroy();
        // The second answer adds a point at 4 h 30 min with 260 opens, 31 clicks and 3 shares.
        serveAgain(TestSupport.mailing(1005, "Flash sale", "-5h", 0, SERIES
                + ",{\"at\":\"+270m\",\"opens\":260,\"unique_clicks\":31,\"shares\":3}]"));

        MailingBaseActivity activity = openDetail(1005);

        assertEquals("260", text(activity, R.id.mailing_stats_opens));
        // Deltas are taken against the first visit's 200, 30 and 3: 260 - 200 = 60, 31 - 30 = 1, 3
        // - 3 = 0.
        assertEquals("60", text(activity, R.id.mailing_stats_opens_delta_text_view));
        assertEquals("1", text(activity, R.id.mailing_stats_clicks_delta_text_view));
        assertEquals("0", text(activity, R.id.mailing_stats_shares_delta_text_view));
    }

    @Test
    public void anInProgressMailingWithoutSeriesKeepsLoading() {
        serveAndSync(TestSupport.mailing(1005, "Flash sale", "-5h", 0, ""));
        Intent intent = new Intent(mContext, MailingBaseActivity.class).putExtra("mailingID", 1005L);
        MailingBaseActivity activity = start(MailingBaseActivity.class, intent);
        // The wait is a fixed 1.5 s of wall time, long enough for the series request to be
        // answered.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor("the series answer", () -> System.currentTimeMillis() > end);

        // With no series, the loading ring stays shown and the seek bar and stats buttons stay
        // INVISIBLE.
        assertTrue(activity.findViewById(R.id.mailing_base_loading_ring_view).isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mailing_base_seek_bar_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mailing_base_stats_buttons).getVisibility());
    }

    @Test
    public void anInProgressMailingShowsItsSeriesThoughTheMailingFailsAndKeepsItWhenARefreshBringsNone() {
        serveAndSync(TestSupport.mailing(1005, "Flash sale", "-5h", 0, SERIES + "]"));
        // A mailing without a status can't be read: its download fails, its series doesn't.
        serveAgain(TestSupport.mailing(1005, "Flash sale", "-5h", 0, SERIES + "],\"status\":\"\""));
        MailingBaseActivity activity = openDetail(1005);
        assertEquals("200", text(activity, R.id.mailing_stats_opens));

        // The next server answers with no series at all.
        serveAgain(TestSupport.mailing(1005, "Flash sale", "-5h", 0, ""));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.mailing_base_swipe_container);
        // The refresh is set running and the private listener is called directly, as a pull would;
        // the earlier 200 opens must survive a refresh that brings no series.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        TestSupport.waitFor("the refresh", () -> !swipe.isRefreshing());
        assertEquals("200", text(activity, R.id.mailing_stats_opens));
    }

    @Test
    public void theScorecardOfAGoodMailingPraisesEachFigure() {
        // A single link with 120 clicks.
        serveAndSync(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4,
                ",\"clicks\":{\"http://a.example/\":{\"count\":120,\"names\":{}}}"));

        List<String> rows = rows(openScorecard(1001));

        // A mailing that is not a split test gets the brainiac row last.
        assertEquals(List.of(
                row("plus", R.string.mailing_scorecard_opens_best),
                row("plus", R.string.mailing_scorecard_clicks_best),
                row("plus", R.string.mailing_scorecard_shares_best),
                row("plus", R.string.mailing_scorecard_sign_ups_good),
                row("plus", R.string.mailing_scorecard_opt_outs_good),
                row("brainiac", R.string.mailing_scorecard_split_test_no)), rows);
    }

    @Test
    public void theScorecardOfAPoorSplitTestPutsTheSplitTestFirst() {
        // Type "s" marks a split test, which moves its check row to the top, ahead of the five
        // minus rows.
        serveAndSync(TestSupport.mailing(1002, "Winter news", "-40d", 3.1, ",\"type\":\"s\","
                + "\"opens\":{\"devices\":{\"Desktop\":100}},\"clicks\":{\"http://a.example/\":{\"count\":20}},"
                + "\"shares\":{},\"sign_ups\":0,\"opt_outs\":10"));

        List<String> rows = rows(openScorecard(1002));

        assertEquals(List.of(
                row("check", R.string.mailing_scorecard_split_test_yes),
                row("minus", R.string.mailing_scorecard_opens_bad),
                row("minus", R.string.mailing_scorecard_clicks_bad),
                row("minus", R.string.mailing_scorecard_shares_bad),
                row("minus", R.string.mailing_scorecard_sign_ups_bad),
                row("minus", R.string.mailing_scorecard_opt_outs_bad)), rows);
    }

    @Test
    public void theScorecardRoundsRatesBeforeTheirThresholds() {
        // With 10,000 recipients these counts give rates of 22.49% opens, 10.4% clicks, 0.1%
        // shares and 0.38% opt-outs.
        serveAndSync(TestSupport.mailing(1003, "Autumn", "-10d", 6.0, ",\"recipient_count\":10000,"
                + "\"opens\":{\"devices\":{\"Desktop\":2249}},\"clicks\":{\"http://a.example/\":{\"count\":1040}},"
                + "\"shares\":{\"Facebook\":{\"shares\":10}},\"opt_outs\":38"));

        List<String> rows = rows(openScorecard(1003));

        assertEquals(List.of(
                row("plus", R.string.mailing_scorecard_opens_better),
                row("plus", R.string.mailing_scorecard_clicks_better),
                row("minus", R.string.mailing_scorecard_shares_good),
                row("plus", R.string.mailing_scorecard_sign_ups_good),
                row("plus", R.string.mailing_scorecard_opt_outs_good),
                row("brainiac", R.string.mailing_scorecard_split_test_no)), rows);
    }

    @Test
    public void sharingTheDetailMailsAPictureOfTheScreen() throws IOException {
        serveAndSync(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, ""));
        MailingBaseActivity activity = openDetail(1001);

        Bitmap image = share(activity);

        // A shared detail picture has exactly the size of the metrics scroll view.
        View metrics = activity.findViewById(R.id.mailing_base_scroll_view);
        assertEquals(metrics.getWidth(), image.getWidth());
        assertEquals(metrics.getHeight(), image.getHeight());
    }

    @Test
    public void sharingTheScorecardMailsItsHeaderAboveAllItsRows() throws IOException {
        serveAndSync(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, ""));
        MailingScorecardActivity scorecard = openScorecard(1001);

        Bitmap image = share(scorecard);

        ListView list = scorecard.findViewById(R.id.mailing_scorecard_list_view);
        int rowsHeight = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row is measured at exactly the list's width; a height spec of 0 is UNSPECIFIED
            // mode, so each row takes its natural height.
            row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), 0);
            rowsHeight += row.getMeasuredHeight();
        }
        // The scorecard receives its header picture as a file Uri string in "blueBoxImagePath",
        // decoded here like any other file.
        Bitmap header = decode(Uri.parse(scorecard.getIntent().getStringExtra("blueBoxImagePath")));
        assertEquals(list.getWidth(), image.getWidth());
        // The shared picture must be the header stacked on top of every row, the rows off screen
        // included.
        assertEquals(header.getHeight() + rowsHeight, image.getHeight());
    }
}


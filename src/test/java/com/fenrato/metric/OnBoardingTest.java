/*
 * Robolectric UI tests of onboarding: the in-app tour that covers Home once for a signed-in user,
 * and the pre-login pages that lead to the login screen. Setup makes drawing frame-driven by using
 * real draw traversals with a paused choreographer, so time moves only through idle(). It also
 * registers every raw video as a 500 ms clip and records each MediaPlayer made, so video() can
 * look up a player's state by resource id. openHome passes through the post-splash screen, and
 * expandTour checks the pop-up's growth animation. settle hands each content page's TextureView a
 * surface so its video can play, and a watchdog rule turns a hang into a failure.
 */
package com.fenrato.metric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrato.metric.activities.HomeActivity;
import com.fenrato.metric.activities.LoginActivity;
import com.fenrato.metric.activities.OnBoardingActivity;
import com.fenrato.metric.activities.PostSplashActivity;
import com.fenrato.metric.fragments.OnBoardingContentFragment;
import com.fenrato.metric.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnBoardingTest {

    /**
     * Seven raw videos. The first four play on in-app tour pages 1–4 in order, as the first test's
     * VIDEOS[position - 1] lookup shows, and the last three belong to the pre-login pages.
     */
    private static final int[] VIDEOS = {R.raw.metric_android_in_app_animation_1, R.raw.metric_android_in_app_animation_2,
            R.raw.metric_android_in_app_animation_3, R.raw.metric_android_in_app_animation_4,
            R.raw.metric_android_pre_login_animation_1, R.raw.metric_android_pre_login_animation_2,
            R.raw.metric_android_pre_login_animation_3};

    private AccountServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();
    /** The host's players, in the order they were made. */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Fragments already given a surface; HashSet.add returns false for a repeat, so settle calls
     * each page's listener only once.
     */
    private final Set<Fragment> mSurfaced = new HashSet<>();

    /** A hang fails the test instead of stopping the run: a watchdog stops the test's thread after a minute. */
    @Rule
    public final TestRule mHangLimit = (test, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            Thread thread = Thread.currentThread();
            Thread watchdog = new Thread(() -> {
                try {
                    Thread.sleep(60000);
                    thread.stop();
                } catch (InterruptedException finished) {
                    // the test ended in time
                }
            });
            // A daemon watchdog cannot keep the JVM alive after the run ends.
            watchdog.setDaemon(true);
            watchdog.start();
            try {
                test.evaluate();
            } catch (ThreadDeath hang) {
                throw new AssertionError("the main thread hung for a minute", hang);
            } finally {
                watchdog.interrupt();
            }
        }
    };

    @Before
    public void registerVideosAndDrawFrames() {
        // Frames are drawn as a device draws them, one a vsync, and the view animations run in those draws.
        ShadowView.setUseRealDrawTraversals(true);
        // With the choreographer paused, a frame is drawn only when the main looper's clock is
        // moved forward, which idle() does.
        ShadowChoreographer.setPaused(true);
        // MediaPlayer.create(context, resId) in Robolectric plays "android.resource://<package>/<resId>".
        for (int video : VIDEOS) {
            // MediaInfo(500, 0) gives each clip a 500 ms duration and no preparation delay, so a
            // started video has finished within settle's 700 ms idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mContext.getPackageName() + "/" + video),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        // Players are appended as they are created, so video() finds the first one made for a
        // resource.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    @After
    public void stopDrawingAndServer() {
        ShadowView.setUseRealDrawTraversals(false);
        ShadowChoreographer.setPaused(false);
        // Only some tests start a server; the undecodable-video test never does.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Opens the app as a signed-in user: the post-splash screen sends them on to Home. */
    private HomeActivity openHome() {
        // The server and sign-in are made once, so a second openHome in the same test reuses them
        // and sees the preferences the first Home wrote.
        if (mServer == null) {
            mServer = TestSupport.startServer(TestSupport.account(TestSupport.mailing(1001, "Spring sale", "-3d", 7.4, "")));
            TestSupport.signIn(mContext, mServer);
        }
        Activity postSplash = Robolectric.buildActivity(PostSplashActivity.class).setup().get();
        Intent home = shadowOf(postSplash).getNextStartedActivity();
        // The default of true makes the assertion fail if the extra is missing, not only if it is
        // set to true.
        assertFalse(home.getBooleanExtra("showLoadingRingView", true));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        idle(0);
        return activity;
    }

    /** Lets the time pass frame by frame, as on a device. */
    private static void idle(long millis) {
        // Advances one frame delay at a time, so each frame is drawn in turn; the loop runs until
        // the passed time reaches millis, and millis 0 runs no frames at all. The final idle()
        // runs only tasks already due.
        for (long passed = 0; passed < millis; passed += ShadowChoreographer.getFrameDelay().toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the pager settle and hands each new video page its surface, as a device does (Robolectric has none). */
    private void settle(FragmentActivity activity) {
        idle(700);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OnBoardingContentFragment && fragment.getView() != null && mSurfaced.add(fragment)) {
                TextureView video = (TextureView) fragment.getView().findViewById(R.id.on_boarding_content_video_view);
                // Calls the fragment's own listener with a new SurfaceTexture of 300 × 300 px, as
                // the device does once the view is attached; the second idle then lets the video
                // play out.
                video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 300, 300);
            }
        }
        idle(700);
    }

    /**
     * Returns null when no player was made for the resource.
     */
    private ShadowMediaPlayer.State video(int resId) {
        for (ShadowMediaPlayer player : mPlayers) {
            if (player.getSourceResId() == resId) {
                return player.getState();
            }
        }
        return null;
    }

    private View page(ViewPager pager, int position) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private void click(View page, int id) {
        // performClick returns true only when a click listener ran, so an unwired button fails
        // here instead of later.
        assertTrue(page.findViewById(id).performClick());
        idle(700);
    }

    private static boolean locked(HomeActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The tour locks the drawer closed while it shows, and the tests check the lock is lifted
        // when it ends.
        return drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** A finger dragging the pager from right to left. */
    private static void swipeLeft(ViewPager pager) {
        // The finger goes down at 90 % of the width and makes eight moves of a tenth of the width,
        // 10 ms apart. It lifts at t + 90 ms near the left edge, 80 % of the width further left.
        // The X test shows two such swipes reach page 2.
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        int from = pager.getWidth() * 9 / 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, from - 8 * pager.getWidth() / 10, y, 0));
        idle(700);
    }

    /**
     * The tour's pop-up over Home: laid out, the box first sits behind the pop-up; after its 1 s wait it grows over
     * the whole screen, then the pager fades in.
     */
    private ViewPager expandTour(HomeActivity home) {
        View overlay = home.findViewById(R.id.in_app_on_boarding_overlay_layout);
        View pagerLayout = home.findViewById(R.id.in_app_on_boarding_view_pager_layout);
        View box = home.findViewById(R.id.in_app_on_boarding_expanding_view);
        View popup = home.findViewById(R.id.in_app_on_boarding_popup_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(locked(home));
        // At 300 ms the box has been laid out at the pop-up's size and the pager is still
        // invisible.
        idle(300);
        assertEquals(View.INVISIBLE, pagerLayout.getVisibility());
        assertTrue(popup.getWidth() > 0);
        assertEquals(popup.getWidth(), box.getWidth());
        assertEquals(popup.getHeight(), box.getHeight());
        // A further 2500 ms covers the 1 s wait, the growth to the full display and the pager's
        // fade-in; the box then matches the display size at y 0.
        idle(2500);
        Point screen = new Point();
        home.getWindowManager().getDefaultDisplay().getSize(screen);
        assertEquals(screen.x, box.getLayoutParams().width);
        assertEquals(screen.y, box.getLayoutParams().height);
        assertEquals(0f, box.getY(), 0.01f);
        assertEquals(View.VISIBLE, pagerLayout.getVisibility());
        assertEquals(1f, pagerLayout.getAlpha(), 0.01f);
        assertEquals(1f, overlay.getAlpha(), 0.01f);
        return (ViewPager) home.findViewById(R.id.in_app_on_boarding_view_pager);
    }

    @Test
    public void firstOpenShowsTheTourAndItsNextButtonsLeadToTheEnd() {
        HomeActivity home = openHome();
        View overlay = home.findViewById(R.id.in_app_on_boarding_overlay_layout);
        ViewPager pager = expandTour(home);

        // Six pages: page 0 has the get started button, pages 1–4 have next buttons, and page 5
        // has the all done button.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        settle(home);
        int[] texts = {R.string.in_app_on_boarding_content_slide_one_text, R.string.in_app_on_boarding_content_slide_two_text,
                R.string.in_app_on_boarding_content_slide_three_text, R.string.in_app_on_boarding_content_slide_four_text};
        int button = R.id.in_app_on_boarding_get_started_button;
        // For each of positions 1–4, clicks the button on the page before it and checks the pager
        // moved. Page p plays VIDEOS[p - 1], so the check covers the newly selected page's video.
        for (int position = 1; position <= 4; position++) {
            // The page's video has played out once on its own; selecting the page restarts it.
            assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, video(VIDEOS[position - 1]));
            assertTrue(page(pager, position - 1).findViewById(button).performClick());
            assertEquals(position, pager.getCurrentItem());
            assertEquals(ShadowMediaPlayer.State.STARTED, video(VIDEOS[position - 1]));
            View page = page(pager, position);
            assertEquals(home.getString(texts[position - 1]), text(page, R.id.on_boarding_content_body_text_view));
            // Tour pages hide the header that the pre-login pages show.
            assertEquals(View.GONE, page.findViewById(R.id.on_boarding_content_header_text_view).getVisibility());
            settle(home);
            button = R.id.on_boarding_content_next_button;
        }
        click(page(pager, 4), button);
        assertEquals(5, pager.getCurrentItem());
        assertTrue(locked(home));

        click(page(pager, 5), R.id.in_app_on_boarding_all_done_button);
        // The overlay's animator keeps the 0.5 s start delay of its fade-in, so the 0.3 s fade-out ends after 0.8 s.
        idle(300);
        assertTrue(mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("user_has_viewed_in_app_on_boarding", false));
        assertFalse(locked(home));
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(pager.getAdapter());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theXEndsTheTourMidwayAndTheNextOpenShowsNone() {
        HomeActivity home = openHome();
        ViewPager pager = expandTour(home);
        swipeLeft(pager);
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());

        assertTrue(home.findViewById(R.id.in_app_on_boarding_x_button).performClick());
        // One second covers the overlay's fade-out, whose end the all-done test places at 0.8 s.
        idle(1000);
        assertFalse(locked(home));
        assertEquals(View.GONE, home.findViewById(R.id.in_app_on_boarding_overlay_layout).getVisibility());
        assertTrue(mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("user_has_viewed_in_app_on_boarding", false));

        HomeActivity again = openHome();
        // 2500 ms is longer than the tour's wait and expansion took the first time, yet the
        // overlay stays gone.
        idle(2500);
        assertEquals(View.GONE, again.findViewById(R.id.in_app_on_boarding_overlay_layout).getVisibility());
        assertFalse(locked(again));
        assertNull(((ViewPager) again.findViewById(R.id.in_app_on_boarding_view_pager)).getAdapter());
    }

    /** On a small screen of low density the tour's first text fits at no size: it takes the smallest. */
    @Test
    @Config(qualifiers = "w320dp-h480dp-ldpi")
    public void aTextThatFitsAtNoSizeTakesTheSmallest() {
        View page = page(expandTour(openHome()), 0);
        TextView text = (TextView) page.findViewById(R.id.in_app_on_boarding_initial_fragment_text_view);
        // 10 px, the smallest size, times the text size factor 0.9 and the pop-up's 0.65
        assertEquals(10 * 0.9f * 0.65f, text.getTextSize(), 0.01f);
    }

    @Test
    public void thePreLoginPagesLeadToLogin() {
        // A server with no mailings and no sign-in, so the app starts signed out.
        mServer = TestSupport.startServer(TestSupport.account());
        // Signed out, the post-splash screen keeps its way to these pages hidden.
        Activity postSplash = Robolectric.buildActivity(PostSplashActivity.class).setup().get();
        assertEquals(View.GONE, postSplash.findViewById(R.id.post_splash_or_learn_more_button).getVisibility());

        // Built directly, since the post-splash button that leads here is hidden.
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        idle(0);
        ViewPager pager = (ViewPager) onBoarding.findViewById(R.id.on_boarding_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Each row holds the header, the body and the video of pre-login pages 0–2. The videos are
        // not in file order: page 0 plays animation 2, page 1 plays animation 1 and page 2 plays
        // animation 3.
        int[][] pages = {
                {R.string.on_boarding_content_slide_one_header, R.string.on_boarding_content_slide_one_body, R.raw.metric_android_pre_login_animation_2},
                {R.string.on_boarding_content_slide_two_header, R.string.on_boarding_content_slide_two_body, R.raw.metric_android_pre_login_animation_1},
                {R.string.on_boarding_content_slide_three_header, R.string.on_boarding_content_slide_three_body, R.raw.metric_android_pre_login_animation_3}};
        settle(onBoarding);
        for (int position = 0; position < 3; position++) {
            assertEquals(position, pager.getCurrentItem());
            View page = page(pager, position);
            assertEquals(onBoarding.getString(pages[position][0]), text(page, R.id.on_boarding_content_header_text_view));
            assertEquals(onBoarding.getString(pages[position][1]), text(page, R.id.on_boarding_content_body_text_view));
            // Reads the next page's video state before the click, because selecting that page
            // restarts it. The last content page has no next page to check.
            ShadowMediaPlayer.State played = position < 2 ? video(pages[position + 1][2]) : null;
            assertTrue(page.findViewById(R.id.on_boarding_content_next_button).performClick());
            if (position < 2) {
                // The next page's video had played out on its own; selecting the page restarts it.
                assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, played);
                assertEquals(ShadowMediaPlayer.State.STARTED, video(pages[position + 1][2]));
            }
            settle(onBoarding);
        }
        // Page 3 is the last one and holds the log in button instead of next.
        assertEquals(3, pager.getCurrentItem());

        click(page(pager, 3), R.id.on_boarding_log_in_button);
        Intent login = shadowOf(onBoarding).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        WebView webView = (WebView) loginActivity.findViewById(R.id.login_web_view);
        // The login web view opens the stub server's OAuth authorize address.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://localhost:8642/oauth/authorize"));
    }

    @Test
    public void aVideoTheDeviceCannotDecodeLeavesItsPageStillAndTheNextPagePlays() {
        // Preparing this video throws an IOException. It is page 0's video, so page 0 has no
        // playing video, and the test checks that page 1's video still starts after the pager
        // moves.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + mContext.getPackageName() + "/"
                + R.raw.metric_android_pre_login_animation_2), new IOException("no decoder for this video"));
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        settle(onBoarding);
        ViewPager pager = (ViewPager) onBoarding.findViewById(R.id.on_boarding_view_pager);
        assertTrue(page(pager, 0).findViewById(R.id.on_boarding_content_next_button).performClick());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ShadowMediaPlayer.State.STARTED, video(R.raw.metric_android_pre_login_animation_1));
    }
}

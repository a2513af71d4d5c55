/*
 * Hosts the app's main screen: a navigation drawer swaps the main container between two mailing
 * scoreboard fragments and a settings fragment, and the toolbar carries a search field plus sort
 * actions that all act on the scoreboard currently held in mMailingsScoreboardFragment.
 * mLatestPositionSelected and mMenuEnabledState decide whether the options menu is built, so
 * search and sort exist only on the scoreboards. On first run, gated by a flag in the "user_info"
 * preferences, an onboarding overlay fades in. A global layout listener sizes its pop-up text and
 * places an expanding view behind the pop-up. That view then expands, after which a pager of
 * onboarding pages fades in, and finishOnBoarding stores the flag and hides the overlay.
 */
package com.fenrato.metric.activities;

import android.animation.Animator;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.adapters.InAppOnBoardingPagerAdapter;
import com.fenrato.metric.enums.MailingsSortType;
import com.fenrato.metric.fragments.ArchivedMailingsScoreboardFragment;
import com.fenrato.metric.fragments.InAppOnBoardingContentFragment;
import com.fenrato.metric.fragments.MailingsScoreboardFragment;
import com.fenrato.metric.fragments.NavigationDrawerFragment;
import com.fenrato.metric.fragments.SettingsFragment;
import com.fenrato.metric.fragments.UnarchivedMailingsScoreboardFragment;
import com.fenrato.metric.util.ExpandViewAnimation;
import com.fenrato.metric.util.TextAutoResizer;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.FixedSpeedScroller;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Main {@link ActionBarActivity} class for the app
 */
public class HomeActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Key in the "user_info" preferences: read in onCreate and written true in finishOnBoarding,
     * so the overlay keeps appearing on each launch until it has been dismissed once.
     */
    private static final String USER_HAS_VIEWED_IN_APP_ON_BOARDING_KEY = "user_has_viewed_in_app_on_boarding";

    private Toolbar mToolbar;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Target of every search, sort and scroll-to-top call; it is replaced each time position 0 or
     * 1 is chosen and left as is when settings is chosen.
     */
    private MailingsScoreboardFragment mMailingsScoreboardFragment;
    private SettingsFragment mSettingsFragment;

    private SearchView mSearchView;
    private MenuItem mSearchItem;

    /**
     * Set through setMenuEnabled; when false, onCreateOptionsMenu inflates nothing.
     */
    private boolean mMenuEnabledState = true;
    /**
     * Drawer position last chosen; 2 is the settings screen, where the toolbar tap and the search
     * menu are skipped.
     */
    private int mLatestPositionSelected = 0;

    /**
     * Passed to every newly created scoreboard fragment; the mailings_downloaded receiver clears
     * it.
     */
    private boolean mShowLoadingRingView;
    private boolean mUserHasViewedInAppOnBoarding = false;

    private RelativeLayout mInAppOnBoardingLayout;
    private TextView mInAppOnBoardingPopupTextView;
    private RelativeLayout mViewPagerLayout;
    private ViewPager mViewPager;
    private InAppOnBoardingPagerAdapter mAdapter;
    private View mInAppOnBoardingExpandingView;
    private ImageView mViewPagerButtonFirst;
    private ImageView mViewPagerButtonSecond;
    private ImageView mViewPagerButtonThird;
    private ImageView mViewPagerButtonFourth;
    private ImageView mViewPagerButtonFifth;
    private ImageView mViewPagerButtonSixth;
    private ImageButton mXButton;

    private RelativeLayout mInAppOnBoardingPopupLayout;

    /**
     * Screen size in pixels from the default display, handed to ExpandViewAnimation when the
     * onboarding expansion is built.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Bundle.getBoolean yields false when the extra is absent.
        mShowLoadingRingView = getIntent().getExtras().getBoolean("showLoadingRingView");

        setContentView(R.layout.activity_home);

        // Set portrait orientation if needed
        if(getResources().getBoolean(R.bool.portrait_only)){
            // The boolean resource differs per device configuration, so only configurations that
            // set it are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        if (mToolbar != null) {
            ViewCompat.setElevation(mToolbar, 10);
            setSupportActionBar(mToolbar);
        }

        // A tap on the toolbar scrolls the scoreboard list to the top, but not on the settings
        // screen or while the drawer is open.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)   {

                if ((mLatestPositionSelected != 2) && (!mNavigationDrawerFragment.isDrawerOpen())) {
                    mMailingsScoreboardFragment.scrollToTopOfMailingsList();
                }
            }
        });

        try {
            // The toolbar's title TextView is reached through its private mTitleTextView field; if
            // that field is missing or inaccessible the error is logged to Flurry and the title
            // keeps its default font.
            Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(mToolbar);
            titleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            FlurryAgent.onError("TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        // This activity implements NavigationDrawerCallbacks, so drawer selections arrive in
        // onNavigationDrawerItemSelected.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                mToolbar,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Both receivers registered here are unregistered in onDestroy; the two places must stay
        // paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMailingsDownloadedReceiver,
                new IntentFilter("mailings_downloaded"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMailingsStatsDownloadedReceiver,
                new IntentFilter("mailings_stats_downloaded"));

        mInAppOnBoardingLayout = (RelativeLayout)findViewById(R.id.in_app_on_boarding_overlay_layout);
        mInAppOnBoardingPopupLayout = (RelativeLayout)findViewById(R.id.in_app_on_boarding_popup_layout);
        mInAppOnBoardingExpandingView = findViewById(R.id.in_app_on_boarding_expanding_view);

        mInAppOnBoardingPopupTextView = (TextView)findViewById(R.id.in_app_on_boarding_popup_text_view);
        mViewPagerLayout = (RelativeLayout)findViewById(R.id.in_app_on_boarding_view_pager_layout);
        mViewPager = (ViewPager)findViewById(R.id.in_app_on_boarding_view_pager);
        mViewPagerButtonFirst = (ImageView)findViewById(R.id.in_app_on_boarding_view_pager_button_first);
        mViewPagerButtonSecond = (ImageView)findViewById(R.id.in_app_on_boarding_view_pager_button_second);
        mViewPagerButtonThird = (ImageView)findViewById(R.id.in_app_on_boarding_view_pager_button_third);
        mViewPagerButtonFourth = (ImageView)findViewById(R.id.in_app_on_boarding_view_pager_button_fourth);
        mViewPagerButtonFifth = (ImageView)findViewById(R.id.in_app_on_boarding_view_pager_button_fifth);
        mViewPagerButtonSixth = (ImageView)findViewById(R.id.in_app_on_boarding_view_pager_button_sixth);
        mXButton = (ImageButton)findViewById(R.id.in_app_on_boarding_x_button);

        // Defaults to false, so a fresh install with no stored flag shows the onboarding.
        mUserHasViewedInAppOnBoarding = getSharedPreferences("user_info", MODE_PRIVATE).getBoolean(USER_HAS_VIEWED_IN_APP_ON_BOARDING_KEY, false);

        if (!mUserHasViewedInAppOnBoarding) {
            setupInAppOnBoarding();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Update the main content by replacing fragments
        mLatestPositionSelected = position;

        // Each choice builds a new fragment, so scoreboard state is not kept across switches; a
        // position outside 0 to 2 records the position but leaves the container unchanged.
        switch (position) {
            case 0:
                mMailingsScoreboardFragment = new UnarchivedMailingsScoreboardFragment();
                mMailingsScoreboardFragment.setShowLoadingRingView(mShowLoadingRingView);
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, mMailingsScoreboardFragment)
                        .commit();
                break;
            case 1:
                mMailingsScoreboardFragment = new ArchivedMailingsScoreboardFragment();
                mMailingsScoreboardFragment.setShowLoadingRingView(mShowLoadingRingView);
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, mMailingsScoreboardFragment)
                        .commit();
                break;
            case 2:
                mSettingsFragment = new SettingsFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, mSettingsFragment)
                        .commit();
                break;
        }
    }

    /**
     * Hides the toolbar title; called at the end of onCreateOptionsMenu once the search menu is in
     * place.
     */
    public void restoreActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * invalidateOptionsMenu makes the menu be rebuilt, and onCreateOptionsMenu then honours the
     * new flag.
     */
    public void setMenuEnabled(boolean enabled) {
        mMenuEnabledState = enabled;
        invalidateOptionsMenu();
    }

    // Called when search function is executed
    @Override
    protected void onNewIntent(Intent intent) {

        // Copies the query into the search field without submitting it again, then filters the
        // current scoreboard; mSearchView must already exist from onCreateOptionsMenu.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            String searchQuery = intent.getStringExtra(SearchManager.QUERY);
            mSearchView.setQuery(searchQuery, false);
            mMailingsScoreboardFragment.setSearchIsActive(true);
            mMailingsScoreboardFragment.executeSearchQuery(searchQuery);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only show the search menu on the scoreboard screens while the menu is enabled
        if ((mLatestPositionSelected != 2) && (mMenuEnabledState)) {

            getMenuInflater().inflate(R.menu.home, menu);

            // Get the search item from the action bar
            mSearchItem = menu.findItem(R.id.action_search);

            // Set the search icon colour
            mSearchItem.getIcon().setColorFilter(getResources().getColor(R.color.darkest_grey),
                    PorterDuff.Mode.SRC_ATOP);

            // Reset the mailings list when the search view collapses
            MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the search field expand.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing ends the search, logs it and reloads the full list in the
                    // scoreboard.
                    FlurryAgent.logEvent("USER_SEARCHED_MAILINGS",true);
                    mMailingsScoreboardFragment.setSearchIsActive(false);
                    mMailingsScoreboardFragment.updateListOfMailings();
                    return true;
                }
            });

            mSearchView = (SearchView) mSearchItem.getActionView();
            mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Widens the opened search field to MATCH_PARENT so it spans the toolbar.
                    Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) v.getLayoutParams();
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                }
            });

            // Set the voice button icon colour & set up button click listener
            ImageView voiceButtonImageView = (ImageView)mSearchView.findViewById(R.id.search_voice_btn);
            voiceButtonImageView.setColorFilter(getResources().getColor(R.color.darkest_grey));
            voiceButtonImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Calls SearchView's private onVoiceClicked through reflection so the
                        // voice button keeps its built-in action while the event is also logged;
                        // if reflection fails the trace is printed and the event is still logged.
                        Method method = mSearchView.getClass().getDeclaredMethod("onVoiceClicked");
                        method.setAccessible(true);
                        method.invoke(mSearchView);
                    } catch (InvocationTargetException|NoSuchMethodException|IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    FlurryAgent.logEvent("USER_VOICE_SEARCHED_MAILINGS", true);
                }
            });

            // Set the close button icon colour
            ImageView closeButtonImageView = (ImageView)mSearchView.findViewById(R.id.search_close_btn);
            closeButtonImageView.setColorFilter(getResources().getColor(R.color.darkest_grey));

            // Set the magnifier icon colour
            ImageView magIconImageView = (ImageView)mSearchView.findViewById(R.id.search_mag_icon);
            magIconImageView.setColorFilter(getResources().getColor(R.color.darkest_grey));

            // Set the font on the Auto Complete View
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)mSearchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setTypeface(TypefaceManager.getInstance(this).getProximaNovaLightItalic());

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submission to SearchView's default handling;
                    // filtering already happens as the text changes below.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String searchQuery) {
                    // Every change, including clearing the text, filters the scoreboard
                    // immediately.
                    mMailingsScoreboardFragment.setSearchIsActive(true);
                    mMailingsScoreboardFragment.executeSearchQuery(searchQuery);
                    return true;
                }
            });

            mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean queryTextFocused) {
                    // When focus leaves an empty field the item collapses, which runs
                    // onMenuItemActionCollapse and resets the list.
                    if (!queryTextFocused) {
                        if (mSearchView.getQuery().length() == 0) {
                            mSearchItem.collapseActionView();
                        }
                    }
                }
            });

            // Assumes current activity is the searchable activity
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // Supplies the searchable configuration of this activity's component to the search
            // field.
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            // Three spaces precede the hint so that the span below can replace the middle one
            // (index 1 to 2) with the icon, leaving one space on each side of it.
            SpannableStringBuilder searchHint = new SpannableStringBuilder("   ");
            searchHint.append(getString(R.string.search_hint));

            final Drawable iconDrawable = getResources().getDrawable(R.drawable.ic_search_white_24dp);
            iconDrawable.setColorFilter(getResources().getColor(R.color.darkest_grey),
                    PorterDuff.Mode.SRC_ATOP);

            float rawTextSize = searchAutoComplete.getTextSize();
            // The icon is drawn 1.25 times the text size: a 40 px text size gives a 50 px square
            // icon.
            int textSize = (int) (rawTextSize * 1.25);

            iconDrawable.setBounds(0, 0, textSize, textSize);
            searchHint.setSpan(new ImageSpan(iconDrawable), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchAutoComplete.setHint(searchHint);

            restoreActionBar();

            return true;

        } else {
            // On the settings screen or with the menu disabled no items are inflated, so neither
            // the search field nor the sort actions exist.
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // These sort items belong to R.menu.home and so appear only while the scoreboard menu is
        // inflated; other ids go to the superclass.
        if (id == R.id.action_sort_by_date) {
            mMailingsScoreboardFragment.setMailingsSortType(MailingsSortType.SORT_BY_DATE_NEWEST_FIRST);
        } else if (id == R.id.action_sort_by_score) {
            mMailingsScoreboardFragment.setMailingsSortType(MailingsSortType.SORT_BY_SCORE_DESCENDING);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    private BroadcastReceiver mMailingsDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            mShowLoadingRingView = false;  // Set to false so when switching between scoreboards we don't get loading ring popping up again
        }
    };

    private BroadcastReceiver mMailingsStatsDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the receivers registered in onCreate before the activity is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMailingsDownloadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMailingsStatsDownloadedReceiver);
        super.onDestroy();
    }

    private void setupInAppOnBoarding() {

        // The drawer stays locked while the overlay is up; finishOnBoarding unlocks it.
        mNavigationDrawerFragment.lockDrawer();

        // Alpha is set to 0 before the view becomes visible so the fade starts from transparent:
        // 500 ms, after a 500 ms delay.
        mInAppOnBoardingLayout.setAlpha(0);
        mInAppOnBoardingLayout.setVisibility(View.VISIBLE);
        mInAppOnBoardingPopupTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());

        mInAppOnBoardingLayout.animate().alpha(1).setDuration(500).setStartDelay(500).start();

        // The first page indicator is coloured here because the page listener recolours the
        // indicators only when the page changes.
        mViewPagerButtonFirst.setColorFilter(getResources().getColor(R.color.mailings));

        // Try to modify the view pager so it scrolls from page to page
        // slowly. We must get access to the scroller which controls
        // this behaviour through Java reflection, since it is declared
        // as private by the ViewPager.
        try {
            // Any failure here is swallowed, leaving the pager with its default scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), new DecelerateInterpolator());
            mScroller.set(mViewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        mXButton.setColorFilter(getResources().getColor(R.color.mailings));
        mXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnBoarding();
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Highlights the indicator that matches the new page.
                colorViewPagerButtons(position);

                switch (position) {
                    // Only restart video if position argument is one of the pages with a video
                    case 1: case 2: case 3: case 4:
                        InAppOnBoardingContentFragment fragment = (InAppOnBoardingContentFragment)mAdapter.getItem(position);
                        fragment.startVideo();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set after the page listener, using the support fragment manager.
        mAdapter = new InAppOnBoardingPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mAdapter);

        // Add onGlobalLayoutListener to trigger after views in mInAppOnBoardingLayout
        // have been drawn to screen - use for awkward animations for in-app-on-boarding
        // screen display
        mInAppOnBoardingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Starts at 0, so the first layout pass that gives the text view a nonzero width
            // triggers the sizing below.
            private int inAppOnBoardingPopupTextViewPreviousWidth = 0;

            @Override
            public void onGlobalLayout() {

                // Layout passes happen many times; the two checks below are independent and can
                // both run in one pass.
                int width = mInAppOnBoardingPopupTextView.getWidth();

                // Start the expansion once the expanding view matches the pop-up box and is not already animating
                if ((mInAppOnBoardingExpandingView.getWidth() == mInAppOnBoardingPopupLayout.getWidth())
                        && (mInAppOnBoardingExpandingView.getHeight() == mInAppOnBoardingPopupLayout.getHeight())
                        && (mInAppOnBoardingExpandingView.getAnimation() == null)) {

                    // The expansion waits 1000 ms, runs for 500 ms, and is given the screen size
                    // and the pop-up's top adjusted by the status bar height; when it ends, the
                    // pager layout fades in over 500 ms.
                    ExpandViewAnimation expandViewAnimation = new ExpandViewAnimation(mInAppOnBoardingExpandingView, mScreenWidth, mScreenHeight, getRelativeTop(mInAppOnBoardingPopupLayout) - getStatusBarHeight());
                    expandViewAnimation.setDuration(500);
                    expandViewAnimation.setStartOffset(1000);
                    expandViewAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mViewPagerLayout.setAlpha(0);
                            mViewPagerLayout.setVisibility(View.VISIBLE);
                            mViewPagerLayout.animate().alpha(1).setDuration(500).start();
                        }
                        @Override public void onAnimationRepeat(Animation animation) {}
                    });

                    mInAppOnBoardingExpandingView.startAnimation(expandViewAnimation);
                }

                // Runs again only when the text view width changes, so repeated passes at the same
                // width do not resize the text.
                if (width != inAppOnBoardingPopupTextViewPreviousWidth) {

                    // Only recalculate the text size when the width of the pop-up text view changes
                    inAppOnBoardingPopupTextViewPreviousWidth = width;

                    // Use the Auto resize function to get the maximum text size that fits inside the view
                    float inAppOnBoardingPopupTextViewTextSize = TextAutoResizer.getTextSizeToFit(
                            mInAppOnBoardingPopupTextView.getText().toString(),
                            mInAppOnBoardingPopupTextView.getTypeface(),
                            width,
                            1000,
                            500.0f,
                            10.0f,
                            5, false, 0);

                    // Retrieve the factor so the text size is not at the absolute
                    // maximum, but slightly smaller.
                    TypedValue outValue = new TypedValue();
                    // The fitted size is scaled by a resource factor and then by 0.65: with a
                    // fitted size of 40 px and a factor of 0.9, 40 × 0.9 × 0.65 gives 23.4 px.
                    getResources().getValue(R.dimen.onboarding_text_size_percent, outValue, true);
                    float onboardingTextSizeFactor = outValue.getFloat();

                    inAppOnBoardingPopupTextViewTextSize = inAppOnBoardingPopupTextViewTextSize * onboardingTextSizeFactor;

                    // Convenience variable for making the popup text view smaller
                    float TEXT_POPUP_SIZE_FACTOR = 0.65f;

                    // When done, set the position of the expanding view behind the pop-up box so the expansion effect will be right
                    mInAppOnBoardingPopupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, inAppOnBoardingPopupTextViewTextSize*TEXT_POPUP_SIZE_FACTOR);
                    // The expanding view is placed over the pop-up using offsets summed up to the
                    // root; Y also has the status bar height removed, so a pop-up top of 400 with
                    // a 75 px status bar gives Y = 325.
                    mInAppOnBoardingExpandingView.setX(getRelativeLeft(mInAppOnBoardingPopupLayout));
                    mInAppOnBoardingExpandingView.setY(getRelativeTop(mInAppOnBoardingPopupLayout) - getStatusBarHeight());

                    // Set the size of the expanding view
                    RelativeLayout.LayoutParams inAppOnBoardingExpandingViewLayoutParams = (RelativeLayout.LayoutParams)mInAppOnBoardingExpandingView.getLayoutParams();
                    // Copying the pop-up size here is what makes the size check above pass on the
                    // next layout pass.
                    inAppOnBoardingExpandingViewLayoutParams.width = mInAppOnBoardingPopupLayout.getWidth();
                    inAppOnBoardingExpandingViewLayoutParams.height = mInAppOnBoardingPopupLayout.getHeight();
                    mInAppOnBoardingExpandingView.setLayoutParams(inAppOnBoardingExpandingViewLayoutParams);
                }
            }
        });
    }

    public void scrollViewPagerToNextPage() {
        // Animates one page forward; ViewPager clamps the index, so calling this on the last page
        // keeps the pager on that page.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
    }

    public void finishOnBoarding() {
        // The flag is saved with apply, which writes asynchronously. The drawer is then unlocked
        // and the overlay fades out over 300 ms; only when the fade ends is the overlay set to
        // GONE and the pager's adapter detached.
        SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_HAS_VIEWED_IN_APP_ON_BOARDING_KEY, true);
        editor.apply();

        mNavigationDrawerFragment.unlockDrawer();
        mInAppOnBoardingLayout.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                mInAppOnBoardingLayout.setVisibility(View.GONE);
                mViewPager.setAdapter(null);
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        }).start();
    }

    // Function to get top (y) value relative to top parent (root view)
    private int getRelativeTop(View myView) {
        // Adds each view's top to that of its parent, moving up until the parent is the root view;
        // the root's own top is not added. A view 20 px into a parent that sits 100 px into the
        // root gives 120.
        if (myView.getParent() == myView.getRootView()) {
            return myView.getTop();
        } else {
            return myView.getTop() + getRelativeTop((View)myView.getParent());
        }
    }

    // Function to get left (x) value relative to top parent (root view)
    private int getRelativeLeft(View myView) {
        // Same recursion as getRelativeTop, but summing left offsets.
        if (myView.getParent() == myView.getRootView()) {
            return myView.getLeft();
        } else {
            return myView.getLeft() + getRelativeLeft((View)myView.getParent());
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; if no such resource is
        // found the result stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // Function to recolor the buttons on the ViewPager when
    // page scrolls
    private void colorViewPagerButtons(int positionSelected) {

        // Exactly one of the six indicators gets the mailings colour and the other five turn
        // white; a position outside 0 to 5 leaves all of them unchanged.
        switch (positionSelected) {
            case 0:
                mViewPagerButtonFirst.setColorFilter(getResources().getColor(R.color.mailings));
                mViewPagerButtonSecond.setColorFilter(Color.WHITE);
                mViewPagerButtonThird.setColorFilter(Color.WHITE);
                mViewPagerButtonFourth.setColorFilter(Color.WHITE);
                mViewPagerButtonFifth.setColorFilter(Color.WHITE);
                mViewPagerButtonSixth.setColorFilter(Color.WHITE);
                break;
            case 1:
                mViewPagerButtonFirst.setColorFilter(Color.WHITE);
                mViewPagerButtonSecond.setColorFilter(getResources().getColor(R.color.mailings));
                mViewPagerButtonThird.setColorFilter(Color.WHITE);
                mViewPagerButtonFourth.setColorFilter(Color.WHITE);
                mViewPagerButtonFifth.setColorFilter(Color.WHITE);
                mViewPagerButtonSixth.setColorFilter(Color.WHITE);
                break;
            case 2:
                mViewPagerButtonFirst.setColorFilter(Color.WHITE);
                mViewPagerButtonSecond.setColorFilter(Color.WHITE);
                mViewPagerButtonThird.setColorFilter(getResources().getColor(R.color.mailings));
                mViewPagerButtonFourth.setColorFilter(Color.WHITE);
                mViewPagerButtonFifth.setColorFilter(Color.WHITE);
                mViewPagerButtonSixth.setColorFilter(Color.WHITE);
                break;
            case 3:
                mViewPagerButtonFirst.setColorFilter(Color.WHITE);
                mViewPagerButtonSecond.setColorFilter(Color.WHITE);
                mViewPagerButtonThird.setColorFilter(Color.WHITE);
                mViewPagerButtonFourth.setColorFilter(getResources().getColor(R.color.mailings));
                mViewPagerButtonFifth.setColorFilter(Color.WHITE);
                mViewPagerButtonSixth.setColorFilter(Color.WHITE);
                break;
            case 4:
                mViewPagerButtonFirst.setColorFilter(Color.WHITE);
                mViewPagerButtonSecond.setColorFilter(Color.WHITE);
                mViewPagerButtonThird.setColorFilter(Color.WHITE);
                mViewPagerButtonFourth.setColorFilter(Color.WHITE);
                mViewPagerButtonFifth.setColorFilter(getResources().getColor(R.color.mailings));
                mViewPagerButtonSixth.setColorFilter(Color.WHITE);
                break;
            case 5:
                mViewPagerButtonFirst.setColorFilter(Color.WHITE);
                mViewPagerButtonSecond.setColorFilter(Color.WHITE);
                mViewPagerButtonThird.setColorFilter(Color.WHITE);
                mViewPagerButtonFourth.setColorFilter(Color.WHITE);
                mViewPagerButtonFifth.setColorFilter(Color.WHITE);
                mViewPagerButtonSixth.setColorFilter(getResources().getColor(R.color.mailings));
                break;
        }
    }
}

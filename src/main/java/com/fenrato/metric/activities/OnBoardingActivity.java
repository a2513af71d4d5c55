package com.fenrato.metric.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fenrato.metric.R;
import com.fenrato.metric.adapters.OnBoardingPagerAdapter;
import com.fenrato.metric.fragments.OnBoardingContentFragment;
import com.fenrato.metric.views.FixedSpeedScroller;

import java.lang.reflect.Field;

/**
 * Activity to scroll through PageViews
 */
public class OnBoardingActivity extends FragmentActivity {

    /**
     * ViewPager to scroll easily through an onboarding content
     */
    private ViewPager mViewPager;

    /**
     * Onboarding pager adapter to present fragments for each page
     */
    private OnBoardingPagerAdapter mAdapter;

    /**
     * ViewPager buttons to indicate the current onboarding page being displayed
     */
    private ImageView mViewPagerButtonFirst, mViewPagerButtonSecond, mViewPagerButtonThird, mViewPagerButtonFourth;

    /**
     * Called when the activity is starting, this is where most initialization should go:
     * calling setContentView(int) to inflate the activity's UI, and using findViewById(int) to
     * programmatically interact with widgets in the UI.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     *     then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super onCreate
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_on_boarding);

        // Check if application should only have portrait orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Initialize ViewPager
        mViewPager = (ViewPager) findViewById(R.id.on_boarding_view_pager);
        // Obtain references to viewpager buttons
        mViewPagerButtonFirst = (ImageView) findViewById(R.id.on_boarding_view_pager_button_first);
        // There are four indicator dots, and colorViewPagerButtons assumes exactly four pages at
        // positions 0 to 3.
        mViewPagerButtonSecond = (ImageView) findViewById(R.id.on_boarding_view_pager_button_second);
        mViewPagerButtonThird = (ImageView) findViewById(R.id.on_boarding_view_pager_button_third);
        // The first dot is colored here because onPageSelected does not fire for the initial page.
        // The scroller swap below relies on ViewPager's private mScroller field; if the field is
        // missing or cannot be set, the default scroller and animation speed remain.
        mViewPagerButtonFourth = (ImageView) findViewById(R.id.on_boarding_view_pager_button_fourth);
        // Change color of the first viewpager button of the selected item
        mViewPagerButtonFirst.setColorFilter(getResources().getColor(R.color.mailings));


        // Replace the ViewPager scroller with a custom one to control the swiping animation
        try {
            // Get private field
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            // Set accessible field to modify it
            mScroller.setAccessible(true);
            // Initialize custom scroller
            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), new DecelerateInterpolator());
            // Set scroller
            mScroller.set(mViewPager, scroller);
        } catch (NoSuchFieldException|IllegalArgumentException|IllegalAccessException ignored) {
            // Ignore exceptions
        }

        // Hook up a listener to the PagerView to change the buttons style
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             * @param position position of the page
             * @param positionOffset offset of the page
             * @param positionOffsetPixels offset in pixels
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Empty
            }

            /**
             * @param position position of the new page being selected
             */
            @Override
            public void onPageSelected(int position) {
                // Set the colored viewpager button depending on the position
                colorViewPagerButtons(position);

                // Start the video of the first three pages
                switch (position) {
                    // Pages 0 to 2 carry videos. Page 3 has none, so selecting it starts nothing.
                    case 0:
                    case 1:
                    case 2:
                        // The cast holds only as long as the adapter returns
                        // OnBoardingContentFragment instances for positions 0 to 2.
                        OnBoardingContentFragment fragment = (OnBoardingContentFragment) mAdapter.getItem(position);
                        fragment.startVideo();
                        break;
                }
            }

            /**
             * @param state state of the new page being scrolled to
             */
            @Override
            public void onPageScrollStateChanged(int state) {
                // Empty
            }
        });

        // Create adapter and attach it to PagerView
        mAdapter = new OnBoardingPagerAdapter(getSupportFragmentManager(), this);
        // The listener reads mAdapter, which is assigned before setAdapter, so no page change can
        // reach the listener while mAdapter is still null.
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * Change current item of the viewpager to next view
     */
    public void scrollViewPagerToNextPage() {
        // Get the next page in the ViewPager
        int nextPage = mViewPager.getCurrentItem() + 1;
        // Scroll smoothly to specified page in adapter
        mViewPager.setCurrentItem(nextPage, true);
    }

    /**
     * Color selected viewpager page to a different color
     *
     * @param positionSelected position selected by user
     */
    private void colorViewPagerButtons(int positionSelected) {
        // Handle each case using switch statement
        switch (positionSelected) {
            // Exactly one dot gets the mailings color and the rest turn white. Positions outside 0
            // to 3 leave every dot unchanged.
            case 0:
                mViewPagerButtonFirst.setColorFilter(getResources().getColor(R.color.mailings));
                mViewPagerButtonSecond.setColorFilter(Color.WHITE);
                mViewPagerButtonThird.setColorFilter(Color.WHITE);
                mViewPagerButtonFourth.setColorFilter(Color.WHITE);
                break;
            case 1:
                mViewPagerButtonFirst.setColorFilter(Color.WHITE);
                mViewPagerButtonSecond.setColorFilter(getResources().getColor(R.color.mailings));
                mViewPagerButtonThird.setColorFilter(Color.WHITE);
                mViewPagerButtonFourth.setColorFilter(Color.WHITE);
                break;
            case 2:
                mViewPagerButtonFirst.setColorFilter(Color.WHITE);
                mViewPagerButtonSecond.setColorFilter(Color.WHITE);
                mViewPagerButtonThird.setColorFilter(getResources().getColor(R.color.mailings));
                mViewPagerButtonFourth.setColorFilter(Color.WHITE);
                break;
            case 3:
                mViewPagerButtonFirst.setColorFilter(Color.WHITE);
                mViewPagerButtonSecond.setColorFilter(Color.WHITE);
                mViewPagerButtonThird.setColorFilter(Color.WHITE);
                mViewPagerButtonFourth.setColorFilter(getResources().getColor(R.color.mailings));
                break;
        }
    }

}

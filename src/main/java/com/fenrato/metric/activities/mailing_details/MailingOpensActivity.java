/*
 * Shows the opens breakdown of one mailing as two swipeable tabs. onCreate reads the mailing ID
 * and the share image path from the launching intent's extras and hands both to
 * MailingOpensPagerAdapter, which supplies the ViewPager's pages. The sliding tab layout is then
 * bound to that ViewPager and logs a Flurry event each time a tab is selected. The extras must be
 * present, because getExtras() is used without a check.
 */
package com.fenrato.metric.activities.mailing_details;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.adapters.mailing_details.MailingOpensPagerAdapter;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.FittingSlidingTabLayout;

import java.lang.reflect.Field;

public class MailingOpensActivity extends ActionBarActivity {

    /**
     * Read once from the "mailingID" extra and only passed on to the pager adapter.
     */
    private long mMailingID;

    private FittingSlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private MailingOpensPagerAdapter mMailingOpensPagerAdapter;

    /**
     * Only forwarded to the pager adapter; nothing in this activity opens the path itself.
     */
    private String mBlueBoxImagePath;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same layout as MailingSharesActivity, so both depend on its toolbar, tab layout and
        // view pager ids.
        setContentView(R.layout.activity_mailing_details);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // This check guards only setSupportActionBar; the action bar calls and the reflection
        // below still expect the layout to provide the toolbar.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Opens");

     // set the toolbar title typeface
        try {
        	// The toolbar's title TextView is private, so reflection is used to reach it; if the
        	// field is missing or inaccessible, a Flurry error is logged and the title keeps its
        	// default typeface.
        	Field titleField = mToolbar.getClass().getDeclaredField("mTitleTextView");
        	titleField.setAccessible(true);
        	
        	TextView titleTextView = (TextView) titleField.get(mToolbar);
        	
        	titleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        	
        } catch (NoSuchFieldException | IllegalAccessException e) {
        	
        	FlurryAgent.onError("TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        	
        }
        
        // The true flag makes this a timed Flurry event.
        FlurryAgent.logEvent("USER_ACCESSED_OPEN_DETAILS", true);

        // get mailing ID that was passed to this activity from the previous one
        mMailingID = this.getIntent().getExtras().getLong("mailingID");

        // get blue box share image
        mBlueBoxImagePath = this.getIntent().getExtras().getString("blueBoxImagePath");

        mMailingOpensPagerAdapter = new MailingOpensPagerAdapter(getSupportFragmentManager(), this, mMailingID, mBlueBoxImagePath);

        mSlidingTabLayout = (FittingSlidingTabLayout) findViewById(R.id.mailing_details_sliding_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.mailing_details_view_pager);

        mViewPager.setAdapter(mMailingOpensPagerAdapter);

        // Only page selection is tracked; the scroll callbacks are left empty.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each of the two tab positions logs its own timed event, and any other position
                // logs nothing.
                switch (position) {
                    case 0:
                        FlurryAgent.logEvent("USER_ACCESSED_OPENS_DEVICE_DETAILS", true);
                        break;
                    case 1:
                        FlurryAgent.logEvent("USER_ACCESSED_OPENS_CLIENT_DETAILS", true);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Two tabs, matching the two positions handled in onPageSelected; the ViewPager is
        // attached only after the tab count and colours are set.
        mSlidingTabLayout.setNumberOfTabs(2);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.opens));
        mSlidingTabLayout.setDividerColors(getResources().getColor(R.color.mailing_details_tab_divider));
        mSlidingTabLayout.setColorStateListResourceID(R.color.opens_color_selector);
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate acts as a back press; every other item goes to the
            // superclass, whose result is returned.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}

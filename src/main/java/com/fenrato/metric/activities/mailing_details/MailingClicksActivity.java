/*
 * Shows the click details of one mailing as two swipeable pages, with a tab strip above them.
 * onCreate sets up the toolbar, reads the mailing ID and an image path from the Intent, and hands
 * them with the fragment manager to a pager adapter that builds the pages. The ViewPager gets that
 * adapter, and the tab strip is configured and then bound to the pager. Flurry receives a timed
 * event when the screen opens and another each time a tab is selected.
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
import com.fenrato.metric.adapters.mailing_details.MailingClicksPagerAdapter;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.FittingSlidingTabLayout;

import java.lang.reflect.Field;

public class MailingClicksActivity extends ActionBarActivity {
    
    // Toolbar
    private Toolbar mToolbar;
    
    private long mMailingID;
    private String mBlueBoxImagePath;
    
    private MailingClicksPagerAdapter mMailingClicksPagerAdapter;
    private ViewPager mViewPager;
    private FittingSlidingTabLayout mSlidingTabLayout;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The layout is the shared mailing-details one, so the tab strip and pager IDs looked up
        // below must exist in it.
        setContentView( R.layout.activity_mailing_details );
    
        // Lock to portrait when the resources ask for it
        if(this.getResources().getBoolean(R.bool.portrait_only)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // Use the custom toolbar as the action bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Clicks");
        
        // The title is a private Toolbar field, reached by reflection; a failed lookup only
        // reports an error to Flurry and keeps the default font.
        try {
            Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(mToolbar);
            titleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            FlurryAgent.onError( "TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        }
    
        // Passing true starts a timed Flurry event, so its duration is measured from this point.
        FlurryAgent.logEvent( "USER_ACCESSED_CLICK_DETAILS", true );
        
        // getLong returns 0 when the mailingID extra is absent; both values are passed unchanged
        // to the adapter, which needs them at construction.
        mMailingID = getIntent().getExtras().getLong("mailingID");
        mBlueBoxImagePath = getIntent().getExtras().getString("blueBoxImagePath");
        mMailingClicksPagerAdapter = new MailingClicksPagerAdapter(getSupportFragmentManager(), this, mMailingID, mBlueBoxImagePath);
        
        mSlidingTabLayout = (FittingSlidingTabLayout) findViewById(R.id.mailing_details_sliding_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.mailing_details_view_pager);
    
        mViewPager.setAdapter(mMailingClicksPagerAdapter);
    
        // The listener is registered on the tab strip, not directly on the pager; only page
        // selections are logged, and the scroll callbacks are left empty.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels) {
            }
        
            @Override
            public void onPageSelected(int position) {
                // Position 0 is logged as the map page and position 1 as the list page; any other
                // position is ignored, which fits the two tabs declared below.
                switch( position ) {
                    case 0:
                        FlurryAgent.logEvent("USER_ACCESSED_CLICK_MAP_DETAILS", true);
                        break;
                    case 1:
                        FlurryAgent.logEvent("USER_ACCESSED_CLICK_LIST_DETAILS", true);
                        break;
                    default:
                        break;
                }
            }
        
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    
        // Additional modifications to page properties
        mSlidingTabLayout.setNumberOfTabs(2);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.clicks));
        mSlidingTabLayout.setDividerColors(getResources().getColor(R.color.mailing_details_tab_divider));
        mSlidingTabLayout.setColorStateListResourceID(R.color.clicks_color_selector);
        // Binding comes last, after the tab count, colors and selector are set and after the pager
        // has its adapter, so the strip is attached with its final settings.
        mSlidingTabLayout.setViewPager(mViewPager);
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The toolbar's Up arrow calls onBackPressed, so it behaves exactly like Back; other items
        // go to the superclass.
        switch ( item.getItemId() ) {
            // Event when the toolbar's HOME/UP button is selected
            case android.R.id.home:
                // Backpress on the back button press so that it functions the same way
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected( item );
        }
        return true;
    }
}

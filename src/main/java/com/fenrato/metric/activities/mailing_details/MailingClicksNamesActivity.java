package com.fenrato.metric.activities.mailing_details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.adapters.mailing_details.MailingDetailsClicksNameAdapter;
import com.fenrato.metric.models.MailingClicksLink;
import com.fenrato.metric.models.MailingClicksName;
import com.fenrato.metric.models.MailingDetailsClicksNameItem;
import com.fenrato.metric.models.comparators.SortMailingDetailsClicksNameItemsByValueDescending;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.ScreenshotHelper;
import com.fenrato.metric.util.TypefaceManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows how often each name was clicked for one link of one mailing, with totals in a header. It
 * expects the extras "mailingID", "blueBoxImagePath" and "mailingClicksLinkURL", and reloads from
 * the local store whenever a "mailing_updated" broadcast arrives.
 */
public class MailingClicksNamesActivity extends ActionBarActivity {

    private long mMailingID;

    private ListView mListView;
    private MailingDetailsClicksNameAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    private RelativeLayout mDescriptionLayout;

    private TextView mTotalClicksTextView;
    private TextView mTotalClicksAcrossTextView;
    private TextView mTotalLinksTextView;
    private TextView mLinksTextView;

    private MenuItem mSharingItem;

    private String mBlueBoxImagePath;
    private String mMailingClicksLinkURL;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailing_clicks_names);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Click list");
        
        // set the toolbar title typeface
        try {
        	// This runs after setTitle, which is what creates the toolbar's title view. If the
        	// private field is not found, the title keeps its default typeface and the failure is
        	// only logged to analytics.
        	Field titleField = mToolbar.getClass().getDeclaredField("mTitleTextView");
        	titleField.setAccessible(true);
        	
        	TextView titleTextView = (TextView) titleField.get(mToolbar);
        	
        	titleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        	
        } catch (NoSuchFieldException | IllegalAccessException e) {
        	
        	FlurryAgent.onError("TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        	
        }
        
        // register local broadcast receiver to update list
        LocalBroadcastManager.getInstance(this).registerReceiver(mMailingUpdatedReceiver,
                new IntentFilter("mailing_updated")
        );

        // get mailing ID that was passed to this activity from the previous one
        mMailingID = this.getIntent().getExtras().getLong("mailingID");

        // get blue box share image
        mBlueBoxImagePath = this.getIntent().getExtras().getString("blueBoxImagePath");

        // The mailing ID and this URL together select the link row in generateList. getExtras
        // returns null when the caller passed no extras, so these reads require them, and a
        // missing "mailingID" reads as 0.
        mMailingClicksLinkURL = this.getIntent().getExtras().getString("mailingClicksLinkURL");

        // find ListView
        mListView = (ListView) findViewById(R.id.mailing_clicks_names_list_view);

        // find pull down to refresh layout
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.mailing_clicks_names_swipe_container);

        // set pull down to refresh listener
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // The spinner stays on until the receiver gets the next "mailing_updated" broadcast.
            @Override
            public void onRefresh() {

                // request an update of this mailing
                MailingsManager.getInstance(MailingClicksNamesActivity.this).updateMailingWithID(mMailingID);

                // indicate that a refresh is in progress
                mSwipeLayout.setRefreshing(true);

            }
        });

        // configure the pull down to refresh layout
        mSwipeLayout.setColorSchemeResources(R.color.mailings, R.color.archive, R.color.mailings, R.color.settings);

        mDescriptionLayout = (RelativeLayout) findViewById(R.id.mailing_clicks_names_description_layout);

        mTotalClicksTextView = (TextView) findViewById(R.id.mailing_clicks_names_click_count_text_view);
        mTotalClicksAcrossTextView = (TextView) findViewById(R.id.mailing_clicks_names_total_clicks_across_text_view);
        mTotalLinksTextView = (TextView) findViewById(R.id.mailing_clicks_names_link_count_text_view);
        mLinksTextView = (TextView) findViewById(R.id.mailing_clicks_names_links_text_view);

        mTotalClicksTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaBold());
        mTotalClicksAcrossTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        mTotalLinksTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaBold());
        mLinksTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());

        // This runs before onCreateOptionsMenu, which withdraws the share item of an empty list.
        ArrayList<MailingDetailsClicksNameItem> clicksNameItems = generateList();
        mAdapter = new MailingDetailsClicksNameAdapter(this, clicksNameItems);
        // This lets the clear and addAll in the receiver redraw the list without an explicit
        // notify.
        mAdapter.setNotifyOnChange(true);
        mListView.setAdapter(mAdapter);
    }
    
    /**
     * The receiver was registered in onCreate and refers to this activity's views, so it is
     * removed before destruction completes.
     */
    @Override
    public void onDestroy() {
        // unregister local broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMailingUpdatedReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Reads the click names for the selected link, updates the header counts, and returns the rows
     * sorted by click count, highest first. Only the first matching link row is used, and if none
     * matches, get(0) throws.
     */
    private ArrayList<MailingDetailsClicksNameItem> generateList() {

        ArrayList<MailingDetailsClicksNameItem> clicksNameItems = new ArrayList<>();

        List<MailingClicksLink> links = MailingClicksLink.find(MailingClicksLink.class, "Mailing_ID = ? AND Click_Link = ?", String.valueOf(mMailingID), mMailingClicksLinkURL);

        List<MailingClicksName> clicksNames = MailingClicksName.find(MailingClicksName.class, "Mailing_Clicks_Link_ID = ?", String.valueOf(links.get(0).getId()));

        int totalClicks = 0;

        if (!clicksNames.isEmpty()) {
            for (MailingClicksName name : clicksNames) {

                // For example, names with 3 and 1 clicks give a total of 4 and a count of 2. The
                // second figure is the number of name rows.
                totalClicks += name.getClickCount();
                clicksNameItems.add(new MailingDetailsClicksNameItem(name.getClickName(), name.getClickCount()));

            }
        }
        if (mSharingItem != null) {
            // the item follows the list, so a refresh that brings names puts it back; on the first
            // call from onCreate the menu is not created yet and onCreateOptionsMenu withdraws it
            mSharingItem.setVisible(!clicksNames.isEmpty());
            mSharingItem.setEnabled(!clicksNames.isEmpty());
        }
        

        // sort the list by the number of clicks
        Collections.sort(clicksNameItems, new SortMailingDetailsClicksNameItemsByValueDescending());

        // US grouping is fixed regardless of the device locale, so 12345 shows as "12,345".
        mTotalClicksTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(totalClicks));
        mTotalLinksTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(clicksNames.size()));

        // Singular labels for exactly one, plural otherwise, so a refresh sets them again.
        mTotalClicksAcrossTextView.setText(totalClicks == 1 ? " total click across " : " total clicks across ");
        mLinksTextView.setText(clicksNames.size() == 1 ? " link" : " links");

        return clicksNameItems;
    }

    // receiver to catch mailing updated broadcasts
    protected BroadcastReceiver mMailingUpdatedReceiver = new BroadcastReceiver() {
        // Any "mailing_updated" broadcast triggers a full reload. The intent's contents are not
        // checked against this mailing.
        @Override
        public void onReceive(Context context, Intent intent) {
            // fetches updated mailings and dumps them into a fresh array
            ArrayList<MailingDetailsClicksNameItem> clicksNameItems = generateList();
            
            // Rows are replaced, not merged, so names missing after the update disappear from the
            // list.
            mAdapter.clear();

            // move the array contents into the controlling adapter
            mAdapter.addAll(clicksNameItems);

            // update finished so cancel the refresh indicator
            mSwipeLayout.setRefreshing(false);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sharing_menu, menu);

        mSharingItem = menu.findItem(R.id.menu_action_share);
        if (mAdapter.isEmpty()) {
            mSharingItem.setVisible(false);
            mSharingItem.setEnabled(false);
        }

        // SRC_ATOP tints the icon with the grey while keeping its transparent areas.
        mSharingItem.getIcon().setColorFilter(getResources().getColor(R.color.darkest_grey), PorterDuff.Mode.SRC_ATOP);

        mSharingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // analytics
                Map<String, String> analyticsParams = new HashMap<>();
                analyticsParams.put("SHARED_MAILING_TYPE", "CLICK_LIST");
                FlurryAgent.logEvent("SHARE_BUTTON_PRESSED", analyticsParams, true);

                // create email intent
                Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("image/png");
                emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));

                // save screen shot of the listview and other views to a bitmap
                Bitmap summaryHeaderView = ScreenshotHelper.captureScreen(mDescriptionLayout);
                Bitmap listViewClicks = ScreenshotHelper.getWholeListViewItemsToBitmap(mListView);

                // get blue box path and save as bitmap
                try {
                    // If the image can't be read, the combining is skipped and the attachment is
                    // only the list image, since listViewClicks is reassigned only after both
                    // combines succeed.
                    Bitmap blueBoxBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(mBlueBoxImagePath));

                    // join all three bitmaps
                    Bitmap combinedHeader = ScreenshotHelper.combineImages(blueBoxBitmap, summaryHeaderView);
                    listViewClicks = ScreenshotHelper.combineImages(combinedHeader, listViewClicks);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // save bitmap to phone and get the path back
                try {
                    // If saving fails, the chooser still opens, with no attachment.
                    Uri savedURI = ScreenshotHelper.saveImage(listViewClicks);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, savedURI);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // start the intent
                startActivity(Intent.createChooser(emailIntent, "Send email..."));

                // Returning true consumes the click, so no other handling of the item runs.
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);

    }

}

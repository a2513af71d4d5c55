package com.fenrato.metric.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.adapters.MailingScorecardAdapter;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.models.MailingScorecardItem;
import com.fenrato.metric.util.ScreenshotHelper;
import com.fenrato.metric.util.TypefaceManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that contains all the scorecard items of a particular mailing
 */
public class MailingScorecardActivity extends ActionBarActivity {

    /**
     * Toolbar
     */
    private Toolbar mToolbar;

    /**
     * Mailing
     */
    private Mailing mMailing;

    /**
     * BlueBox image path
     * Used to combine the screenshot with the blue box
     */
    private String mBlueBoxImagePath;

    /**
     * List view containing the scorecard items
     */
    private ListView mListView;

    /**
     * Scorecard adapter and collection of scorecard items
     */
    private MailingScorecardAdapter mMailingScorecardAdapter;
    /**
     * List order is display order: five metric rows in compute order, with the split-test row
     * placed either first or last.
     */
    private ArrayList<MailingScorecardItem> mMailingScorecardItems;

    /**
     * Sharing button
     */
    private MenuItem mSharingItem;

    /**
     * Called when the activity is starting, this is where most initialization should go:
     * calling setContentView(int) to inflate the activity's UI, and using findViewById(int) to
     * programmatically interact with widgets in the UI.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     *                           then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super onCreate
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_mailing_scorecard);

        // Stat event
        FlurryAgent.logEvent("USER_CHECKED_SCORECARD", true);

        // Check if application should only have portrait orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set support actionbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set before the reflection below because Toolbar creates its mTitleTextView
        // only once a title exists. If that private field is not found, the default font stays and
        // a Flurry error is logged.
        if (mToolbar != null) {
            // Enable support action bar
            setSupportActionBar(mToolbar);
        }
        // Enable arrow back home as button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Enable title
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Set title
        getSupportActionBar().setTitle("Scorecard");

        // JAVA Reflection to access mTitleTextView field from Toolbar
        // To set a custom font on the title
        try {
            // Retrieve field
            Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
            // Set accessible
            f.setAccessible(true);
            // Get TitleTextView
            TextView titleTextView = (TextView) f.get(mToolbar);
            // Set custom Typeface
            titleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Send error flurry
            FlurryAgent.onError("TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", this.getLocalClassName());
        }

        // Retrieve mailing id from extra passed in bundle, use this id to reference the mailing
        long mailingID = getIntent().getExtras().getLong("mailingID");
        // Both "mailingID" and "blueBoxImagePath" are read from the intent extras. A missing
        // mailingID defaults to 0, and every compute method below dereferences mMailing.
        mMailing = Mailing.findById(Mailing.class, mailingID);

        // Retrieve image path for blue box
        mBlueBoxImagePath = getIntent().getExtras().getString("blueBoxImagePath");

        // Obtain reference to ListView to render scorecards
        mListView = (ListView) findViewById(R.id.mailing_scorecard_list_view);

        // Initialize scorecard items array
        mMailingScorecardItems = new ArrayList<>(6);

        // Verify metrics for mailing
        computeOpensResult();
        // Each compute method appends exactly one row, so the order of these calls is the
        // on-screen order.
        computeClicksResult();
        computeSharesResult();
        computeSignUpsResult();
        // The split-test result is computed last because it may insert its row at index 0, ahead
        // of the five metric rows.
        computeOptOutsResult();

        // Compute A/B testing result
        computeSplitTestingResult();

        // Create adapter and set it to the ListView
        mMailingScorecardAdapter = new MailingScorecardAdapter(this, mMailingScorecardItems);
        // With notifyOnChange enabled, later add or remove calls on the adapter refresh the list
        // automatically.
        mMailingScorecardAdapter.setNotifyOnChange(true);
        mListView.setAdapter(mMailingScorecardAdapter);
    }

    /**
     * Verify open rate for a particular mailing
     */
    private void computeOpensResult() {
        // Obtain opens rate
        double opensRate = Math.round(mMailing.getOpensRate() * 100);

        // Initialize result and image
        String result;
        // The rate is scaled to a percentage and rounded before comparison. For example, 0.2249
        // becomes 22, which is not above 22 and so counts as "better", while 0.2262 becomes 23 and
        // counts as "best".
        int image;

        // Verify open rate number
        // Above 22% thus its best
        if (opensRate > 22) {
            // Best is above 22, better is 20 to 22, good is 16 to 19. All three use the plus icon,
            // and only values below 16 get the minus icon.
            result = getString(R.string.mailing_scorecard_opens_best);
            image = R.drawable.scorecard_plus_icon;

            // At least 20% thus its better than average
        } else if (opensRate >= 20) {
            result = getString(R.string.mailing_scorecard_opens_better);
            image = R.drawable.scorecard_plus_icon;

            // At least 16% thus its good
        } else if (opensRate >= 16) {
            result = getString(R.string.mailing_scorecard_opens_good);
            image = R.drawable.scorecard_plus_icon;

            // Below 16% thus its bad
        } else {
            result = getString(R.string.mailing_scorecard_opens_bad);
            image = R.drawable.scorecard_minus_icon;
        }

        // Create new MailingScorecardItem with computed metric and add to items
        mMailingScorecardItems.add(new MailingScorecardItem(image, result));
    }

    /**
     * Verify click rate for a particular mailing
     */
    private void computeClicksResult() {
        // Obtain clicks rate
        double clicksRate = Math.round(mMailing.getClicksRate() * 100);

        // Initialize result and image
        String result;
        // Same rounding as opens: best is 11 and above, better 9 to 10, good 5 to 8, bad below 5.
        // For example, 0.104 becomes 10 and counts as "better".
        int image;

        // Verify click rate number
        // Above 10% thus its best
        if (clicksRate > 10) {
            result = getString(R.string.mailing_scorecard_clicks_best);
            image = R.drawable.scorecard_plus_icon;

            // At least 9% thus its better than average
        } else if (clicksRate >= 9) {
            result = getString(R.string.mailing_scorecard_clicks_better);
            image = R.drawable.scorecard_plus_icon;

            // At least 5% thus its acceptable but below average
        } else if (clicksRate >= 5) {
            result = getString(R.string.mailing_scorecard_clicks_good);
            image = R.drawable.scorecard_plus_icon;

            // Below 5% thus its bad
        } else {
            result = getString(R.string.mailing_scorecard_clicks_bad);
            image = R.drawable.scorecard_minus_icon;
        }

        // Create new MailingScorecardItem with computed metric and add to items
        mMailingScorecardItems.add(new MailingScorecardItem(image, result));
    }

    /**
     * Verify shares for a particular mailing
     */
    private void computeSharesResult() {
        // Obtain shares rate
        double sharesRate = (double) mMailing.getSharesCount() / mMailing.getRecipientCount();

        // Initialize result and image
        String result;
        // This ratio is neither scaled nor rounded, so the thresholds are fractions, with 0.0032
        // meaning 0.32%. For example, 3 shares over 1000 recipients gives 0.003, which counts as
        // "better". With zero recipients the division gives Infinity, which lands in best, or NaN
        // for 0/0, which fails every comparison and lands in bad.
        int image;

        // Verify shares
        // Above 0.32% thus its best
        if (sharesRate > 0.0032) {
            result = getString(R.string.mailing_scorecard_shares_best);
            image = R.drawable.scorecard_plus_icon;

            // At least 0.20% thus its better
        } else if (sharesRate >= 0.002) {
            result = getString(R.string.mailing_scorecard_shares_better);
            image = R.drawable.scorecard_plus_icon;

            // At least 0.10% thus its good
        } else if (sharesRate >= 0.001) {
            result = getString(R.string.mailing_scorecard_shares_good);
            // Unlike the other metrics, the "good" shares tier uses the minus icon.
            image = R.drawable.scorecard_minus_icon;

            // This represents less than 0.10%, thus its bad
        } else {
            result = getString(R.string.mailing_scorecard_shares_bad);
            image = R.drawable.scorecard_minus_icon;
        }

        // Create new MailingScorecardItem with computed metric and add to items
        mMailingScorecardItems.add(new MailingScorecardItem(image, result));
    }

    /**
     * Verify sign ups for a particular mailing
     */
    private void computeSignUpsResult() {
        // Total sign ups to verify if there was 1 or more
        int signUpsCount = mMailing.getSignUps();

        // Initialize result and image
        String result;
        // Any positive count is good; zero or a negative count is bad.
        int image;

        // Was there at least one add
        if (signUpsCount > 0) {
            result = getString(R.string.mailing_scorecard_sign_ups_good);
            image = R.drawable.scorecard_plus_icon;

            // No signups obtained
        } else {
            result = getString(R.string.mailing_scorecard_sign_ups_bad);
            image = R.drawable.scorecard_minus_icon;
        }

        // Create new MailingScorecardItem with computed metric and add to items
        mMailingScorecardItems.add(new MailingScorecardItem(image, result));
    }

    /**
     * Verify opt out rate for a particular mailing
     */
    private void computeOptOutsResult() {
        // Obtain opt out rate
        double optOutRate = mMailing.getOptOutRate();

        // Initialize result and image
        String result;
        // Lower is better here, so the test is inverted. The raw fraction is not rounded, and
        // exactly 0.0038 still counts as good.
        int image;

        // Verify opt out rate for all recipients
        // Above 0.38% thus its bad
        if (optOutRate > .0038) {
            result = getString(R.string.mailing_scorecard_opt_outs_bad);
            image = R.drawable.scorecard_minus_icon;

            // At most 0.38% thus its good
        } else {
            result = getString(R.string.mailing_scorecard_opt_outs_good);
            image = R.drawable.scorecard_plus_icon;
        }

        // Create new MailingScorecardItem with computed metric and add to items
        mMailingScorecardItems.add(new MailingScorecardItem(image, result));
    }

    /**
     * Verify if mailing was split test
     */
    private void computeSplitTestingResult() {
        // Verify if mailing type is split test (the API's mailing_type 's', stored as its character code)
        if (mMailing.getType() == 's') {
            // Initialize result and image
            String result;
            int image;

            // Add result A/B testing activated
            result = getString(R.string.mailing_scorecard_split_test_yes);
            // Inserting at index 0 shifts the five metric rows down by one, so this row is shown
            // first.
            image = R.drawable.scorecard_check_icon;

            // Insert to first element to highlight
            mMailingScorecardItems.add(0, new MailingScorecardItem(image, result));

        } else {
            // Initialize result and image
            String result;
            int image;

            // Add result A/B testing not activated
            result = getString(R.string.mailing_scorecard_split_test_no);
            image = R.drawable.scorecard_brainiac_icon;

            // Create new MailingScorecardItem with computed metric and add to items
            mMailingScorecardItems.add(new MailingScorecardItem(image, result));
        }


    }

    /**
     * Listen to option item selections from menu
     *
     * @param item Selected menu item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get selected item id
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back and returns to the previous screen instead of launching a
                // parent activity.
                onBackPressed();
                return true;
        }
        // Return the selected option item
        return super.onOptionsItemSelected(item);
    }


    /**
     * Creates the options menu with the sharing button
     *
     * @param menu menu
     * @return overrides
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate this menu, which adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.sharing_menu, menu);

        // Sharing button
        mSharingItem = menu.findItem(R.id.menu_action_share);
        // Recolor this button
        mSharingItem.getIcon().setColorFilter(getResources().getColor(R.color.darkest_grey), PorterDuff.Mode.SRC_ATOP);
        // Set on menu item click listener
        mSharingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            /**
             * @param item sharing item
             * @return boolean value
             */
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Flurry: Log share event
                Map<String, String> flurryParams = new HashMap<>();
                flurryParams.put("SHARED_MAILING_TYPE", "SCORECARD");
                FlurryAgent.logEvent("SHARE_BUTTON_PRESSED", flurryParams, true);

                // Start sharing intent
                final Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("image/png");
                emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));

                // The whole list is rendered into one bitmap, including rows that are off screen.
                Bitmap screenshot = ScreenshotHelper.getWholeListViewItemsToBitmap(mListView);
                try {
                    // The blue box image comes from the "blueBoxImagePath" extra. If it cannot be
                    // read, the list screenshot is shared on its own.
                    Bitmap blueBox = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(mBlueBoxImagePath));
                    screenshot = ScreenshotHelper.combineImages(blueBox, screenshot);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // If saving fails, the email chooser still opens, just without an attachment.
                    Uri path = ScreenshotHelper.saveImage(screenshot);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // The bare mailto selector limits the chooser to email apps.
                startActivity(Intent.createChooser(emailIntent, "Send email..."));

                // Returning true consumes the click, so onOptionsItemSelected is not called for
                // this item.
                return true;
            }
        });

        // Return super on create
        return super.onCreateOptionsMenu(menu);
    }
}

/*
 * Shows, for one mailing, what share of its opens came from each email client, as a sorted list,
 * and lets the user email that list as an image. The mailing ID comes from setMailingID or from
 * saved state, and onCreateView loads the Mailing and fills the adapter from generateList.
 * Pull-to-refresh asks MailingsManager to update the mailing, and each local "mailing_updated"
 * broadcast then rebuilds the rows in the same adapter. generateList also turns the share menu on
 * or off. The share action renders the list, joins it with the image at mBlueBoxImagePath and
 * offers it to email apps.
 */
package com.fenrato.metric.fragments.mailing_details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.adapters.mailing_details.MailingDetailsOpensClientAdapter;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.models.MailingDetailsItem;
import com.fenrato.metric.models.MailingOpensClient;
import com.fenrato.metric.models.comparators.SortMailingDetailsItemsByValueDescending;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.ScreenshotHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailingOpensClientFragment extends Fragment {


    //Views
    private ListView mListView;
    /**
     * Text of the empty state; generateList overwrites it with the cutoff message when the mailing
     * is too old.
     */
    private TextView mTooEarlyTextView;
    /**
     * Pull-to-refresh container; the refresh listener starts its spinner and only the broadcast
     * receiver stops it, once the rows are rebuilt.
     */
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Created once in onCreateView; the receiver refills this same instance rather than setting a
     * new adapter.
     */
    private MailingDetailsOpensClientAdapter mAdapter;
    private MenuItem mSharingItem;

    //Variables
    private Mailing mMailing;
    /**
     * Database ID of the mailing shown; it must be set, through setMailingID or restored state,
     * before onCreateView looks the Mailing up by it.
     */
    private long mMailingID;
    /**
     * Content URI string of the image that is combined with the list screenshot when sharing.
     */
    private String mBlueBoxImagePath;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A saved ID of 0 is treated as absent, so the value given to setMailingID is kept; a
        // non-zero saved ID wins after recreation.
        if(savedInstanceState != null) {
            if(savedInstanceState.getLong("mailingID") != 0) {
                mMailingID = savedInstanceState.getLong("mailingID");
            }
        }

        //Rebuild the list whenever the mailing has been updated
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMailingUpdatedReceiver, new IntentFilter("mailing_updated"));

        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mailing_opens, container, false);

        // Needs mMailingID to be set already; generateList below reads this Mailing's send date.
        mMailing = Mailing.findById(Mailing.class, mMailingID);

        mListView = (ListView) v.findViewById(R.id.mailing_opens_list_view);

        RelativeLayout noMailingOpensLayout = (RelativeLayout) v.findViewById(R.id.no_mailing_details_layout);

        // The ListView shows this layout whenever the adapter has no rows, which covers mailings
        // before the cutoff, mailings with no client data and mailings whose client counts are all
        // zero.
        mListView.setEmptyView(noMailingOpensLayout);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.mailing_opens_swipe_container);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                MailingsManager mailingsManager = MailingsManager.getInstance(getActivity());
                // This only requests the update; the spinner turned on below is turned off in
                // mMailingUpdatedReceiver when the "mailing_updated" broadcast arrives.
                mailingsManager.updateMailingWithID(mMailingID);
                mSwipeLayout.setRefreshing(true);
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.mailings,
                R.color.archive,
                R.color.mailings,
                R.color.settings);

        mTooEarlyTextView = (TextView) v.findViewById(R.id.no_mailing_details_text_view);

        // Built before the adapter exists; generateList needs only mMailing, mTooEarlyTextView and
        // the fragment's menu flag.
        ArrayList<MailingDetailsItem> mailingDetailsItems = generateList();

        mAdapter = new MailingDetailsOpensClientAdapter(getActivity(), mailingDetailsItems);

        // With notify-on-change on, the clear and addAll calls in the receiver each refresh the
        // ListView without an explicit notifyDataSetChanged.
        mAdapter.setNotifyOnChange(true);

        mListView.setAdapter(mAdapter);

        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroy() {

        //Unregister the broadcast receiver so that we don't leak this
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMailingUpdatedReceiver);

        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        //Save the mailingID so the fragment can be restored with the same mailing
        outState.putLong("mailingID", mMailingID);

        super.onSaveInstanceState(outState);
    }


    /**
     * Registered in onCreate and unregistered in onDestroy; it uses mAdapter and mSwipeLayout, so
     * it depends on onCreateView having run first.
     */
    protected BroadcastReceiver mMailingUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ArrayList<MailingDetailsItem> mailingDetailsItems = generateList();

            mAdapter.clear();
            mAdapter.addAll(mailingDetailsItems);

            // Stops the spinner whether or not the rebuilt list has any rows.
            mSwipeLayout.setRefreshing(false);
        }
    };


    /**
     * Must be called before the view is created; onCreate replaces the value only with a non-zero
     * saved ID.
     */
    public void setMailingID(long mailingID) {
        this.mMailingID = mailingID;
    }


    /**
     * Parsed as a Uri when sharing; if reading that image throws IOException, the list screenshot
     * is shared on its own.
     */
    public void setBlueBoxImagePath(String path) {
        this.mBlueBoxImagePath = path;
    }


    /**
     * Builds one row per known client plus an Unknown row, or no rows at all. Percentages divide
     * by the sum of all client counts for the mailing, including names outside the six known
     * clients, so those opens end up in the Unknown share. It also sets whether the share menu
     * shows: hidden when there are no rows or the total is zero, shown otherwise.
     */
    private ArrayList<MailingDetailsItem> generateList() {

        ArrayList<MailingDetailsItem> mailingDetailsItems = new ArrayList<>();

        List<MailingOpensClient> mailingOpensClients = new ArrayList<>();

        //Opens by device and client are only available for mailings sent from April 2014 on
        Calendar apr1 = new GregorianCalendar(2014, Calendar.APRIL, 1);

        // Older mailings skip the query, so the list stays empty and the empty view shows this
        // message.
        if (mMailing.getSendStarted().before(apr1)) {

            mTooEarlyTextView.setText("Opens by device and client are only tracked in mailings sent on or after April 1. More recent mailings will display neat stuff here, though!");

        } else {
            mailingOpensClients = MailingOpensClient.find(MailingOpensClient.class, "Mailing_ID = ?", String.valueOf(mMailingID));
        }


        if (!mailingOpensClients.isEmpty()) {

            // Summing into a float makes each percentage below a floating-point division, not an
            // integer one.
            float totalOpens = 0.0F; //stores total number of opens for this specific mailing

            for (MailingOpensClient opensClient : mailingOpensClients) {
                totalOpens = totalOpens + opensClient.getClientCount();
            }


            // Rows exist but every count is zero; returning no rows keeps the divisions below from
            // dividing by zero.
            if (totalOpens == 0.0F) {
                setHasOptionsMenu(false); //Do not show sharing menu
            } else {

                // Starts at 100.0 and loses each matched client's percentage rounded half-up to
                // one decimal; what is left becomes the Unknown row.
                BigDecimal subtractedValue = new BigDecimal(100.0);
                subtractedValue = subtractedValue.setScale(1, BigDecimal.ROUND_HALF_UP);

                String[] clientsArray = {"AOL", "AppleMail", "Gmail", "Outlook", "Outlook.com", "Yahoo! Mail"};

                ArrayList<String> clientsList = new ArrayList<>(Arrays.asList(clientsArray)); //The Arrays List allows us to easily determine the list of clients that we don't have information for. This is required so that we can give every client a number for opens (even if the number is zero)

                //Determine % of opens for each client that we have opens for. Clients without opens are handled afterwards
                for (MailingOpensClient openClient : mailingOpensClients) {

                    float value;
                    BigDecimal roundedValue;


                    // Matching ignores case, but the row always carries the fixed spelling. Only
                    // subtractedValue uses the rounded percentage; the row gets the unrounded
                    // value. Example: counts AOL 1, Gmail 2 and one unknown client 1 give a total
                    // of 4, rows of 25.0 and 50.0, and 25.0 left for Unknown.
                    if (openClient.getClientName().equalsIgnoreCase("AOL")) {
                        clientsList.remove("AOL"); //Remove each client we have opens for, so the clients left over are the ones that get empty progress bars
                        // If the query returns the same client twice, the second remove finds
                        // nothing and a second row is added, and both rows subtract from the
                        // remainder.
                        value = openClient.getClientCount() * 100 / totalOpens;
                        roundedValue = new BigDecimal(value);
                        // Rounding example: counts 1 and 2 give a total of 3, so 33.33 rounds to
                        // 33.3 and 66.67 rounds to 66.7, leaving a remainder of 0.0.
                        roundedValue = roundedValue.setScale(1, BigDecimal.ROUND_HALF_UP);
                        subtractedValue = subtractedValue.subtract(roundedValue);

                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.aol_icon, "AOL", value, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (openClient.getClientName().equalsIgnoreCase("AppleMail")) {
                        clientsList.remove("AppleMail");
                        value = openClient.getClientCount() * 100 / totalOpens;
                        roundedValue = new BigDecimal(value);
                        roundedValue = roundedValue.setScale(1, BigDecimal.ROUND_HALF_UP);
                        subtractedValue = subtractedValue.subtract(roundedValue);

                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.applemail_icon, "AppleMail", value, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (openClient.getClientName().equalsIgnoreCase("Gmail")) {
                        clientsList.remove("Gmail");
                        value = openClient.getClientCount() * 100 / totalOpens;
                        roundedValue = new BigDecimal(value);
                        roundedValue = roundedValue.setScale(1, BigDecimal.ROUND_HALF_UP);
                        subtractedValue = subtractedValue.subtract(roundedValue);

                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.gmail_icon, "Gmail", value, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (openClient.getClientName().equalsIgnoreCase("Outlook")) {
                        clientsList.remove("Outlook");
                        value = openClient.getClientCount() * 100 / totalOpens;
                        roundedValue = new BigDecimal(value);
                        roundedValue = roundedValue.setScale(1, BigDecimal.ROUND_HALF_UP);
                        subtractedValue = subtractedValue.subtract(roundedValue);

                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.outlook_icon, "Outlook", value, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (openClient.getClientName().equalsIgnoreCase("Outlook.com")) {
                        clientsList.remove("Outlook.com");
                        value = openClient.getClientCount() * 100 / totalOpens;
                        roundedValue = new BigDecimal(value);
                        roundedValue = roundedValue.setScale(1, BigDecimal.ROUND_HALF_UP);
                        subtractedValue = subtractedValue.subtract(roundedValue);

                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.outlookdotcom_icon, "Outlook.com", value, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    // Names matching none of these six branches add no row; their counts stay in
                    // totalOpens and therefore in the remainder.
                    if (openClient.getClientName().equalsIgnoreCase("Yahoo! Mail")) {
                        clientsList.remove("Yahoo! Mail");
                        value = openClient.getClientCount() * 100 / totalOpens;
                        roundedValue = new BigDecimal(value);
                        roundedValue = roundedValue.setScale(1, BigDecimal.ROUND_HALF_UP);
                        subtractedValue = subtractedValue.subtract(roundedValue);

                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.yahoo_icon, "Yahoo! Mail", value, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                }

                // Clients still in clientsList had no entry and get a 0.0 row, so each of the six
                // names appears at least once. The sort below orders these with the rest, but the
                // Unknown row is appended after the sort and is therefore always last.
                for (String clientName : clientsList) {

                    if (clientName.equalsIgnoreCase("AOL")) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.aol_icon, "AOL", 0.0F, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (clientName.equalsIgnoreCase("AppleMail")) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.applemail_icon, "AppleMail", 0.0F, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (clientName.equalsIgnoreCase("Gmail")) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.gmail_icon, "Gmail", 0.0F, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (clientName.equalsIgnoreCase("Outlook")) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.outlook_icon, "Outlook", 0.0F, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (clientName.equalsIgnoreCase("Outlook.com")) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.outlookdotcom_icon, "Outlook.com", 0.0F, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                    if (clientName.equalsIgnoreCase("Yahoo! Mail")) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.yahoo_icon, "Yahoo! Mail", 0.0F, getResources().getColor(R.color.opens), true, false));
                        continue;
                    }

                }

                //Make sure clients are ordered highest to lowest
                Collections.sort(mailingDetailsItems, new SortMailingDetailsItemsByValueDescending());


                //How far off from 100% are we?
                float fudgeFactor = subtractedValue.floatValue();

                //The remainder is attributed to unknown clients
                mailingDetailsItems.add(new MailingDetailsItem(R.drawable.unknown_client_icon, "Unknown", fudgeFactor, getResources().getColor(R.color.opens), true, false));
                setHasOptionsMenu(true); //Show sharing menu, also after a refresh of an empty list
            }
        } else {
            setHasOptionsMenu(false); //Do not show sharing menu
        }

        // Empty when the mailing predates the cutoff, has no client entries or totals zero;
        // otherwise at least seven rows.
        return mailingDetailsItems;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The framework calls this only while setHasOptionsMenu(true) is in effect, which
        // generateList sets when the total is non-zero.
        menuInflater.inflate(R.menu.sharing_menu, menu);

        mSharingItem = menu.findItem(R.id.menu_action_share);
        mSharingItem.getIcon().setColorFilter(getResources().getColor(R.color.darkest_grey), PorterDuff.Mode.SRC_ATOP);

        mSharingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Map<String, String> flurryParams = new HashMap<>();

                flurryParams.put("SHARED_MAILING_TYPE", "OPENS_CLIENTS");

                // Passing true records this as a timed event.
                FlurryAgent.logEvent("SHARE_BUTTON_PRESSED", flurryParams, true);

                // ACTION_SEND carries the attachment; a SENDTO selector with an empty mailto
                // address offers only email apps and leaves the recipient to the user.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("image/png");
                emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));

                // Renders every item of the list into one bitmap, not just the rows on screen.
                Bitmap screenshot = ScreenshotHelper.getWholeListViewItemsToBitmap(mListView);

                Bitmap blueBox = null;

                try {
                    // If this throws IOException, screenshot stays the plain list bitmap and
                    // sharing continues.
                    blueBox = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(mBlueBoxImagePath));
                    screenshot = ScreenshotHelper.combineImages(blueBox, screenshot);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // If saving throws IOException, the intent has no EXTRA_STREAM and the chooser
                    // still opens without an attachment.
                    Uri imagePath = ScreenshotHelper.saveImage(screenshot);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A chooser is always shown, so the user picks the email app each time.
                startActivity(Intent.createChooser(emailIntent, "Send email..."));

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }
}

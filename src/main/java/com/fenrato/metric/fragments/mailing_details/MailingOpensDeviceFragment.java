/*
 * Shows, for one mailing, what share of its opens came from desktop and from mobile, as two sorted
 * rows, and lets the user email that list as an image. The mailing ID comes from setMailingID or
 * from saved state, and onCreateView loads the Mailing and fills the adapter from generateList.
 * Pull-to-refresh asks MailingsManager to update the mailing, and each local "mailing_updated"
 * broadcast then rebuilds the rows in the same adapter. The share action renders the list, joins
 * it with the image at mBlueBoxImagePath and offers it to email apps.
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
import com.fenrato.metric.adapters.mailing_details.MailingDetailsOpensDeviceAdapter;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.models.MailingDetailsItem;
import com.fenrato.metric.models.MailingOpensDevice;
import com.fenrato.metric.models.comparators.SortMailingDetailsItemsByValueDescending;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.ScreenshotHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailingOpensDeviceFragment extends Fragment {


    //Views
    private ListView mListView;
    /**
     * Text of the empty state; generateList replaces it with the cutoff message for older
     * mailings.
     */
    private TextView mTooEarlyTextView;
    private SwipeRefreshLayout mSwipeLayout;
    private MailingDetailsOpensDeviceAdapter mAdapter;
    private MenuItem mSharingItem;

    //Variables
    private Mailing mMailing;
    /**
     * Must be set, through setMailingID or restored state, before onCreateView looks the Mailing
     * up by it.
     */
    private long mMailingID;
    private String mBlueBoxImagePath;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(savedInstanceState != null) {
            // A saved ID of 0 counts as absent, so the value from setMailingID is kept.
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

        // Needs mMailingID to be set already; generateList reads this Mailing's send date.
        mMailing = Mailing.findById(Mailing.class, mMailingID);

        mListView = (ListView) v.findViewById(R.id.mailing_opens_list_view);

        RelativeLayout noMailingOpensLayout = (RelativeLayout) v.findViewById(R.id.no_mailing_details_layout);

        mListView.setEmptyView(noMailingOpensLayout);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.mailing_opens_swipe_container);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                MailingsManager mailingsManager = MailingsManager.getInstance(getActivity());
                mailingsManager.updateMailingWithID(mMailingID);
                // The spinner stays on until mMailingUpdatedReceiver handles the "mailing_updated"
                // broadcast.
                mSwipeLayout.setRefreshing(true);
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.mailings,
                R.color.archive,
                R.color.mailings,
                R.color.settings);

        mTooEarlyTextView = (TextView) v.findViewById(R.id.no_mailing_details_text_view);

        ArrayList<MailingDetailsItem> mailingDetailsItems = generateList();

        mAdapter = new MailingDetailsOpensDeviceAdapter(getActivity(), mailingDetailsItems);

        // Lets the clear and addAll calls in the receiver refresh the ListView directly.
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
     * onCreateView must have run first.
     */
    protected BroadcastReceiver mMailingUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ArrayList<MailingDetailsItem> mailingDetailsItems = generateList();

            mAdapter.clear();
            mAdapter.addAll(mailingDetailsItems);

            mSwipeLayout.setRefreshing(false);
        }
    };


    /**
     * Call this before the view is created; only a non-zero saved ID replaces it.
     */
    public void setMailingID(long mailingID) {
        this.mMailingID = mailingID;
    }

    /**
     * Parsed as a Uri when sharing; if reading it throws IOException, the list alone is shared.
     */
    public void setBlueBoxImagePath(String path) {
        this.mBlueBoxImagePath = path;
    }


    /**
     * Returns both rows or none. The list is empty when the mailing predates the cutoff or has no
     * opens, and the share menu is hidden when there are no rows or the total is zero, and shown
     * otherwise.
     */
    private ArrayList<MailingDetailsItem> generateList() {

        ArrayList<MailingDetailsItem> mailingDetailsItems = new ArrayList<>();

        List<MailingOpensDevice> mailingOpensDevices = new ArrayList<>();

        //Opens by device and client are only available for mailings sent from April 2014 on
        Calendar apr1 = new GregorianCalendar(2014, Calendar.APRIL, 1);

        // Older mailings skip the query, so no rows are built and the empty view shows this
        // message.
        if (mMailing.getSendStarted().before(apr1)) {

            mTooEarlyTextView.setText("Opens by device and client are only tracked in mailings sent on or after April 1. More recent mailings will display neat stuff here, though!");

        } else {
            mailingOpensDevices = MailingOpensDevice.find(MailingOpensDevice.class, "Mailing_ID = ?", String.valueOf(mMailingID));
        }


        if (!mailingOpensDevices.isEmpty()) {

            // Sums every device row whatever its type, so any opens not counted as "Desktop" fall
            // into Mobile.
            int totalOpens = 0; //stores total number of opens for this specific mailing
            float desktopInfo = 0.0F; //because mobile is the rest of the opens, we only need to remember the number for desktop

            for (MailingOpensDevice opensDevice : mailingOpensDevices) {
                totalOpens = totalOpens + opensDevice.getDeviceCount();

                // The match is case-sensitive, and if several rows are "Desktop" the last one's
                // count replaces the earlier ones instead of adding to them.
                if (opensDevice.getDeviceType().equals("Desktop")) {
                    desktopInfo = opensDevice.getDeviceCount();
                }
            }


            // Rows exist but all counts are zero; returning no rows keeps the division below from
            // dividing by zero.
            if (totalOpens == 0) {
                setHasOptionsMenu(false); //Do not show sharing menu
            } else {
                // desktopInfo is a float, so this is a floating-point division even though
                // totalOpens is an int. Example: 2 desktop opens out of 8 give 25.0 for Desktop
                // and 75.0 for Mobile, and the two rows sum to 100.
                MailingDetailsItem desktopItem = new MailingDetailsItem(R.drawable.desktop_icon, "Desktop", 100 * desktopInfo / totalOpens, getResources().getColor(R.color.opens), true, true);
                MailingDetailsItem mobileItem = new MailingDetailsItem(R.drawable.mobile_icon, "Mobile", 100 - (100 * desktopInfo / totalOpens), getResources().getColor(R.color.opens), true, true);

                mailingDetailsItems.add(desktopItem);
                mailingDetailsItems.add(mobileItem);
                setHasOptionsMenu(true); //Show sharing menu, also after a refresh of an empty list

                // Puts the larger share first; in the example above, Mobile comes before Desktop.
                Collections.sort(mailingDetailsItems, new SortMailingDetailsItemsByValueDescending());
            }
        } else {
            setHasOptionsMenu(false); //Do not show sharing menu
        }

        return mailingDetailsItems;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The framework calls this only while generateList has set setHasOptionsMenu(true).
        menuInflater.inflate(R.menu.sharing_menu, menu);

        mSharingItem = menu.findItem(R.id.menu_action_share);
        mSharingItem.getIcon().setColorFilter(getResources().getColor(R.color.darkest_grey), PorterDuff.Mode.SRC_ATOP);

        mSharingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Map<String, String> flurryParams = new HashMap<>();

                flurryParams.put("SHARED_MAILING_TYPE", "OPENS_DEVICES");

                FlurryAgent.logEvent("SHARE_BUTTON_PRESSED", flurryParams, true);

                final Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("image/png");
                // The mailto selector limits the apps offered to those handling email, while the
                // ACTION_SEND intent still carries the PNG stream.
                emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));

                // Renders every item of the list into one bitmap, including rows off screen.
                Bitmap screenshot = ScreenshotHelper.getWholeListViewItemsToBitmap(mListView);

                Bitmap blueBox = null;

                try {
                    // If this throws IOException, screenshot stays the plain list bitmap.
                    blueBox = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(mBlueBoxImagePath));
                    screenshot = ScreenshotHelper.combineImages(blueBox, screenshot);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // If saving throws IOException, the chooser still opens, with no attachment.
                    Uri imagePath = ScreenshotHelper.saveImage(screenshot);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                startActivity(Intent.createChooser(emailIntent, "Send email..."));

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }
}

/*
 * Lists, for one mailing, how many visits came through each of four networks (Email, Facebook,
 * LinkedIn, Twitter), using the click count of each stored MailingSharesNetwork row for
 * mMailingID. It follows the same life cycle as the shares screen. The list is built in
 * onCreateView, a pull-to-refresh asks MailingsManager to update the mailing, and a
 * "mailing_updated" local broadcast makes the receiver rebuild the items. generateList toggles the
 * header and options menu, so it depends on the views from onCreateView. The share menu item
 * emails a composed image of the blue box, header and list.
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
import com.fenrato.metric.adapters.mailing_details.MailingDetailsSharesTrafficAdapter;
import com.fenrato.metric.models.MailingDetailsItem;
import com.fenrato.metric.models.MailingSharesNetwork;
import com.fenrato.metric.models.comparators.SortMailingDetailsItemsByValueDescending;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.ScreenshotHelper;
import com.fenrato.metric.util.TypefaceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailingSharesTrafficFragment extends Fragment {
    private ListView mListView;
    private MailingDetailsSharesTrafficAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private RelativeLayout mDescriptionLayout;
    private TextView mDescriptionTextView;
    private MenuItem mSharingItem;
    /**
     * Selects the MailingSharesNetwork rows to read; saved and restored under "mailingID".
     */
    private long mMailingID;
    /**
     * Not stored in the saved state; only setBlueBoxImagePath sets it, and the share action parses
     * it as a URI.
     */
    private String mBlueBoxImagePath;

    /**
     * Refreshes the visible list after an update: it rebuilds items, replaces the adapter
     * contents, and clears the spinner set in onRefresh. It needs mAdapter and mSwipeLayout from
     * onCreateView.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A zero in the bundle is ignored, keeping any id set earlier on this instance through
            // setMailingID.
            if (savedInstanceState.getLong("mailingID") != 0) {
                mMailingID = savedInstanceState.getLong("mailingID");
            }
        }

        // Stays registered until onDestroy, so broadcasts are handled while this fragment exists,
        // with or without its view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMailingUpdatedReceiver, new IntentFilter("mailing_updated"));
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mailing_shares, container, false);
        mDescriptionLayout = (RelativeLayout) v.findViewById(R.id.mailing_shares_description_layout);
        mDescriptionTextView = (TextView) v.findViewById(R.id.mailing_shares_description_text_view);
        mDescriptionTextView.setText("Visits to this mailing from social networks");
        mDescriptionTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());
        mListView = (ListView) v.findViewById(R.id.mailing_shares_list_view);
        RelativeLayout noMailingDetailsLayout = (RelativeLayout) v.findViewById(R.id.no_mailing_details_layout);
        // An empty adapter makes the ListView show the no-details layout in its place.
        mListView.setEmptyView(noMailingDetailsLayout);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.mailing_shares_swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator stays on until mMailingUpdatedReceiver handles the
                // resulting broadcast.
                MailingsManager.getInstance(getActivity()).updateMailingWithID(mMailingID);
                mSwipeLayout.setRefreshing(true);
            }
        });

        mSwipeLayout.setColorSchemeResources(R.color.mailings, R.color.archive, R.color.mailings, R.color.settings);

        ArrayList<MailingDetailsItem> mailingDetailsItems = generateList();
        mAdapter = new MailingDetailsSharesTrafficAdapter(getActivity(), mailingDetailsItems);
        // Lets the receiver's clear and addAll redraw the list directly.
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
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMailingUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("mailingID", mMailingID);
        super.onSaveInstanceState(outState);
    }

    public void setMailingID(long mailingID) {
        this.mMailingID = mailingID;
    }

    public void setBlueBoxImagePath(String blueBoxImagePath) {
        mBlueBoxImagePath = blueBoxImagePath;
    }

    /**
     * Public, unlike the shares screen's version, but it still needs mDescriptionLayout to be set.
     * Example: rows LinkedIn clicks 7, Email clicks 0, Facebook clicks 2 give LinkedIn 7 and
     * Facebook 2. Email is skipped because its count is zero. Share counts on the same rows are
     * never read here.
     */
    public ArrayList<MailingDetailsItem> generateList() {
        ArrayList<MailingDetailsItem> mailingDetailsItems = new ArrayList<MailingDetailsItem>();
        List<MailingSharesNetwork> mailingSharesShares = MailingSharesNetwork.find(MailingSharesNetwork.class, "Mailing_ID = ?", String.valueOf(mMailingID));

        if (!mailingSharesShares.isEmpty()) {
            mDescriptionLayout.setVisibility(View.VISIBLE);
            // The share action is offered again once a refresh brings stored rows.
            setHasOptionsMenu(true);

            for (MailingSharesNetwork mailingSharesNetwork : mailingSharesShares) {
                // Case is ignored when matching network names; a row whose name is none of the
                // four adds nothing.
                if (mailingSharesNetwork.getNetworkName().equalsIgnoreCase("Email")) {
                    // A zero click count means no visits from that network, so it gets no row.
                    if (mailingSharesNetwork.getClickCount() != 0) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.forward_icon, "Email", mailingSharesNetwork.getClickCount(), getResources().getColor(R.color.shares), false, true));
                    }
                } else if (mailingSharesNetwork.getNetworkName().equalsIgnoreCase("Facebook")) {
                    if (mailingSharesNetwork.getClickCount() != 0) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.facebook_icon, "Facebook", mailingSharesNetwork.getClickCount(), getResources().getColor(R.color.shares), false, true));
                    }
                } else if (mailingSharesNetwork.getNetworkName().equalsIgnoreCase("LinkedIn")) {
                    if (mailingSharesNetwork.getClickCount() != 0) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.linkedin_icon, "LinkedIn", mailingSharesNetwork.getClickCount(), getResources().getColor(R.color.shares), false, true));
                    }
                } else if (mailingSharesNetwork.getNetworkName().equalsIgnoreCase("Twitter")) {
                    if (mailingSharesNetwork.getClickCount() != 0) {
                        mailingDetailsItems.add(new MailingDetailsItem(R.drawable.twitter_icon, "Twitter", mailingSharesNetwork.getClickCount(), getResources().getColor(R.color.shares), false, true));
                    }
                }
            }

            // The sort runs after the loop, so the list order comes from the comparator and not
            // from the query.
            Collections.sort(mailingDetailsItems, new SortMailingDetailsItemsByValueDescending());
        } else {
            // Without rows the header is hidden and the share action withdrawn; the empty list
            // triggers the ListView's empty view.
            mDescriptionLayout.setVisibility(View.GONE);
            setHasOptionsMenu(false);
        }

        return mailingDetailsItems;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.sharing_menu, menu);

        mSharingItem = menu.findItem(R.id.menu_action_share);

        // The SRC_ATOP filter recolours the share icon's opaque pixels with darkest grey.
        mSharingItem.getIcon().setColorFilter(getResources().getColor(R.color.darkest_grey), PorterDuff.Mode.SRC_ATOP);

        mSharingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("SHARED_MAILING_TYPE", "SHARES_TRAFFIC");
                // Logged as a timed event with the SHARES_TRAFFIC type.
                FlurryAgent.logEvent("SHARE_BUTTON_PRESSED", flurryParams, true);

                // ACTION_SEND carries the attachment; the selector's empty mailto address limits
                // the chooser to email apps and leaves the recipient to the user.
                Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("image/png");
                emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));

                // The header is captured as it is on screen; the list helper draws all items,
                // including those scrolled out of view.
                Bitmap summaryScreenshot = ScreenshotHelper.captureScreen(mDescriptionLayout);
                Bitmap listScreenshot = ScreenshotHelper.getWholeListViewItemsToBitmap(mListView);

                try {
                    Bitmap blueBox = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(mBlueBoxImagePath));
                    // The blue box is combined with the header, then the result with the list. If
                    // reading the blue box throws IOException, only the list image is kept.
                    listScreenshot = ScreenshotHelper.combineImages(ScreenshotHelper.combineImages(blueBox, summaryScreenshot), listScreenshot);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // When saving throws, EXTRA_STREAM is never set and the email has no
                    // attachment.
                    Uri path = ScreenshotHelper.saveImage(listScreenshot);
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Always launched, even when the image could not be composed or saved.
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }
}

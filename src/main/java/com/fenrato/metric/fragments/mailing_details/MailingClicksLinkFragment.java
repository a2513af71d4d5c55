/*
 * Shows a mailing's clicks broken down by link, as a header with total clicks and link count above
 * a list of links ranked by their share of clicks. generateList reads the stored MailingClicksLink
 * rows for mMailingID, fills the header and returns the rows. It runs once when the view is built
 * and again each time a local "mailing_updated" broadcast arrives. A swipe asks MailingsManager to
 * update the mailing, and the spinner keeps turning until that broadcast's handler stops it.
 * Tapping a row opens MailingClicksNamesActivity for that link, and the share item mails an image
 * made from the blue box picture, the header and the whole list.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.activities.mailing_details.MailingClicksNamesActivity;
import com.fenrato.metric.adapters.mailing_details.MailingDetailsClicksLinkAdapter;
import com.fenrato.metric.models.MailingClicksLink;
import com.fenrato.metric.models.MailingDetailsClicksLinkItem;
import com.fenrato.metric.models.comparators.SortMailingDetailsClicksLinkItemsByValueDescending;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.ScreenshotHelper;
import com.fenrato.metric.util.TypefaceManager;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MailingClicksLinkFragment extends Fragment {

    /**
     * Filters the link query and is passed on in row intents; set through setMailingID before the
     * view is built, and it is the only value kept across instance-state saves.
     */
    private long mMailingID;
    /**
     * Parsed as a content Uri when sharing and handed on to the names activity; it is not saved in
     * the instance state.
     */
    private String mBlueBoxImagePath;

    /**
     * Holds the result of the latest query and is replaced on every generateList call.
     */
    private List<MailingClicksLink> mMailingClicksLinks;
    private MailingDetailsClicksLinkAdapter mAdapter;

    private RelativeLayout mClicksDescriptionLayout;

    private TextView mLinksTextView;
    private TextView mTotalClicksTextView;
    private TextView mTotalClicksAcrossTextView;
    private TextView mTotalLinksTextView;
    private ListView mListView;

    private MenuItem mSharingItem;

    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getLong returns 0 when the key is absent, so 0 counts as "not saved"; an ID of 0 is
        // never restored and the value from setMailingID stays.
        if (savedInstanceState != null && savedInstanceState.getLong("mailingID") != 0) {
            mMailingID = savedInstanceState.getLong("mailingID");
        }
        // Registered here and unregistered in onDestroy, so the receiver spans the fragment's
        // whole life, not just its view's.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMailingUpdatedReceiver,
                new IntentFilter("mailing_updated"));
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mailing_clicks_links, container, false);

        mClicksDescriptionLayout = (RelativeLayout) v.findViewById(R.id.mailing_clicks_links_description_layout);
        mTotalClicksTextView = (TextView) v.findViewById(R.id.mailing_clicks_click_count_text_view);
        mTotalClicksAcrossTextView = (TextView) v.findViewById(R.id.mailing_clicks_total_clicks_across_text_view);
        mTotalLinksTextView = (TextView) v.findViewById(R.id.mailing_clicks_link_count_text_view);
        mLinksTextView = (TextView) v.findViewById(R.id.mailing_clicks_links_text_view);

        mTotalClicksTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaBold());
        mTotalClicksAcrossTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());
        mTotalLinksTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaBold());
        mLinksTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());

        mListView = (ListView) v.findViewById(R.id.mailing_clicks_links_list_view);
        RelativeLayout noMailingDetailsLayout = (RelativeLayout) v.findViewById(R.id.no_mailing_details_layout);
        mListView.setEmptyView(noMailingDetailsLayout);

        mSwipeLayout =
                (SwipeRefreshLayout) v.findViewById(R.id.mailing_clicks_links_swipe_container);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until mMailingUpdatedReceiver turns it off after the update
                // broadcast.
                MailingsManager.getInstance(getActivity()).updateMailingWithID(mMailingID);
                mSwipeLayout.setRefreshing(true);
            }
        });

        mSwipeLayout.setColorSchemeResources(R.color.mailings, R.color.archive, R.color.mailings, R.color.settings);

        // generateList sets text and visibility on the header views, so it has to run after they
        // are looked up above.
        final ArrayList<MailingDetailsClicksLinkItem> mailingDetailsClicksLinkItems = generateList();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent nextActivity = new Intent(getActivity(), MailingClicksNamesActivity.class);
                nextActivity.putExtra("mailingID", mMailingID);
                nextActivity.putExtra("blueBoxImagePath", mBlueBoxImagePath);
                // position indexes the adapter, whose rows are sorted by share, so the link comes
                // from the adapter and not from mMailingClicksLinks, which is in query order.
                nextActivity.putExtra("mailingClicksLinkURL", mAdapter.getItem(position).getLink());
                startActivity(nextActivity);
            }
        });

        mAdapter = new MailingDetailsClicksLinkAdapter(getActivity(), mailingDetailsClicksLinkItems);
        // With notify-on-change set, the receiver's clear and addAll redraw the list without an
        // explicit notifyDataSetChanged.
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
     * Rebuilds the rows from stored data and swaps them into the adapter, which also refreshes the
     * header. It uses mAdapter and the header views, so it relies on onCreateView having run.
     */
    protected BroadcastReceiver mMailingUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<MailingDetailsClicksLinkItem> mailingDetailsClicksLinkItems = generateList();
            mAdapter.clear();
            mAdapter.addAll(mailingDetailsClicksLinkItems);
            mSwipeLayout.setRefreshing(false);
        }
    };

    /**
     * Builds one row per link, with its percentage of total clicks. It also updates the header
     * counts and hides the header and share menu when there are no links, showing them otherwise.
     */
    private ArrayList<MailingDetailsClicksLinkItem> generateList() {
        ArrayList<MailingDetailsClicksLinkItem> mailingDetailsClicksLinkItems = new ArrayList<>();

        // The links are queried on every rebuild, so a refresh shows the stored data. The mailing
        // ID is bound as a decimal string to fill the query placeholder.
        mMailingClicksLinks = MailingClicksLink.find(MailingClicksLink.class, "Mailing_ID = ?", String.valueOf(mMailingID));

        // A float total makes the percentage division floating-point: counts 3 and 1 give a total
        // of 4 and shares of 75.0 and 25.0. If every count is 0, each share is 0/0, which gives
        // NaN, not an exception.
        float totalClicks = 0;

        if (!mMailingClicksLinks.isEmpty()) {

            mClicksDescriptionLayout.setVisibility(View.VISIBLE);
            // The share action is offered again once a refresh brings links.
            setHasOptionsMenu(true);

            for (MailingClicksLink mailingClicksLink : mMailingClicksLinks) {
                totalClicks += mailingClicksLink.getClickCount();
            }

            for (MailingClicksLink mailingClicksLink : mMailingClicksLinks) {
                mailingDetailsClicksLinkItems.add(new MailingDetailsClicksLinkItem(mailingClicksLink.getClickLink(), (mailingClicksLink.getClickCount() * 100) / totalClicks, mailingClicksLink.getId()));
            }

            // Largest share first.
            Collections.sort(mailingDetailsClicksLinkItems, new SortMailingDetailsClicksLinkItemsByValueDescending());

            // The US number format groups thousands and drops the ".0" of the float, so 12345.0
            // shows as "12,345".
            mTotalClicksTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(totalClicks));
            mTotalLinksTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mMailingClicksLinks.size()));

            // Singular wording for exactly one click or one link, plural otherwise.
            mTotalClicksAcrossTextView.setText(totalClicks == 1 ? " total click across " : " total clicks across ");
            mLinksTextView.setText(mMailingClicksLinks.size() == 1 ? " link" : " links");

        } else {
            mClicksDescriptionLayout.setVisibility(View.GONE);
            // With no links, the header and the share item are both removed, so there is no empty
            // image to share.
            setHasOptionsMenu(false);
        }

        return mailingDetailsClicksLinkItems;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.sharing_menu, menu);
        // The icon is tinted with SRC_ATOP, which keeps its shape and replaces its colour.
        mSharingItem = menu.findItem(R.id.menu_action_share);
        // Change the color to dark grey
        mSharingItem.getIcon().setColorFilter(getResources().getColor(R.color.darkest_grey), PorterDuff.Mode.SRC_ATOP);

        mSharingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // log it
                Map<String, String> flurryParams = new HashMap<>();
                flurryParams.put("SHARED_MAILING_TYPE", "CLICKS");
                // The final true logs this as a timed Flurry event.
                FlurryAgent.logEvent("SHARE_BUTTON_PRESSED", flurryParams, true);

                // ACTION_SEND carries the attachment; a mailto selector with an empty address lets
                // the chooser offer mail apps and leaves the recipient to the user.
                Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("image/png");
                emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));

                Bitmap summaryScreenshot = ScreenshotHelper.captureScreen(mClicksDescriptionLayout);
                Bitmap listScreenshot = ScreenshotHelper.getWholeListViewItemsToBitmap(mListView);
                // The list image alone is the fallback, used when the blue box picture can't be
                // read; the header is then left out too.
                Bitmap screenshot = listScreenshot;
                try {
                    Bitmap blueBox = MediaStore.Images.Media
                            .getBitmap(getActivity().getContentResolver(), Uri.parse(mBlueBoxImagePath));
                    // The blue box and header are joined first, and that result is joined with the
                    // list image.
                    screenshot = ScreenshotHelper.combineImages(ScreenshotHelper.combineImages(blueBox, summaryScreenshot), listScreenshot);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri path = null;
                try {
                    // If saving fails, no EXTRA_STREAM is set, and the chooser still opens without
                    // an attachment.
                    path = ScreenshotHelper.saveImage(screenshot);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                // Returning true marks the click as handled.
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, menuInflater);
    }
}

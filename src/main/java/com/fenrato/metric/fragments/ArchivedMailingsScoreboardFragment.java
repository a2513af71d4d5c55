/*
 * Shows the archived version of the mailings leaderboard. It reuses the base scoreboard fragment's
 * fields and sorting comparator but loads the archived mailing list. onCreate marks the fragment
 * as archived and logs a view event. onCreateView restores the saved sort order and binds the
 * views. While mShowLoadingRingView is set, a layout listener fades in a loading ring; otherwise
 * onCreateView calls setup right away. setup loads and sorts the mailings and wires up swipe
 * refresh, the empty state, the adapter and scroll tracking. onDestroyView reports
 * mMailingsViewed, the furthest row the user scrolled to.
 */
package com.fenrato.metric.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.activities.HomeActivity;
import com.fenrato.metric.adapters.ArchivedMailingAdapter;
import com.fenrato.metric.enums.MailingsSortType;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.LoadingRingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that shows the "Archive" leader board.
 */
public class ArchivedMailingsScoreboardFragment extends MailingsScoreboardFragment {
    /**
     * @see android.support.v4.app.Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, so the flag is in place before onCreateView and setup run.
        isArchived = true;

        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("VIEW_MODE", "ARCHIVE");

        // The final true makes this a timed Flurry event.
        FlurryAgent.logEvent("MAILING_LEADERBOARD_VIEWED", flurryParams, true);
    }

    /**
     * @see android.support.v4.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set the sort type
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // With no stored preference the code is 0, which gives newest-first. The value is read on
        // every view creation, so a sort change made elsewhere applies when the view is rebuilt.
        int sortType = sharedPreferences.getInt("mailingsSortType", 0);
        mMailingsSortType = MailingsSortType.getMailingsSortTypeFromInt(sortType);

        // Reuses the unarchived scoreboard layout; the archive-specific empty text is set later in
        // setup.
        View v = inflater.inflate(R.layout.fragment_unarchived_mailings_scoreboard, container, false);

        mMailingsScoreboardLayout = (RelativeLayout) v.findViewById(R.id.mailings_scoreboard_layout);
        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.mailings_swipe_container);
        mMailingsListView = (ListView) v.findViewById(R.id.mailings_scoreboard_list_view);
        mNoMailingsLayout = (RelativeLayout) v.findViewById(R.id.no_mailings_layout);
        mNoMailingsTextView = (TextView) v.findViewById(R.id.no_mailings_text_view);
        mLoadingRingLayout = (RelativeLayout) v.findViewById(R.id.mailings_scoreboard_loading_ring_layout);
        mLoadingRingView = (LoadingRingView) v.findViewById(R.id.mailings_scoreboard_loading_ring_view);

        // Check whether we should show the loading ring view
        mMailingsScoreboardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // If the loading ring should be shown and has not been started
                if (mShowLoadingRingView && !mLoadingRingView.isAnimating()) {

                    // Disable the menu
                    ((HomeActivity) getActivity()).setMenuEnabled(false);

                    // This fragment should not have options menu
                    setHasOptionsMenu(false);

                    // The ring is made fully transparent before it becomes visible, so it fades in
                    // over 500 ms instead of popping up.
                    mLoadingRingView.setAlpha(0f);
                    mLoadingRingLayout.setVisibility(View.VISIBLE);
                    mLoadingRingView.setVisibility(View.VISIBLE);
                    mLoadingRingView.animate()
                            .alpha(1f)
                            .setDuration(500)
                            .start();

                    // Start the animations
                    mLoadingRingView.startAnimation();
                }
            }
        });

        // Converts 24dp to pixels for the screen density before using it as the refresh spinner's
        // end offset. For example, at density 2.0 the offset is 48 px.
        mSwipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        // Hide the loading ring if it should not be shown
        if (!mShowLoadingRingView) {
            mLoadingRingView.setVisibility(View.GONE);
            mLoadingRingLayout.setVisibility(View.GONE);

            // Enable the menu
            ((HomeActivity) getActivity()).setMenuEnabled(true);

            setup();
        }

        return v;
    }

    /**
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("VIEW_MODE", "ARCHIVE");
        // mMailingsViewed holds the highest row index reached, as updated in onScroll.
        flurryParams.put("NUMBER_OF_MAILINGS_VIEWED", String.format("%d", mMailingsViewed));

        FlurryAgent.logEvent("NUMBER_OF_LEADERBOARD_MAILINGS_VIEWED", flurryParams, true);

        super.onDestroyView();
    }

    /**
     * @see MailingsScoreboardFragment#fetchAndSortListOfMailings()
     */
    @Override
    protected void fetchAndSortListOfMailings() {
        // Copies the manager's result into a new list, so the sort below reorders only this
        // fragment's list.
        mMailings = new ArrayList<>(MailingsManager.getInstance(getActivity()).getMailings(true));

        Collections.sort(mMailings, fetchSortingComparator());
    }

    /**
     * @see MailingsScoreboardFragment#setup()
     */
    @Override
    protected void setup() {

        // Update the mailings
        fetchAndSortListOfMailings();

        // Set up the swipe layout
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.mailings, R.color.archive, R.color.mailings, R.color.settings);

        // Shows the refresh spinner at once if an update is already in progress when the view is
        // built.
        if (MailingsManager.getInstance(getActivity()).isUpdating()) {
            mSwipeLayout.setRefreshing(true);
        }

        // Pull-to-refresh stays off when there are no archived mailings.
        if (mMailings.isEmpty()) {
            mSwipeLayout.setEnabled(false);
        }

        // Show relevant views if necessary
        mMailingsListView.setEmptyView(mNoMailingsLayout);

        mNoMailingsTextView.setText("You don't have any hidden mailings.");
        mNoMailingsTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());

        // Show/hide the no mailings layout
        mNoMailingsLayout.setVisibility(mMailings.size() == 0 ? View.VISIBLE : View.GONE);

        // Set up the adapter
        mMailingAdapter = new ArchivedMailingAdapter(getActivity(), this, mMailings);
        // The adapter is built on the sorted list from fetchAndSortListOfMailings, so setup must
        // call that first.
        mMailingAdapter.setNotifyOnChange(true);

        // Set up the list view
        mMailingsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Remembers the item count at which the end-of-list event was last logged, so the
            // event fires once for each distinct list end and not on every scroll callback.
            private int preLast;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state asks the adapter to recheck a swiped row.
                mMailingAdapter.checkIfSwipedRowShouldBeRemoved();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                final int lastItem = firstVisibleItem + visibleItemCount;

                // lastItem - 1 is the index of the last visible row. For example, with the first
                // visible row at 3 and 5 rows visible, lastItem is 8 and index 7 is recorded. The
                // counts include the footer added below.
                mMailingsViewed = Math.max(mMailingsViewed, lastItem - 1);

                // For example, 10 mailings plus the footer give a total of 11. When the footer
                // comes into view, lastItem is 11, so the event is logged and preLast becomes 11.
                // Later callbacks at the bottom then skip the log. The lastItem != 1 check skips
                // the case where only one row is visible.
                if (lastItem != 1 && lastItem == totalItemCount && preLast != lastItem) {
                    // End of the list has been reached
                    preLast = lastItem;

                    Map<String, String> flurryParams = new HashMap<>();
                    flurryParams.put("VIEW_MODE", "ARCHIVE");
                    flurryParams.put("NUMBER_OF_MAILINGS_VIEWED", String.format("%d", totalItemCount));

                    FlurryAgent.logEvent("USER_REACHED_END_OF_MAILINGS_ON_LEADERBOARD", flurryParams, true);
                }
            }
        });

        // Set the list view's background to white
        mMailingsListView.setBackgroundColor(Color.WHITE);

        // Add footer to list
        mMailingsListView.addFooterView(getListFooter(), null, false);
        mMailingsListView.setFooterDividersEnabled(false);

        mMailingsListView.setAdapter(mMailingAdapter);
    }
}

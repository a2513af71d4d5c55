package com.fenrato.metric.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.activities.HomeActivity;
import com.fenrato.metric.activities.MailingBaseActivity;
import com.fenrato.metric.adapters.MailingAdapter;
import com.fenrato.metric.enums.MailingsSortType;
import com.fenrato.metric.interfaces.MailingScoreboardListItemCallback;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.models.comparators.SortMailingsByDateNewestFirstComparator;
import com.fenrato.metric.models.comparators.SortMailingsByScoreDescendingComparator;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.views.LoadingRingView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for the mailings scoreboard lists. Subclasses must assign mSwipeLayout, mMailingsListView,
 * mMailingAdapter and the loading views in setup(), and must assign mMailings in
 * fetchAndSortListOfMailings().
 */
public abstract class MailingsScoreboardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MailingScoreboardListItemCallback {
    protected SwipeRefreshLayout mSwipeLayout;

    // views
    protected RelativeLayout mMailingsScoreboardLayout;
    protected ListView mMailingsListView;

    protected RelativeLayout mLoadingRingLayout;
    protected LoadingRingView mLoadingRingView;
    protected RelativeLayout mNoMailingsLayout;
    protected TextView mNoMailingsTextView;

    // data
    protected List<Mailing> mMailings;
    protected MailingAdapter mMailingAdapter;
    protected MailingsSortType mMailingsSortType;
    protected boolean mSearchIsActive = false;
    protected boolean isArchived;
    protected long mAccountID;
    protected String mSearchQuery;
    /**
     * Built only by executeSearchQuery and read by updateSortedSearchResults, so a search must run
     * before search results are refreshed.
     */
    protected String[] mSearchQueryParameters;

    protected int mMailingsViewed = 0;
    // if the mailings aren't already downloaded, this flag will be set ensuring the loading ring view is attatched for the first setup
    protected boolean mShowLoadingRingView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences userPreferences = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Defaults to 0 when no account ID has been saved. It is used as the account filter in
        // search queries.
        mAccountID = userPreferences.getLong("accountID", 0);

        //register BroadcastReceiver to update mailing stats
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMailingsStatsDownloadedReceiver,
                new IntentFilter("mailings_stats_downloaded")
        );
        //register BroadcastReceiver to update mailings once download is complete
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMailingsDownloadedReceiver,
                new IntentFilter("mailings_downloaded")
        );
    }

    /**
     * Refreshes the list after a stats download and ends the swipe spinner started in onRefresh.
     * It does nothing until setup() has created the adapter.
     */
    protected BroadcastReceiver mMailingsStatsDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMailingAdapter != null) { //wait until mailings have finished downloading
                // update mailings in list if search is active
                if (mSearchIsActive) {
                    updateSortedSearchResults();
                } else {
                    updateListOfMailings();
                }
                mMailingAdapter.resetSwipedState();

                mSwipeLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Undoes the registrations made in onCreate, so the receivers stay registered for the
     * fragment's whole lifetime.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMailingsDownloadedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMailingsStatsDownloadedReceiver);
        super.onDestroy();
    }

    /**
     * Acts only on the first download, while the loading ring is shown. Clearing the flag makes
     * later downloads leave setup() alone; those refreshes go through the stats receiver.
     */
    protected BroadcastReceiver mMailingsDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mShowLoadingRingView) {
                // the first download has finished, so enable the menu
                ((HomeActivity)getActivity()).setMenuEnabled(true);

                setHasOptionsMenu(true);

                mShowLoadingRingView = false;
                setup();

                // now , we can hide the loading view
                mLoadingRingView.stopAnimation();
                mLoadingRingLayout.setVisibility(View.GONE);
            }
        }
    };

    protected abstract void setup();

    protected abstract void fetchAndSortListOfMailings();


    /**
     * save the mailings sort type for next app launch
     * @param mailingsSortType  sort type to assign after saving
     */
    public void setMailingsSortType(MailingsSortType mailingsSortType) {
        // log custom event
        Map<String, String> flurryParams = new HashMap<>();
        // Any sort type other than newest-first is logged as PERFORMANCE.
        flurryParams.put("SELECTED_SORT_TYPE", (mailingsSortType == MailingsSortType.SORT_BY_DATE_NEWEST_FIRST ? "RECENT" : "PERFORMANCE"));
        FlurryAgent.logEvent("USER_SORTED_LEADERBOARD_MAILINGS", flurryParams, true);

        mMailingsSortType = mailingsSortType;

        SharedPreferences userPreferences = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor userPreferencesEditor = userPreferences.edit();
        // The enum is stored by its int value. commit() writes synchronously before the list is
        // re-sorted below.
        userPreferencesEditor.putInt("mailingsSortType", mMailingsSortType.getValue());
        userPreferencesEditor.commit();


        // update mailings in list if search is active
        if (mSearchIsActive) {
            updateSortedSearchResults();
        } else {
            updateListOfMailings();
        }
    }


    /**
     * sets a flag telling the fragment that the mailings haven't been downloaded yet, and to show a ring loading view
     * @param showLoadingRingView  whether or not to show the loading view
     */
    public void setShowLoadingRingView(boolean showLoadingRingView) {
        mShowLoadingRingView = showLoadingRingView;
    }


    public boolean getSearchIsActive() {
        return mSearchIsActive;
    }

    public void setSearchIsActive(boolean searchIsActive) {
        mSearchIsActive = searchIsActive;
    }


    public void scrollToTopOfMailingsList() {
        mMailingsListView.smoothScrollToPosition(0);
    }

    /**
     * Each whitespace-separated term is bound as a LIKE parameter, not spliced into the SQL. For
     * "spring sale" the clause becomes "(subject LIKE ? OR name LIKE ? OR subject LIKE ? OR name
     * LIKE ?)", with 3 + 2 * 2 = 7 parameters.
     */
    public void executeSearchQuery(String searchText) {
        String[] searchQueryArray = searchText.trim().split("\\s+");

        mSearchQuery = "(is_Archived = ? AND automated = ? AND account_ID = ?) AND (";
        // 3 parameters for the archived/automated/account filter + 2 per search term (subject and name)
        mSearchQueryParameters = new String[3 + (2 * searchQueryArray.length)];

        mSearchQueryParameters[0] = (isArchived ? "1" : "0");
        // Automated mailings are always excluded.
        mSearchQueryParameters[1] = "0";
        mSearchQueryParameters[2] = String.valueOf(mAccountID);

        for (int i = 0; i < searchQueryArray.length; ++i) {
            // Term i fills slots 3 + 2i and 4 + 2i, in the same order as its "subject" and "name"
            // placeholders. For example, i = 1 uses slots 5 and 6. The % wildcards make it a
            // substring match.
            mSearchQueryParameters[(i * 2) + 3] = "%" + searchQueryArray[i] + "%";
            mSearchQueryParameters[(i * 2) + 4] = "%" + searchQueryArray[i] + "%";

            if (i != 0) {
                mSearchQuery += " OR ";
            }
            mSearchQuery += "subject LIKE ? OR name LIKE ?";

        }

        mSearchQuery += ")";

        updateSortedSearchResults();
    }

    /**
     * replaces the mailings in the list view and notifies the adapter
     */
    public void updateListOfMailings() {
        mMailingAdapter.clear();

        // The cache is reset before fetchAndSortListOfMailings runs. The adapter is then filled
        // from whatever mMailings holds afterwards.
        MailingsManager.getInstance(getActivity()).resetCachedMailings();

        // will set mMailings
        fetchAndSortListOfMailings();

        mMailingAdapter.addAll(mMailings);
    }

    /**
     * updates the displayed search results
     */
    protected void updateSortedSearchResults() {
        mMailings = Mailing.find(Mailing.class, mSearchQuery, mSearchQueryParameters);

        Collections.sort(mMailings, fetchSortingComparator());

        mMailingAdapter.clear();
        mMailingAdapter.addAll(mMailings);
    }

    protected Comparator<Mailing> fetchSortingComparator() {
        Comparator<Mailing> comparator;
        // mMailingsSortType must be set before this is called; switching on a null enum throws
        // NullPointerException.
        switch (mMailingsSortType) {
            case SORT_BY_DATE_NEWEST_FIRST:
                comparator = new SortMailingsByDateNewestFirstComparator();
                break;
            case SORT_BY_SCORE_DESCENDING:
                comparator = new SortMailingsByScoreDescendingComparator();
                break;
            // shouldn't reach, but the compiler isn't quite so sure
            default:
                comparator = new SortMailingsByDateNewestFirstComparator();
                break;
        }

        return comparator;
    }

    // opens the details of the selected mailing
    protected void selectItem(int position) {

        Intent nextActivity = new Intent(getActivity(), MailingBaseActivity.class);
        // position is the adapter's, so the mailing is taken from the adapter.
        nextActivity.putExtra("mailingID", mMailingAdapter.getItem(position).getMailingID());
        startActivity(nextActivity);
    }

    /**
     * refreshes the mailings
     * called on swipe down to refresh, and adds a loading ring to the top of the view
     */
    @Override
    public void onRefresh() {
        // While a download is in progress, swipes start no second download. The spinner is stopped
        // by mMailingsStatsDownloadedReceiver.
        if (!MailingsManager.getInstance(getActivity()).isUpdating()) {
            mSwipeLayout.setRefreshing(true);
            MailingsManager.getInstance(getActivity()).downloadMailingsData();

            // log custom event
            FlurryAgent.logEvent("USER_REFRESHED_LEADERBOARD", true);
        }
    }

    /**
     * moves the mailing to the Archived/Performance mailing list
     * @param mailing  mailing whose archived status is toggled
     */
    protected void toggleMailingArchivedStatus(Mailing mailing) {
        // log custom event
        Map<String, String> flurryParams = new HashMap<>();
        // Origin and destination are read before the flag is flipped below, so they describe the
        // move as it happens.
        flurryParams.put("ORIGIN", (mailing.isArchived() ? "ARCHIVE" : "MAILING"));
        flurryParams.put("DESTINATION", (mailing.isArchived() ? "MAILING" : "ARCHIVE"));
        FlurryAgent.logEvent("USER_MOVED_MAIL", flurryParams, true);

        mailing.setArchived(! mailing.isArchived());

        // updates the mailing in the DB
        MailingsManager.getInstance(getActivity()).toggleMailingArchivedStatus(mailing);

        mailing.save();

        fetchAndSortListOfMailings();
    }

    /**
     * inflate the footer view for the mailings list
     * @return  footerView  the inflated footer view
     */
    protected View getListFooter() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.view_mailings_list_view_footer, null, false);

        // ViewGroups skip drawing by default. This lets the footer's own drawing run.
        footerView.setWillNotDraw(false);

        return footerView;
    }

    @Override
    public void onDismissRow(View view, int position) {
    }

    @Override
    public void onSelect(int position) {
        selectItem(position);
    }

    @Override
    public void onMoveMailing(int position) {
        toggleMailingArchivedStatus(mMailingAdapter.getItem(position));
    }

    @Override
    public void onUndo(int position) {
        // Undo toggles the archived flag a second time, which restores the state from before the
        // move.
        toggleMailingArchivedStatus(mMailingAdapter.getItem(position));
    }
}

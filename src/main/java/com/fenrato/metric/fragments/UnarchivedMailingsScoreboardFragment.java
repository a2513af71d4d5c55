/*
 * Shows the user's non-archived mailings as a scoreboard list, filling view and data fields
 * inherited from MailingsScoreboardFragment. onCreate marks the instance as not archived and logs
 * a view event. onCreateView restores the sort order from preferences and inflates the layout. It
 * then either lets a layout listener show a loading ring, or hides the ring and calls setup at
 * once when mShowLoadingRingView is false. setup fetches and sorts the mailings and wires the
 * swipe refresh, empty view, adapter and a scroll listener. That listener tracks the furthest row
 * reached in mMailingsViewed, which onDestroyView reports to FlurryAgent.
 */
package com.fenrato.metric.fragments;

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
import com.fenrato.metric.adapters.UnarchivedMailingAdapter;
import com.fenrato.metric.enums.MailingsSortType;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.LoadingRingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UnarchivedMailingsScoreboardFragment extends MailingsScoreboardFragment {

    //<editor-fold desc="Life-Cycle Methods">

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The inherited flag is set to false for this variant, after super.onCreate has run.
        isArchived = false;

        Map<String, String> flurryParams = new HashMap<>(  );
        flurryParams.put( "VIEW_MODE", "MAILING" );
        FlurryAgent.logEvent( "MAILING_LEADERBOARD_VIEWED", flurryParams, true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        SharedPreferences preferences = getActivity().getSharedPreferences( "user_info", getActivity().MODE_PRIVATE );
        // The stored int is mapped through MailingsSortType, and a missing key gives 0.
        mMailingsSortType = MailingsSortType.getMailingsSortTypeFromInt( preferences.getInt( "mailingsSortType", 0 ) );

        View v = inflater.inflate( R.layout.fragment_unarchived_mailings_scoreboard, container, false );
        mMailingsScoreboardLayout = (RelativeLayout)v.findViewById( R.id.mailings_scoreboard_layout );
        mSwipeLayout = (SwipeRefreshLayout)v.findViewById( R.id.mailings_swipe_container );
        mMailingsListView = (ListView)v.findViewById( R.id.mailings_scoreboard_list_view );
        mNoMailingsLayout = (RelativeLayout)v.findViewById( R.id.no_mailings_layout );
        mNoMailingsTextView = (TextView)v.findViewById( R.id.no_mailings_text_view );
        mLoadingRingLayout = (RelativeLayout)v.findViewById( R.id.mailings_scoreboard_loading_ring_layout );
        mLoadingRingView = (LoadingRingView)v.findViewById( R.id.mailings_scoreboard_loading_ring_view );


        // Global layout callbacks fire on every layout pass, so the isAnimating check keeps the
        // ring from restarting; while the ring shows, the menu is disabled and the options menu is
        // turned off.
        mMailingsScoreboardLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Check if we should show the loading ring view animation.
                if ( mShowLoadingRingView && mLoadingRingView.isAnimating() == false ) {
                    // Show loading ring view animation.
                    ( (HomeActivity)getActivity() ).setMenuEnabled( false );
                    setHasOptionsMenu( false );

                    // Alpha is set to 0 before the view becomes visible, so the 500 ms animation
                    // fades the ring in from fully transparent instead of flashing it at full
                    // opacity.
                    mLoadingRingView.setAlpha( 0.0f );
                    mLoadingRingLayout.setVisibility( View.VISIBLE );
                    mLoadingRingView.setVisibility( View.VISIBLE );
                    mLoadingRingView.animate().alpha( 1.0f ).setDuration( 500 ).start();
                    mLoadingRingView.startAnimation();
                }
            }
        } );


        // The spinner's end offset is 24dp converted to pixels for this display, for example 48 px
        // at density 2.0; false means the spinner is not scaled as it moves.
        mSwipeLayout.setProgressViewOffset( false, 0, (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics() ) );

        // With no ring to show, the ring views are hidden, the menu is enabled and the list is
        // built right away.
        if ( mShowLoadingRingView == false ) {
            mLoadingRingView.setVisibility( View.GONE );
            mLoadingRingLayout.setVisibility( View.GONE );
            ( (HomeActivity)getActivity() ).setMenuEnabled( true );

            setup();
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        Map<String, String> flurryParams = new HashMap<>(  );
        flurryParams.put( "VIEW_MODE", "MAILING" );
        // Reports the highest row index recorded by the scroll listener, formatted as a decimal
        // string.
        flurryParams.put( "NUMBER_OF_MAILINGS_VIEWED", String.format( "%d", mMailingsViewed ) );
        FlurryAgent.logEvent( "NUMBER_OF_LEADERBOARD_MAILINGS_VIEWED", flurryParams, true );

        // The event is logged before super.onDestroyView runs.
        super.onDestroyView();
    }

    //</editor-fold>

    //<editor-fold desc="Protected Methods">

    @Override
    protected void fetchAndSortListOfMailings() {
        // Get the list of the user's mailings.
        mMailings = new ArrayList<>( MailingsManager.getInstance( getActivity() ).getMailings( false ) );

        // Sort the mailings.
        Collections.sort( mMailings, fetchSortingComparator() );
    }

    /**
     * Uses the view fields looked up in onCreateView, so it must run only after they are assigned.
     */
    @Override
    protected void setup() {
        fetchAndSortListOfMailings();

        mSwipeLayout.setOnRefreshListener( this );
        // The four listed colors are what the refresh spinner uses while it spins.
        mSwipeLayout.setColorSchemeResources( R.color.mailings, R.color.archive, R.color.mailings, R.color.settings );

        // Check if app is currently fetching mailings.
        if ( MailingsManager.getInstance( getActivity() ).isUpdating() == true )
            mSwipeLayout.setRefreshing( true );

        // With no mailings, swipe refresh is disabled, so pulling the empty list does nothing.
        if ( mMailings.isEmpty() == true )
            mSwipeLayout.setEnabled( false );

        mMailingsListView.setEmptyView( mNoMailingsLayout );
        mNoMailingsTextView.setText( "You don't have any recent mailings." );
        mNoMailingsTextView.setTypeface( TypefaceManager.getInstance( getActivity() ).getProximaNovaRegular() );
        // The empty layout is shown only when the list has zero items; setEmptyView also toggles
        // it once the adapter is set.
        mNoMailingsLayout.setVisibility( mMailings.size() == 0 ? View.VISIBLE : View.GONE );

        mMailingAdapter = new UnarchivedMailingAdapter( getActivity(), this, mMailings );
        mMailingAdapter.setNotifyOnChange( true );

        mMailingsListView.setOnScrollListener( new AbsListView.OnScrollListener() {
            // Holds the last end position that was logged; it starts at 0 so the first time the
            // end is reached is always logged.
            private int preLast;

            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState ) {
                // Any change in scroll state asks the adapter whether a swiped row should now be
                // removed.
                mMailingAdapter.checkIfSwipedRowShouldBeRemoved();
            }

            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                // For example, firstVisibleItem 3 with 5 visible rows gives last 8, and
                // mMailingsViewed becomes at least 7; the max keeps the value from dropping when
                // the user scrolls back up.
                int last = firstVisibleItem + visibleItemCount;

                mMailingsViewed = Math.max( mMailingsViewed, last - 1 );

                // Fires only when the bottom row is visible, the list is more than a single row,
                // and this end position differs from the last one logged. For example, 10 mailings
                // plus the footer give 11 rows and log once; if the list grows to 16, it logs
                // again.
                if ( last != 1 && last == totalItemCount && preLast != last ) {
                    preLast = last;

                    Map<String, String> flurryParams = new HashMap<>(  );
                    flurryParams.put( "VIEW_MODE", "MAILING" );
                    flurryParams.put( "NUMBER_OF_MAILINGS_VIEWED", String.format( "%d", totalItemCount ) );
                    FlurryAgent.logEvent( "USER_REACHED_END_OF_MAILINGS_ON_LEADERBOARD", flurryParams, true );
                }
            }
        } );

        mMailingsListView.setBackgroundColor( Color.WHITE );
        // The footer has no data and is not selectable; it is added before setAdapter because
        // older platform versions reject footers added after an adapter is set.
        mMailingsListView.addFooterView( getListFooter(), null, false );
        mMailingsListView.setFooterDividersEnabled( false );
        mMailingsListView.setAdapter( mMailingAdapter );
    }

    //</editor-fold>

}

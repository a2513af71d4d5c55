package com.fenrato.metric.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenrato.metric.R;
import com.fenrato.metric.adapters.SidebarItemAdapter;
import com.fenrato.metric.models.SidebarItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The sidebar of the home screen. It lists the places of the app (0 mailings, 1 archive, 2 settings)
 * and tells its activity which one was picked. The first place is picked when it is created, so the
 * activity starts on the mailings scoreboard.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity hosting this fragment.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Select the first place, the mailings scoreboard.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        List<SidebarItem> sidebarItems = new ArrayList<SidebarItem>();
        sidebarItems.add(new SidebarItem(getString(R.string.navigation_drawer_mailings), R.drawable.sidebar_mailings_icon, getResources().getColor(R.color.mailings)));
        sidebarItems.add(new SidebarItem(getString(R.string.navigation_drawer_archive), R.drawable.sidebar_archive_icon, getResources().getColor(R.color.archive)));
        sidebarItems.add(new SidebarItem(getString(R.string.navigation_drawer_settings), R.drawable.sidebar_settings_icon, getResources().getColor(R.color.settings)));

        mDrawerListView.setAdapter(new SidebarItemAdapter(getActivity(), sidebarItems));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    /**
     * Wires the drawer to the toolbar's navigation button.
     *
     * @param fragmentId   id of this fragment in the activity's layout
     * @param toolbar      the activity's toolbar
     * @param drawerLayout the layout holding the drawer
     */
    public void setUp(int fragmentId, Toolbar toolbar, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Keeps the drawer closed, for while the in-app onboarding is shown.
     */
    public void lockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    public void unlockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}

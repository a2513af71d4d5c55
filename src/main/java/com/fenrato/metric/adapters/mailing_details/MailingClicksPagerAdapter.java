/*
 * Supplies two tabbed pages for a mailing's clicks: a click map and a link list. It holds the
 * mailing id and image path passed in and hands them to the fragments it creates, and it takes the
 * tab titles from string resources.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenrato.metric.R;
import com.fenrato.metric.fragments.mailing_details.MailingClicksLinkFragment;
import com.fenrato.metric.fragments.mailing_details.MailingClicksMapFragment;

public class MailingClicksPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private long mMailingID;
    /**
     * Passed only to the link page; the map page receives just the mailing id.
     */
    private String mBlueBoxImagePath;

    public MailingClicksPagerAdapter(FragmentManager fm, Context context, long mailingID, String blueBoxImagePath) {
        super(fm);
        mContext = context;
        mMailingID = mailingID;
        mBlueBoxImagePath = blueBoxImagePath;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        switch(position) {
            case 0:
            // Because default shares this branch, any position other than 1 produces a map page.
            default:
                // A fresh fragment is built on each call; FragmentPagerAdapter calls getItem only
                // when no fragment for that position is already held by the FragmentManager.
                MailingClicksMapFragment mailingClicksMapFragment = new MailingClicksMapFragment();
                mailingClicksMapFragment.setMailingID(mMailingID);
                fragment = mailingClicksMapFragment;
                break;

            case 1:
                MailingClicksLinkFragment mailingClicksLinkFragment = new MailingClicksLinkFragment();
                mailingClicksLinkFragment.setMailingID(mMailingID);
                mailingClicksLinkFragment.setBlueBoxImagePath(mBlueBoxImagePath);
                fragment = mailingClicksLinkFragment;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at 2, matching the two cases handled in getItem and getPageTitle; adding a tab
        // means changing all three.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;

        switch(position) {
            case 0:
                title = mContext.getString(R.string.mailing_details_clicks_click_map);
                break;

            case 1:
                title = mContext.getString(R.string.mailing_details_clicks_list);
                break;

            default:
                // A fallback label, used only if a position other than 0 or 1 is requested.
                title = "Whoops";
                break;
        }

        return title;
    }
}

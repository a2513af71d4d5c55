/*
 * Builds the two pages of a mailing's shares screen: page 0 is a shares fragment and page 1 a
 * traffic fragment. Both pages get the same mailing ID and image path, which the constructor
 * stores. getCount fixes the page count at 2, getItem creates a new fragment for a position, and
 * getPageTitle reads the matching title from the context's string resources. The positions in
 * these three methods line up, so a page added or reordered must change all of them together.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenrato.metric.R;
import com.fenrato.metric.fragments.mailing_details.MailingSharesShareFragment;
import com.fenrato.metric.fragments.mailing_details.MailingSharesTrafficFragment;

/**
 * Pager adapter with the shares and traffic pages of a mailing.
 */
public class MailingSharesPagerAdapter extends FragmentPagerAdapter {
    /**
     * Used only to resolve the tab title strings in getPageTitle.
     */
    private Context mContext;

    private long mMailingID;
    private String mBlueBoxImagePath;

    public MailingSharesPagerAdapter(FragmentManager fm, Context context, long mailingID, String blueBoxImagePath) {
        super(fm);

        mContext = context;
        mMailingID = mailingID;
        mBlueBoxImagePath = blueBoxImagePath;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // Only position 1 gives the traffic page; 0 and any other value fall through to the shares
        // page.
        switch (position) {
            case 1:
                // Traffic Fragment
                MailingSharesTrafficFragment trafficFragment = new MailingSharesTrafficFragment();
                trafficFragment.setMailingID(mMailingID);
                trafficFragment.setBlueBoxImagePath(mBlueBoxImagePath);

                fragment = trafficFragment;

                break;

            case 0:
            default:
                // Shares Fragment
                MailingSharesShareFragment shareFragment = new MailingSharesShareFragment();
                shareFragment.setMailingID(mMailingID);
                shareFragment.setBlueBoxImagePath(mBlueBoxImagePath);

                fragment = shareFragment;

                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;

        switch (position) {
            case 0:
                // Share Tab
                title = mContext.getString(R.string.mailing_details_shares_shares);
                break;

            case 1:
                // Traffic Tab
                title = mContext.getString(R.string.mailing_details_shares_traffic);
                break;

            // Positions other than 0 and 1 get a fixed literal title instead of a string resource.
            default:
                title = "Whoops";
                break;
        }

        return title;
    }
}

/*
 * Supplies two tabbed pages for a mailing's opens: by device and by client. It stores the mailing
 * id and image path passed in and gives both to whichever fragment it builds, and it resolves the
 * tab titles from string resources.
 */
package com.fenrato.metric.adapters.mailing_details;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenrato.metric.R;
import com.fenrato.metric.fragments.mailing_details.MailingOpensClientFragment;
import com.fenrato.metric.fragments.mailing_details.MailingOpensDeviceFragment;

public class MailingOpensPagerAdapter extends FragmentPagerAdapter{

    private Context mContext;
    private long mMailingID;
    /**
     * Unlike the clicks pager, this path is forwarded to both pages.
     */
    private String mBlueBoxImagePath;

    public MailingOpensPagerAdapter(FragmentManager fm, Context context, long mailingID, String blueBoxImagePath) {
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
            // Because default shares this branch, any position other than 1 produces the device
            // page.
            default:
                // A new fragment is built on each call; FragmentPagerAdapter calls getItem only
                // when the FragmentManager holds no fragment for that position.
                MailingOpensDeviceFragment mailingOpensDeviceFragment = new MailingOpensDeviceFragment();
                mailingOpensDeviceFragment.setMailingID(mMailingID);
                mailingOpensDeviceFragment.setBlueBoxImagePath(mBlueBoxImagePath);
                fragment = mailingOpensDeviceFragment;
                break;

            case 1:
                MailingOpensClientFragment mailingOpensClientFragment = new MailingOpensClientFragment();
                mailingOpensClientFragment.setMailingID(mMailingID);
                mailingOpensClientFragment.setBlueBoxImagePath(mBlueBoxImagePath);
                fragment = mailingOpensClientFragment;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the two cases in getItem and getPageTitle; adding a tab means changing all
        // three.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;

        switch(position) {
            case 0:
                title = mContext.getString(R.string.mailing_details_opens_device);
                break;

            case 1:
                title = mContext.getString(R.string.mailing_details_opens_client);
                break;

            default:
                // A fallback label, used only if a position other than 0 or 1 is requested.
                title = "Whoops";
                break;
        }

        return title;
    }
}

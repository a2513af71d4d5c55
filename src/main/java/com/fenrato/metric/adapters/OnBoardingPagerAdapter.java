/*
 * Builds a fixed four-page onboarding pager: three content slides, each given an animation raw
 * resource plus a header and body string, followed by a login slide. Every fragment is created
 * once in the constructor and kept in an array indexed by pager position. getItem hands back the
 * stored instance and getCount reports the array length, so the pager always shows these four
 * pages in this order.
 */
package com.fenrato.metric.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenrato.metric.R;
import com.fenrato.metric.fragments.OnBoardingContentFragment;
import com.fenrato.metric.fragments.OnBoardingLoginFragment;

public class OnBoardingPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    /**
     * Pages in display order, where the index is the pager position; its length is what getCount
     * reports, so adding a slide means enlarging the array and filling the new slot.
     */
    private Fragment[] mFragmentArray;

    public OnBoardingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        mContext = context;

        mFragmentArray = new Fragment[4];

        // First Content Slide.
        OnBoardingContentFragment onBoardingContentFragmentFirstPage = new OnBoardingContentFragment();
        onBoardingContentFragmentFirstPage.setTextureViewResID(R.raw.metric_android_pre_login_animation_2);
        // Header and body are resolved through the supplied context once, here, so the text
        // reflects the configuration at construction time rather than when the page is shown.
        onBoardingContentFragmentFirstPage.setContentHeader(mContext.getString(R.string.on_boarding_content_slide_one_header));
        onBoardingContentFragmentFirstPage.setContentBody(mContext.getString(R.string.on_boarding_content_slide_one_body));
        mFragmentArray[0] = onBoardingContentFragmentFirstPage;

        // Second Content Slide.
        OnBoardingContentFragment onBoardingContentFragmentSecondPage = new OnBoardingContentFragment();
        onBoardingContentFragmentSecondPage.setTextureViewResID(R.raw.metric_android_pre_login_animation_1);
        onBoardingContentFragmentSecondPage.setContentHeader(mContext.getString(R.string.on_boarding_content_slide_two_header));
        onBoardingContentFragmentSecondPage.setContentBody(mContext.getString(R.string.on_boarding_content_slide_two_body));
        mFragmentArray[1] = onBoardingContentFragmentSecondPage;

        // Third Content Slide.
        OnBoardingContentFragment onBoardingContentFragmentThirdPage = new OnBoardingContentFragment();
        onBoardingContentFragmentThirdPage.setTextureViewResID(R.raw.metric_android_pre_login_animation_3);
        onBoardingContentFragmentThirdPage.setContentHeader(mContext.getString(R.string.on_boarding_content_slide_three_header));
        onBoardingContentFragmentThirdPage.setContentBody(mContext.getString(R.string.on_boarding_content_slide_three_body));
        mFragmentArray[2] = onBoardingContentFragmentThirdPage;

        // Login Slide.
        OnBoardingLoginFragment onBoardingLoginFragmentFourthPage = new OnBoardingLoginFragment();
        // The login slide needs no setup and occupies the last slot, so it is the final page
        // reached by swiping.
        mFragmentArray[3] = onBoardingLoginFragmentFourthPage;

    }

    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt instance instead of creating one; a position outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return mFragmentArray[position];
    }

    @Override
    public int getCount() {
        return mFragmentArray.length;
    }
}

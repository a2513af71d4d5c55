/*
 * Builds a fixed six-page onboarding pager on FragmentPagerAdapter. The constructor creates every
 * page fragment up front and stores it in an array, and getItem returns the fragment at the
 * requested index. Page 0 is the initial fragment, and page 5 is the ending fragment. Pages 1 to 4
 * each pair a raw animation resource with a localized text.
 */
package com.fenrato.metric.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenrato.metric.R;
import com.fenrato.metric.fragments.InAppOnBoardingContentFragment;
import com.fenrato.metric.fragments.InAppOnBoardingEndingFragment;
import com.fenrato.metric.fragments.InAppOnBoardingInitialFragment;

public class InAppOnBoardingPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Holds every page at its position, so its length must stay equal to the count returned by
	 * getCount.
	 */
	private Fragment[] mFragmentArray;
	private Context mContext;

	public InAppOnBoardingPagerAdapter(FragmentManager fragmentManager, Context context) {
		super(fragmentManager);

		// Stored before the content pages are built, because their texts are looked up through
		// this context.
		mContext = context;

		mFragmentArray = new Fragment[6];

		InAppOnBoardingInitialFragment inAppOnBoardingInitialFragmentFirstPage = new InAppOnBoardingInitialFragment();
		mFragmentArray[0] = inAppOnBoardingInitialFragmentFirstPage;


		// Each content page gets its animation and text through setters before it goes into the
		// array, so getItem returns an instance that is already set up.
		InAppOnBoardingContentFragment inAppOnBoardingContentFragmentSecondPage = new InAppOnBoardingContentFragment();
		inAppOnBoardingContentFragmentSecondPage.setTextureViewResID(R.raw.metric_android_in_app_animation_1);
		inAppOnBoardingContentFragmentSecondPage.setText(mContext.getString(R.string.in_app_on_boarding_content_slide_one_text));
		mFragmentArray[1] = inAppOnBoardingContentFragmentSecondPage;

		InAppOnBoardingContentFragment inAppOnBoardingContentFragmentThirdPage = new InAppOnBoardingContentFragment();
		inAppOnBoardingContentFragmentThirdPage.setTextureViewResID(R.raw.metric_android_in_app_animation_2);
		inAppOnBoardingContentFragmentThirdPage.setText(mContext.getString(R.string.in_app_on_boarding_content_slide_two_text));
		mFragmentArray[2] = inAppOnBoardingContentFragmentThirdPage;

		InAppOnBoardingContentFragment inAppOnBoardingContentFragmentFourthPage = new InAppOnBoardingContentFragment();
		inAppOnBoardingContentFragmentFourthPage.setTextureViewResID(R.raw.metric_android_in_app_animation_3);
		inAppOnBoardingContentFragmentFourthPage.setText(mContext.getString(R.string.in_app_on_boarding_content_slide_three_text));
		mFragmentArray[3] = inAppOnBoardingContentFragmentFourthPage;

		InAppOnBoardingContentFragment inAppOnBoardingContentFragmentFifthPage = new InAppOnBoardingContentFragment();
		inAppOnBoardingContentFragmentFifthPage.setTextureViewResID(R.raw.metric_android_in_app_animation_4);
		inAppOnBoardingContentFragmentFifthPage.setText(mContext.getString(R.string.in_app_on_boarding_content_slide_four_text));
		mFragmentArray[4] = inAppOnBoardingContentFragmentFifthPage;

		InAppOnBoardingEndingFragment inAppOnBoardingEndingFragmentSixthPage = new InAppOnBoardingEndingFragment();
		mFragmentArray[5] = inAppOnBoardingEndingFragmentSixthPage;
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside 0 to 5 would throw ArrayIndexOutOfBoundsException, so requests stay
		// in range only while getCount matches the array length.
		return mFragmentArray[position];
	}

	@Override
	public int getCount() {
		// Hard-coded to match the six slots filled in the constructor, so adding or removing a
		// page means changing both places.
		return 6;
	}
}

/*
 * First onboarding page: a single text view and a Get Started button that moves the host
 * HomeActivity's pager to the next page. A global layout listener sizes the text from the text
 * view's measured width. On each width change it asks TextAutoResizer for a fitting size, scales
 * it by the onboarding_text_size_percent resource, and applies 65% of the result.
 */
package com.fenrato.metric.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.activities.HomeActivity;
import com.fenrato.metric.util.TextAutoResizer;
import com.fenrato.metric.util.TypefaceManager;

public class InAppOnBoardingInitialFragment extends Fragment {
    private LinearLayout mLayout;
    private TextView mTextView;
    private Button mGetStartedButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_in_app_on_boarding_initial, container, false);

        mLayout = (LinearLayout) v.findViewById(R.id.in_app_on_boarding_initial_fragment_layout);
        mTextView = (TextView) v.findViewById(R.id.in_app_on_boarding_initial_fragment_text_view);
        mGetStartedButton = (Button) v.findViewById(R.id.in_app_on_boarding_get_started_button);

        mTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());
        mGetStartedButton.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());

        // The cast requires a HomeActivity host; paging is left to that activity.
        mGetStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).scrollViewPagerToNextPage();
            }
        });

        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first layout with a nonzero width triggers sizing.
            private int inAppOnBoardingPopupTextViewPreviousWidth = 0;

            @Override
            public void onGlobalLayout() {
                int currentWidth = mTextView.getWidth();

                // Skips layout passes where the width is unchanged, including the pass that
                // setTextSize itself causes.
                if (currentWidth != inAppOnBoardingPopupTextViewPreviousWidth) {
                    inAppOnBoardingPopupTextViewPreviousWidth = currentWidth;

                    float inAppOnBoardingPopupTextViewTextSize = TextAutoResizer.getTextSizeToFit(mTextView.getText().toString(),
                            mTextView.getTypeface(), currentWidth, 1000, 500.0f, 10.0f, 5, false, 0);

                    TypedValue outValue = new TypedValue();
                    getResources().getValue(R.dimen.onboarding_text_size_percent, outValue, true);

                    float onboardingTextSizeFactor = outValue.getFloat();

                    inAppOnBoardingPopupTextViewTextSize *= onboardingTextSizeFactor;

                    // For example, a fit size of 40 px and a factor of 0.8 give 32 px, and the
                    // text is set to 20.8 px.
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.65f * inAppOnBoardingPopupTextViewTextSize);
                }
            }
        });

        return v;
    }
}

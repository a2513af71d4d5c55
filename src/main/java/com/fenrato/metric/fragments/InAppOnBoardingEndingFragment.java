/*
 * Final onboarding page. It styles a header, a three-part sub text with an italic middle part, and
 * an all-done button that asks the host HomeActivity to finish onboarding. Text sizes come from
 * the header's measured width. A global layout listener, on each width change, gets a fitting size
 * from TextAutoResizer and scales it by the onboarding_text_size_percent resource. It then gives
 * the header 90% of that size and each sub text part 75%.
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

public class InAppOnBoardingEndingFragment extends Fragment {
    private LinearLayout mLayout;
    private TextView mHeaderTextView, mSubTextStartTextView, mSubTextEmphasisTextView, mSubTextEndTextView;
    private Button mAllDoneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_in_app_on_boarding_ending, container, false);

        mLayout = (LinearLayout) v.findViewById(R.id.in_app_on_boarding_ending_fragment_layout);
        mHeaderTextView = (TextView) v.findViewById(R.id.in_app_on_boarding_ending_fragment_header_text_view);
        mSubTextStartTextView = (TextView) v.findViewById(R.id.in_app_on_boarding_ending_fragment_sub_text_start_text_view);
        mSubTextEmphasisTextView = (TextView) v.findViewById(R.id.in_app_on_boarding_ending_fragment_sub_text_emphasis_text_view);
        mSubTextEndTextView = (TextView) v.findViewById(R.id.in_app_on_boarding_ending_fragment_sub_text_end_text_view);
        mAllDoneButton = (Button) v.findViewById(R.id.in_app_on_boarding_all_done_button);

        mHeaderTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());
        mSubTextStartTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());
        mSubTextEmphasisTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegularItalic());
        mSubTextEndTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());

        mAllDoneButton.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());
        // The cast means the fragment must be hosted by HomeActivity; any other host throws
        // ClassCastException on click.
        mAllDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).finishOnBoarding();
            }
        });

        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so sizing runs on the first layout that gives the header a nonzero
            // width, and a zero width never triggers it.
            private int inAppOnBoardingHeaderTextViewPreviousWidth = 0;

            @Override
            public void onGlobalLayout() {
                int currentWidth = mHeaderTextView.getWidth();

                // Sizing runs only when the width changes. setTextSize causes another layout pass,
                // and that pass sees the same width and stops here instead of resizing again.
                if (currentWidth != inAppOnBoardingHeaderTextViewPreviousWidth) {
                    inAppOnBoardingHeaderTextViewPreviousWidth = currentWidth;

                    // Fits the header's own text, typeface and current width; the result is used
                    // as a pixel size.
                    float inAppOnBoardingPopupTextViewTextSize = TextAutoResizer.getTextSizeToFit(mHeaderTextView.getText().toString(),
                            mHeaderTextView.getTypeface(), currentWidth, 1000, 500.0f, 10.0f, 5, false, 0);

                    TypedValue outValue = new TypedValue();
                    // The dimen resource is read as a plain float factor with references resolved,
                    // not as a dimension.
                    getResources().getValue(R.dimen.onboarding_text_size_percent, outValue, true);

                    float onboardingTextSizeFactor = outValue.getFloat();

                    inAppOnBoardingPopupTextViewTextSize *= onboardingTextSizeFactor;

                    // For example, a fit size of 40 px and a factor of 0.8 give 32 px, so the
                    // header gets 28.8 px and each sub text part gets 24 px.
                    mHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.9f * inAppOnBoardingPopupTextViewTextSize);
                    mSubTextStartTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, inAppOnBoardingPopupTextViewTextSize * 0.75f);
                    mSubTextEmphasisTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, inAppOnBoardingPopupTextViewTextSize * 0.75f);
                    mSubTextEndTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, inAppOnBoardingPopupTextViewTextSize * 0.75f);
                }
            }
        });

        return v;
    }
}

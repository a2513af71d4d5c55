package com.fenrato.metric.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrato.metric.R;
import com.fenrato.metric.activities.HomeActivity;

/**
 * One page of the in-app onboarding on the home screen: the onboarding page's video with a single
 * text. Its next button moves the home screen's pager on. The setters must be called before
 * onCreateView, as for the pre-login page.
 */
public class InAppOnBoardingContentFragment extends OnBoardingContentFragment {

    public void setText(String text) {
        setContentBody(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The in-app pages have one text, so the header stays hidden.
        v.findViewById(R.id.on_boarding_content_header_text_view).setVisibility(View.GONE);

        v.findViewById(R.id.on_boarding_content_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).scrollViewPagerToNextPage();
            }
        });

        return v;
    }
}

/*
 * The login page of onboarding: it inflates a layout holding a single log-in button, applies the
 * shared typeface to it, and opens LoginActivity when that button is tapped.
 */
package com.fenrato.metric.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenrato.metric.R;
import com.fenrato.metric.activities.LoginActivity;
import com.fenrato.metric.util.TypefaceManager;

public class OnBoardingLoginFragment extends Fragment {

    private Button mLogInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_on_boarding_login, container, false);

        mLogInButton = (Button)v.findViewById(R.id.on_boarding_log_in_button);

        mLogInButton.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());

        mLogInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen is started on top, with nothing here finishing the host, so
                // going back returns to this page.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }
}

/*
 * Shows a mailing's click map as a web page in a WebView, loaded from a URL built from the saved
 * account ID and mMailingID. A loading ring shows until the first page finishes, then crossfades
 * to the content. A switch runs page JavaScript to show or hide the click overlay, and
 * swipe-to-refresh reloads the same URL. onPageFinished uses the ring's visibility to tell the
 * first load apart from later reloads, so setMailingID must be called before onCreateView fixes
 * the URL.
 */
package com.fenrato.metric.fragments.mailing_details;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.LoadingRingView;

import java.util.Locale;

public class MailingClicksMapFragment extends Fragment {

    private long mMailingID;
    /**
     * Stops each layout pass from starting the ring again; crossfade clears it once the ring is
     * hidden.
     */
    private boolean mAnimationIsRunning = false;

    private RelativeLayout mLayout;
    private RelativeLayout mContentLayout;
    private WebView mClickMapWebView;
    private LoadingRingView mLoadingRingView;

    private TextView mToggleTextView;
    private SwitchCompat mToggleSwitch;

    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing key reads as 0, so an ID of 0 is never restored and the setter's value stays.
        if (savedInstanceState != null && savedInstanceState.getLong("mailingID") != 0) {
            mMailingID = savedInstanceState.getLong("mailingID");
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mailing_clicks_map, container, false);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_info",Context.MODE_PRIVATE);
        // Becomes 0 when no account ID was saved, and then goes into the URL as is.
        long accountID = sharedPreferences.getLong("accountID", 0);

        mLayout = (RelativeLayout) v.findViewById(R.id.mailing_clicks_map_layout);

        // Global layout callbacks fire on every layout pass, not just the first, which is why the
        // flag is needed.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    // Start the ring animation once, after the layout pass.
                    @Override
                    public void onGlobalLayout() {
                        if (!mAnimationIsRunning) {
                            mAnimationIsRunning = true;
                            mLoadingRingView.startAnimation();
                        }
                    }

                });

        mContentLayout = (RelativeLayout) v.findViewById(R.id.mailing_clicks_map_content_layout);
        mToggleTextView = (TextView) v.findViewById(R.id.mailing_clicks_map_toggle_text);

        mToggleTextView.setTypeface(TypefaceManager.getInstance(getActivity()).getProximaNovaRegular());

        mToggleSwitch = (SwitchCompat) v.findViewById(R.id.mailing_clicks_map_toggle_switch);
        // The switch starts checked to match the overlay's default, and the listener is attached
        // afterwards, so this call runs no script.
        mToggleSwitch.setChecked(true);

        mToggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String javascript;

                if (isChecked) {
                    javascript = "javascript: ClickMap.view.showOverlay();";
                } else {
                    javascript = "javascript: ClickMap.view.hideOverlay();";
                }

                // A javascript: URL runs the script in the page already loaded, so it depends on
                // the page having defined ClickMap.
                mClickMapWebView.loadUrl(javascript);
            }
        });

        mLoadingRingView = (LoadingRingView) v.findViewById(R.id.mailing_clicks_map_loading_ring_view);
        mLoadingRingView.setVisibility(View.VISIBLE);

        // Locale.US keeps %d in ASCII digits, e.g. account 12 and mailing 345 give
        // ".../mailing/12/345/?v=a".
        final String clickMapURL = String.format(Locale.US, "https://app.mailmetrics.example/app2/response/clickmap/mailing/%d/%d/?v=a", accountID, mMailingID);

        mClickMapWebView = (WebView) v.findViewById(R.id.mailing_clicks_map_web_view);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the WebView blocks mixed content by default; compatibility mode lets
            // some plain-HTTP resources load inside the HTTPS page.
            mClickMapWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mClickMapWebView.getSettings().setJavaScriptEnabled(true);
        mClickMapWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The ring is visible only until the first crossfade ends, so later loads from
                // swipe-to-refresh take the else branch. That branch stops the spinner and checks
                // the switch again, which runs showOverlay only if the user had turned it off.
                if (mLoadingRingView.getVisibility() == View.VISIBLE) {
                    crossfade();
                } else {
                    mSwipeLayout.setRefreshing(false);
                    mToggleSwitch.setChecked(true);
                }
            }
        });

        mSwipeLayout =
                (SwipeRefreshLayout) v.findViewById(R.id.mailing_clicks_map_swipe_container);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mClickMapWebView.loadUrl(clickMapURL);
                mSwipeLayout.setRefreshing(true);
            }
        });

        mSwipeLayout.setColorSchemeResources(R.color.mailings, R.color.archive, R.color.mailings, R.color.settings);

        // The content stays hidden until crossfade fades it in over the ring.
        mContentLayout.setVisibility(View.GONE);

        mClickMapWebView.loadUrl(clickMapURL);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("mailingID", mMailingID);

        super.onSaveInstanceState(outState);
    }

    public void setMailingID(long mailingID) {
        this.mMailingID = mailingID;
    }

    /**
     * Both views run the same 500 ms fade after a 100 ms delay, so the content fades in while the
     * ring fades out.
     */
    private void crossfade() {
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        mContentLayout.setAlpha(0f);
        mContentLayout.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        mContentLayout.animate()
                .alpha(1f)
                .setDuration(500)
                .setStartDelay(100)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // stop the ring and set its visibility to GONE.
        mLoadingRingView.animate()
                .alpha(0f)
                .setDuration(500)
                .setStartDelay(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoadingRingView.stopAnimation();
                        mAnimationIsRunning = false;
                        // GONE, not just transparent, so later onPageFinished calls take the
                        // refresh branch.
                        mLoadingRingView.setVisibility(View.GONE);
                    }
                });
    }

}

/*
 * Shows one mailing's detail screen: a header with subject, name, recipient count and send time, a
 * ring area, three stats buttons (opens, clicks, shares), and a web preview of the mailing that
 * the user reaches by pulling the scroll view past a threshold. onCreate takes one of two paths
 * from MailingsManager's in-progress check. For a completed mailing it registers a
 * "mailing_updated" local broadcast receiver and requests an update; the receiver fills the
 * buttons and the score ring. For an in-progress mailing it downloads a response series, then the
 * mailing, and hands the series to refreshInProgressData. A seek bar then picks a moment,
 * onProgressChanged finds the matching snapshot, configureStatsInProgressText counts the figures
 * up to it, and animateVisibleRing redraws whichever ring is showing.
 */
package com.fenrato.metric.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.activities.mailing_details.MailingClicksActivity;
import com.fenrato.metric.activities.mailing_details.MailingOpensActivity;
import com.fenrato.metric.activities.mailing_details.MailingSharesActivity;
import com.fenrato.metric.enums.InnerRingType;
import com.fenrato.metric.interfaces.MailingPreviewWebViewListener;
import com.fenrato.metric.interfaces.MailingResponseSeriesDownloadedCallback;
import com.fenrato.metric.interfaces.ScrollViewListener;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.models.MailingResponseSeries;
import com.fenrato.metric.models.MailingResponseSeriesMostRecent;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.ScreenshotHelper;
import com.fenrato.metric.util.TextAutoResizer;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.LoadingRingView;
import com.fenrato.metric.views.MailingBackgroundRingView;
import com.fenrato.metric.views.MailingInProgressRingView;
import com.fenrato.metric.views.MailingPreviewWebView;
import com.fenrato.metric.views.MailingStatsButtonsRingView;
import com.fenrato.metric.views.ObservableScrollView;
import com.fenrato.metric.views.ObservableSeekBar;
import com.fenrato.metric.views.SelectableView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MailingBaseActivity extends ActionBarActivity
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * Loaded in onCreate from the row id passed in the intent, and looked up again from the local
     * store each time the update broadcast arrives, so handlers always read the latest stored
     * figures through this field.
     */
    private Mailing mMailing;

    /**
     * Filled in onCreateOptionsMenu; its click listener builds the share intent.
     */
    private MenuItem mSharingItem;

    //Set once the user moves the seek bar; reported to analytics when the activity stops.
    private boolean mSeekBarWasMoved = false;

    private Toolbar mToolbar;

    //Tracks if the mailing is completed or in progress.
    private boolean mMailingIsInProgress = false;

    /**
     * Fraction of the pull_to_preview_height dimension that the scroll view must be scrolled past
     * before a release opens the preview. It is read once in onCreate.
     */
    private float mPullToPreviewPercent;

    /**
     * Display size in pixels, taken once in onCreate. The height is used to size the content area
     * and as the distance the scroll view slides up to reveal the preview.
     */
    private int mScreenHeight;
    private int mScreenWidth;

    /**
     * Receives the blurred screenshot of the preview as its background when the transparency theme
     * preference is on.
     */
    private RelativeLayout mTransparencyThemeLayout;
    private RelativeLayout mBlueBoxLayout;

    //Scroll/Swipe
    private ObservableScrollView mMailingScrollView;
    /**
     * Disabled in onCreate and enabled only once the first data has been shown, so a pull cannot
     * start a refresh while the loading ring is still up.
     */
    protected SwipeRefreshLayout mSwipeLayout;

    //Content
    private RelativeLayout mContentLayout;
    private RelativeLayout mMailingLayout;
    private RelativeLayout mRingContainerLayout;
    private LinearLayout mStatsButtonsLayout;

    //Ring Views
    private MailingBackgroundRingView mMailingBackgroundRingView;
    private MailingBackgroundRingView mLoadingBackgroundRingView;
    private MailingStatsButtonsRingView mMailingStatsButtonsRingView;
    private MailingStatsButtonsRingView mMailingScoreRingView;
    private MailingInProgressRingView mMailingInProgressRingView;
    private LoadingRingView mLoadingRingView;

    private TextView mSwipeUpToViewMailingTextView;
    private LinearLayout mSwipeUpToViewMailingLayout;

    private RelativeLayout mPullToPreviewLayout;
    private ImageView mPullToPreviewImageView;
    private TextView mPullToPreviewTextView;

    //Seek Bar Stuff
    private RelativeLayout mSeekBarLayout;
    private ObservableSeekBar mSeekBar;
    private TextView mSeekBarStartTimeTextView;
    private TextView mSeekBarNowTextView;
    private RelativeLayout mSeekBarFloatingBoxLayout;
    private TextView mSeekBarFloatingBoxTextView;
    private ImageView mSeekBarFloatingTriangle;

    /**
     * Null until the first refreshInProgressData call, and onProgressChanged does nothing while it
     * is null. Index 0 gives the start time shown under the seek bar, and the last entry is
     * treated as the latest snapshot.
     */
    private List<MailingResponseSeries> mMailingResponseSeriesList;
    /**
     * The snapshot whose totals the buttons and rings show. It is set to the last entry on each
     * refresh and replaced by the binary search in onProgressChanged as the seek bar moves.
     */
    private MailingResponseSeries mCurrentMailingResponseSeries;
    /**
     * Totals saved by the previous refresh of this mailing, or null when none were stored.
     * buildStatsButtons subtracts these from the current totals to show the deltas.
     */
    private MailingResponseSeriesMostRecent mMailingResponseSeriesMostRecent;

    //Blue Strip Stuff
    private TextView mSubjectTextView;
    private TextView mTitleTextView;
    private TextView mSentCountTextView;
    private TextView mDateSentTextView;

    private ImageView mMailIconImageView;
    private View mMetadataDividerView;

    //Stats Buttons Layouts
    private SelectableView mOpensStatsButtonLayout;
    private RelativeLayout mOpensStatsButtonDeltaLayout;
    private TextView mOpensStatsButtonDeltaPlusTextView;
    private TextView mOpensStatsButtonDeltaTextView;
    private View mOpensStatsButtonColorBarView;
    private RelativeLayout mOpensStatsButtonValueLayout;
    private TextView mOpensStatsButtonCountTextView;
    private TextView mOpensStatsButtonPercentTextView;
    private TextView mOpensStatsButtonTextTextView;

    private SelectableView mClicksStatsButtonLayout;
    private RelativeLayout mClicksStatsButtonDeltaLayout;
    private TextView mClicksStatsButtonDeltaPlusTextView;
    private TextView mClicksStatsButtonDeltaTextView;
    private View mClicksStatsButtonColorBarView;
    private RelativeLayout mClicksStatsButtonValueLayout;
    private TextView mClicksStatsButtonCountTextView;
    private TextView mClicksStatsButtonPercentTextView;
    private TextView mClicksStatsButtonTextTextView;

    private SelectableView mSharesStatsButtonLayout;
    private RelativeLayout mSharesStatsButtonDeltaLayout;
    private TextView mSharesStatsButtonDeltaPlusTextView;
    private TextView mSharesStatsButtonDeltaTextView;
    private View mSharesStatsButtonColorBarView;
    private RelativeLayout mSharesStatsButtonValueLayout;
    private TextView mSharesStatsButtonCountTextView;
    private TextView mSharesStatsButtonTextTextView;

    private View mOpensClicksDividerView;
    private View mClicksSharesDividerView;

    private MailingPreviewWebView mMailingPreviewWebView;
    private RelativeLayout mMailingPreviewLoadingRingLayout;
    private LoadingRingView mMailingPreviewLoadingRingView;

    /**
     * Only created in onCreate for in-progress mailings. The empty animators exist so
     * configureStatsInProgressText can call isRunning on its first run, and each run replaces
     * them.
     */
    private ValueAnimator mOpensInProgressValueAnimator;
    private ValueAnimator mClicksInProgressValueAnimator;
    private ValueAnimator mSharesInProgressValueAnimator;

    /**
     * False until the programmatic seek bar update of the latest refresh has run.
     */
    private boolean mSeekBarFirstSetupComplete = false;

    /**
     * Last value each count animator displayed. The next animation starts from here, so a new
     * snapshot counts up or down from what is on screen rather than from zero.
     */
    private int mOpensInProgress = 0;
    private int mClicksInProgress = 0;
    private int mSharesInProgress = 0;

    /**
     * For in-progress mailings, reports as a timed analytics event whether the user moved the
     * timeline slider during this visit.
     */
    @Override
    protected void onStop() {

        if (mMailingIsInProgress) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("DID_INTERACT", mSeekBarWasMoved ? "YES" : "NO");

            FlurryAgent.logEvent("TIMELINE_SLIDER_INTERACTION", flurryParams, true);
        }

        super.onStop();
    }

    /**
     * Builds the screen in a fixed order. Views are bound before anything touches them, and the
     * header needs mMailing, so the mailing is looked up before buildBlueBoxData. Every ring and
     * button starts hidden or behind the loading ring, and one of the two data paths at the end
     * reveals them.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mailing_base);

        // The portrait_only boolean resource can differ per configuration; when it is true the
        // activity is locked to portrait.
        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);

        if (portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        grabAllViewElements();
        configureTypefaces();
        configureToolbar();

        //To get pull to preview percent from resources.
        TypedValue outValue = new TypedValue();
        // A float stored as a dimen resource cannot be read with getDimension, so it goes through
        // a TypedValue with references resolved and is read back with getFloat.
        getResources().getValue(R.dimen.pull_to_preview_percent, outValue, true);
        mPullToPreviewPercent = outValue.getFloat();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The launching intent must carry a long "mailingID" extra, which is used here as the row
        // id for Mailing.findById.
        mMailing = Mailing.findById(Mailing.class, extras.getLong("mailingID"));

        mMailingIsInProgress = MailingsManager.getInstance(this).isMailingInProgress(mMailing);

        // The header is filled once from the stored record. Later updates refresh the buttons and
        // rings but not these texts.
        buildBlueBoxData();

        mSwipeLayout.setEnabled(false);

        // On a completed mailing the refresh only requests an update, and the spinner keeps
        // running until the update broadcast's receiver clears it. On an in-progress mailing the
        // series is downloaded again and handled in the callback.
        mSwipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        if (!mMailingIsInProgress) {
                            MailingsManager.getInstance(MailingBaseActivity.this).updateMailingWithID(mMailing.getId());
                            mSwipeLayout.setRefreshing(true);
                        } else {
                            MailingsManager.getInstance(MailingBaseActivity.this).downloadResponseSeriesWithID(mMailing.getId(), new MailingResponseSeriesDownloadedCallback() {
                                @Override
                                public void downloadComplete(List<MailingResponseSeries> mailingResponseSeriesList) {
                                    // An empty answer keeps the figures shown, as the first load does.
                                    if (!mailingResponseSeriesList.isEmpty()) {
                                        refreshInProgressData(mailingResponseSeriesList);
                                    }
                                    mSwipeLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                }
        );
        // The four colour resources give the refresh spinner its cycle of colours.
        mSwipeLayout.setColorSchemeResources(
                R.color.mailings,
                R.color.archive,
                R.color.mailings,
                R.color.settings);

        // The pull hints stay hidden until data has loaded, so no preview can be pulled into view
        // before the page has been requested.
        mSwipeUpToViewMailingLayout.setVisibility(View.INVISIBLE);
        mPullToPreviewLayout.setVisibility(View.GONE);

        // From Lollipop the WebView blocks plain HTTP resources inside HTTPS pages by default;
        // this setting lets the mailing's mixed content load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMailingPreviewWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        configurePreviewWebviewScrolling();

        // The preview's loading ring spins while the page loads and is hidden for good when it
        // finishes. A finished load then handles the optional blurred background.
        mMailingPreviewWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                mMailingPreviewLoadingRingView.startAnimation();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mMailingPreviewLoadingRingView.stopAnimation();

                mMailingPreviewLoadingRingView.setVisibility(View.GONE);
                mMailingPreviewLoadingRingLayout.setVisibility(View.GONE);

                // The "transparencyTheme" flag in the private "user_info" preferences defaults to
                // false when it has never been set.
                final boolean showTransparencyTheme = getSharedPreferences("user_info", MODE_PRIVATE).getBoolean("transparencyTheme", false);

                if (showTransparencyTheme) {
                    mMetadataDividerView.setVisibility(View.INVISIBLE);

                    // The Handler is created on the UI thread, so the delayed capture runs there
                    // 500 ms after the page finishes. Capturing must stay on the UI thread, while
                    // the blur runs in the background task.
                    Handler handler = new Handler();
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap screenshot = ScreenshotHelper.captureScreen(mMailingPreviewWebView);
                                    new BlurBitmapAsyncTask().execute(screenshot);
                                }
                            }
                            , 500
                    );
                }

                // Shows the metadata divider only when the transparency theme is off. This also
                // covers the branch above.
                mMetadataDividerView.setVisibility(showTransparencyTheme ? View.INVISIBLE : View.VISIBLE);
            }
        });

        configureMailingScrollView();

        // Sizes the content area to the space left on screen. For example, with a 1920 px screen,
        // a 75 px status bar, a 168 px toolbar, a 300 px header and 250 px of buttons, the height
        // becomes 1127 px. New params are set only when the height differs, because
        // setLayoutParams triggers another layout pass and so another call of this listener.
        mMailingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) mContentLayout.getLayoutParams();

                        int contentNewHeight = mScreenHeight - getStatusBarHeight() - mToolbar.getHeight() - mBlueBoxLayout.getHeight() - mStatsButtonsLayout.getHeight();

                        if (contentLayoutParams.height != contentNewHeight) {
                            contentLayoutParams.height = contentNewHeight;
                            contentLayoutParams.width = mScreenWidth;
                            mContentLayout.setLayoutParams(contentLayoutParams);
                        }
                    }
                }
        );

        // Until data arrives only the loading background and loading ring are visible. The success
        // callback or the update receiver swaps them for the real rings.
        mStatsButtonsLayout.setVisibility(View.INVISIBLE);

        // The score is set now, but the ring is only shown for completed mailings, when the update
        // receiver runs.
        mMailingScoreRingView.setMailingScore(mMailing.getScore());
        mMailingScoreRingView.setVisibility(View.INVISIBLE);

        mMailingStatsButtonsRingView.setVisibility(View.INVISIBLE);
        mMailingInProgressRingView.setVisibility(View.INVISIBLE);

        mMailingBackgroundRingView.setVisibility(View.INVISIBLE);
        mLoadingBackgroundRingView.setVisibility(View.VISIBLE);

        mLoadingRingView.startAnimation();

        // Ring taps open detail screens only for completed mailings. In-progress mailings get no
        // click listeners on these rings.
        if (!mMailingIsInProgress) {

            // Opens the scorecard with the mailing id and a saved screenshot of the header. If
            // saving the image fails, the path extra is left out and the screen is still started.
            mMailingScoreRingView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mailingScorecardActivityIntent = new Intent(MailingBaseActivity.this, MailingScorecardActivity.class);
                            mailingScorecardActivityIntent.putExtra("mailingID", mMailing.getMailingID());

                            try {
                                mailingScorecardActivityIntent.putExtra("blueBoxImagePath", ScreenshotHelper.saveBlueBoxImage(ScreenshotHelper.captureScreen(mBlueBoxLayout)).toString());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            startActivity(mailingScorecardActivityIntent);
                        }
                    }
            );

            // Starts the detail screen that matches the selected stats button and passes the
            // mailing id and a header screenshot path, as the score ring does.
            mMailingStatsButtonsRingView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mailingDetailsActivityIntent = new Intent();

                            if (mOpensStatsButtonLayout.isSelected()) {
                                mailingDetailsActivityIntent = new Intent(MailingBaseActivity.this, MailingOpensActivity.class);
                            } else if (mClicksStatsButtonLayout.isSelected()) {
                                mailingDetailsActivityIntent = new Intent(MailingBaseActivity.this, MailingClicksActivity.class);
                            } else if (mSharesStatsButtonLayout.isSelected()) {
                                mailingDetailsActivityIntent = new Intent(MailingBaseActivity.this, MailingSharesActivity.class);
                            }

                            mailingDetailsActivityIntent.putExtra("mailingID", mMailing.getMailingID());

                            try {
                                mailingDetailsActivityIntent.putExtra("blueBoxImagePath", ScreenshotHelper.saveBlueBoxImage(ScreenshotHelper.captureScreen(mBlueBoxLayout)).toString());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            startActivity(mailingDetailsActivityIntent);
                        }
                    }
            );
        }

        // The ring views lay themselves out from the content area's bounds. They are re-laid only
        // when those bounds really change, for example after the global layout listener above
        // resizes the area.
        mContentLayout.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            mMailingBackgroundRingView.layoutView();
                            mLoadingBackgroundRingView.layoutView();
                            mLoadingRingView.layoutView();
                        }
                    }
                }
        );

        if (mMailingIsInProgress) {
            // The ring container loses its padding on the in-progress layout, where the seek bar
            // sits below the ring.
            mRingContainerLayout.setPadding(0, 0, 0, 0);
            FlurryAgent.logEvent("IN-PROGRESS_MAILING_VIEWED", true);
            mMailingScoreRingView.setVisibility(View.GONE);
            // Empty placeholders, so configureStatsInProgressText can ask isRunning before its
            // first real animators exist.
            mOpensInProgressValueAnimator = new ValueAnimator();
            mClicksInProgressValueAnimator = new ValueAnimator();
            mSharesInProgressValueAnimator = new ValueAnimator();

            mSeekBarLayout.setVisibility(View.INVISIBLE);

            // Only in-progress mailings listen to the seek bar; the completed path hides it.
            mSeekBar.setOnSeekBarChangeListener(this);

            //Pull the response series first, then the mailing
            MailingsManager.getInstance(this).downloadResponseSeriesWithID(
                    mMailing.getId(),
                    new MailingResponseSeriesDownloadedCallback() {
                        @Override
                        public void downloadComplete(final List<MailingResponseSeries> mailingResponseSeriesList) {
                            // The mailing download is nested inside the series callback, so
                            // success can read the series through the final parameter. An empty
                            // series leaves the loading ring spinning and pull-to-refresh
                            // disabled.
                            MailingsManager.getInstance(MailingBaseActivity.this).
                                    downloadMailingWithID(
                                            mMailing.getId(), new Callback<Mailing>() {
                                                @Override
                                                public void success(Mailing mailing, Response response) {
                                                    if (!mailingResponseSeriesList.isEmpty()) {
                                                        mSwipeUpToViewMailingLayout.setVisibility(View.VISIBLE);
                                                        mPullToPreviewLayout.setVisibility(View.VISIBLE);
                                                        // Loads the preview page from the stored mailing's
                                                        // public URL, and the WebViewClient above drives the
                                                        // preview's loading ring.
                                                        mMailingPreviewWebView.loadUrl(mMailing.getPublicWebViewURL());

                                                        mSwipeLayout.setEnabled(true);

                                                        // Must run before the rings are laid out and shown.
                                                        // It sets mCurrentMailingResponseSeries, which
                                                        // buildStatsButtons and animateVisibleRing read.
                                                        refreshInProgressData(mailingResponseSeriesList);

                                                        mSeekBarLayout.setVisibility(View.VISIBLE);

                                                        mLoadingRingView.stopAnimation();

                                                        mMailingBackgroundRingView.setVisibility(View.VISIBLE);
                                                        mLoadingBackgroundRingView.setVisibility(View.GONE);
                                                        mLoadingRingView.setVisibility(View.GONE);

                                                        // The rings are laid out before they become visible,
                                                        // so their first drawn frame already has the right
                                                        // geometry.
                                                        mMailingInProgressRingView.layoutView();
                                                        mMailingStatsButtonsRingView.layoutView();

                                                        mMailingInProgressRingView.setVisibility(View.VISIBLE);
                                                        mStatsButtonsLayout.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    // The series has arrived: show it with the stored
                                                    // mailing rather than keep the ring spinning.
                                                    success(mMailing, null);
                                                }
                                            }
                                    );
                        }
                    }
            );
        } else {
            FlurryAgent.logEvent("COMPLETED_MAILING_VIEWED", true);
            // For completed mailings the in-progress ring and the seek bar are removed from the
            // layout, which leaves the score ring in the centre.
            mMailingInProgressRingView.setVisibility(View.GONE);
            mSeekBarLayout.setVisibility(View.GONE);

            //Listen for the updated mailing, then request the update.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMailingUpdatedReceiver, new IntentFilter("mailing_updated"));
            MailingsManager.getInstance(this).updateMailingWithID(mMailing.getId());
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMailingUpdatedReceiver);
        super.onDestroy();
    }

    /**
     * Runs when the requested update arrives. It reloads the mailing, rebuilds the buttons and
     * starts the preview load. On the first delivery it swaps the loading ring for the score ring;
     * on later deliveries from pull-to-refresh it stops the refresh spinner and replays the score
     * animation.
     */
    protected BroadcastReceiver mMailingUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looked up again by getMailingID, so the fields below read the figures the update
            // stored, not the ones loaded in onCreate.
            mMailing = Mailing.findById(Mailing.class, mMailing.getMailingID());

            mSwipeLayout.setEnabled(true);

            buildStatsButtons();

            mSwipeUpToViewMailingLayout.setVisibility(View.VISIBLE);
            mPullToPreviewLayout.setVisibility(View.VISIBLE);
            mMailingPreviewWebView.loadUrl(mMailing.getPublicWebViewURL());

            // buildStatsButtons resets every button to its rate text. If opens or clicks was
            // selected before the update, that button's raw count is written back so the text
            // matches the ring still showing it.
            if (mOpensStatsButtonLayout.isSelected()) {
                mOpensStatsButtonCountTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mMailing.getOpensCount()));
                mOpensStatsButtonPercentTextView.setText("");
                mOpensStatsButtonTextTextView.setText("Opens");
            } else if (mClicksStatsButtonLayout.isSelected()) {
                mClicksStatsButtonCountTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mMailing.getClicksCount()));
                mClicksStatsButtonPercentTextView.setText("");
                mClicksStatsButtonTextTextView.setText("Unique clicks");
            }

            mMailingScoreRingView.setStatsButtonType(InnerRingType.SCORE);
            mMailingScoreRingView.setMailingScore(mMailing.getScore());

            // The loading ring becomes GONE after the first delivery, so its visibility tells the
            // first delivery apart from a refresh.
            if (mLoadingRingView.getVisibility() != View.GONE) {
                mLoadingRingView.stopAnimation();

                mMailingBackgroundRingView.setVisibility(View.VISIBLE);
                mLoadingBackgroundRingView.setVisibility(View.GONE);
                mLoadingRingView.setVisibility(View.GONE);

                // The rings are laid out before they become visible, so the score ring animates
                // from correct geometry.
                mMailingScoreRingView.layoutView();
                mMailingStatsButtonsRingView.layoutView();

                mMailingScoreRingView.setVisibility(View.VISIBLE);
                mMailingScoreRingView.startAnimation();

                mStatsButtonsLayout.setVisibility(View.VISIBLE);
            } else {
                mSwipeLayout.setRefreshing(false);
                mMailingScoreRingView.startAnimation();
            }
        }
    };

    /**
     * Binds every view field from activity_mailing_base. The casts must match the layout's view
     * types, or a ClassCastException is thrown here. It must run before any other method touches
     * the fields.
     */
    private void grabAllViewElements() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.mailing_base_swipe_container);
        mMailingPreviewWebView = (MailingPreviewWebView) findViewById(R.id.mailing_preview_web_view);
        mMailingPreviewLoadingRingLayout = (RelativeLayout) findViewById(R.id.mailing_preview_loading_ring_layout);
        mMailingPreviewLoadingRingView = (LoadingRingView) findViewById(R.id.mailing_preview_loading_ring_view);
        mMailingScrollView = (ObservableScrollView) findViewById(R.id.mailing_base_scroll_view);
        mMailingLayout = (RelativeLayout) findViewById(R.id.mailing_base_layout);
        mTransparencyThemeLayout = (RelativeLayout) findViewById(R.id.mailing_base_transparency_layout);
        mBlueBoxLayout = (RelativeLayout) findViewById(R.id.mailing_base_details_layout);

        mContentLayout = (RelativeLayout) findViewById(R.id.mailing_base_content_layout);
        mStatsButtonsLayout = (LinearLayout) findViewById(R.id.mailing_base_stats_buttons);

        mRingContainerLayout = (RelativeLayout) findViewById(R.id.mailing_base_ring_container_layout);
        mMailingBackgroundRingView = (MailingBackgroundRingView) findViewById(R.id.mailing_base_background_ring_view);
        mMailingScoreRingView = (MailingStatsButtonsRingView) findViewById(R.id.mailing_base_score_ring_view);
        mMailingStatsButtonsRingView = (MailingStatsButtonsRingView) findViewById(R.id.mailing_base_stats_buttons_ring_view);
        mMailingInProgressRingView = (MailingInProgressRingView) findViewById(R.id.mailing_base_in_progress_ring_view);

        mLoadingBackgroundRingView = (MailingBackgroundRingView) findViewById(R.id.mailing_base_loading_background_ring_view);
        mLoadingRingView = (LoadingRingView) findViewById(R.id.mailing_base_loading_ring_view);

        mSwipeUpToViewMailingLayout = (LinearLayout) findViewById(R.id.linearlayout_mailing_swipe_up_to_view_mailing);
        mSwipeUpToViewMailingTextView = (TextView) findViewById(R.id.textview_mailing_swipe_up_to_view_mailing);

        mPullToPreviewLayout = (RelativeLayout) findViewById(R.id.mailing_pull_to_preview_layout);
        mPullToPreviewImageView = (ImageView) findViewById(R.id.mailing_pull_to_preview_arrow_image_view);
        mPullToPreviewTextView = (TextView) findViewById(R.id.mailing_pull_to_preview_text_view);

        mSeekBarLayout = (RelativeLayout) findViewById(R.id.mailing_base_seek_bar_layout);
        mSeekBar = (ObservableSeekBar) findViewById(R.id.mailing_base_seek_bar);
        mSeekBarStartTimeTextView = (TextView) findViewById(R.id.mailing_base_seek_bar_start_time_text_view);
        mSeekBarNowTextView = (TextView) findViewById(R.id.mailing_base_seek_bar_now_text_view);
        mSeekBarFloatingBoxLayout = (RelativeLayout) findViewById(R.id.mailing_base_seek_bar_floating_box_layout);
        mSeekBarFloatingBoxTextView = (TextView) findViewById(R.id.mailing_base_seek_bar_floating_box_text_view);
        mSeekBarFloatingTriangle = (ImageView) findViewById(R.id.mailing_base_seek_bar_floating_triangle);

        mSubjectTextView = (TextView) findViewById(R.id.mailing_base_subject_text_view);
        mTitleTextView = (TextView) findViewById(R.id.mailing_base_title_text_view);
        mMailIconImageView = (ImageView) findViewById(R.id.mailing_base_mail_icon_image_view);
        mSentCountTextView = (TextView) findViewById(R.id.mailing_base_sent_count_text_view);
        mDateSentTextView = (TextView) findViewById(R.id.mailing_base_sent_date_text_view);

        mOpensStatsButtonLayout = (SelectableView) findViewById(R.id.mailing_stats_opens_layout);
        mOpensStatsButtonDeltaLayout = (RelativeLayout) findViewById(R.id.mailing_stats_opens_delta_layout);
        mOpensStatsButtonDeltaPlusTextView = (TextView) findViewById(R.id.mailing_stats_opens_delta_plus_text_view);
        mOpensStatsButtonDeltaTextView = (TextView) findViewById(R.id.mailing_stats_opens_delta_text_view);
        mOpensStatsButtonColorBarView = findViewById(R.id.mailing_stats_opens_color_bar);
        mOpensStatsButtonValueLayout = (RelativeLayout) findViewById(R.id.mailing_stats_opens_value_layout);
        mOpensStatsButtonCountTextView = (TextView) findViewById(R.id.mailing_stats_opens);
        mOpensStatsButtonPercentTextView = (TextView) findViewById(R.id.mailing_stats_opens_percent);
        mOpensStatsButtonTextTextView = (TextView) findViewById(R.id.mailing_stats_opens_text);

        mClicksStatsButtonLayout = (SelectableView) findViewById(R.id.mailing_stats_clicks_layout);
        mClicksStatsButtonDeltaLayout = (RelativeLayout) findViewById(R.id.mailing_stats_clicks_delta_layout);
        mClicksStatsButtonDeltaPlusTextView = (TextView) findViewById(R.id.mailing_stats_clicks_delta_plus_text_view);
        mClicksStatsButtonDeltaTextView = (TextView) findViewById(R.id.mailing_stats_clicks_delta_text_view);
        mClicksStatsButtonColorBarView = findViewById(R.id.mailing_stats_clicks_color_bar);
        mClicksStatsButtonValueLayout = (RelativeLayout) findViewById(R.id.mailing_stats_clicks_value_layout);
        mClicksStatsButtonCountTextView = (TextView) findViewById(R.id.mailing_stats_clicks);
        mClicksStatsButtonPercentTextView = (TextView) findViewById(R.id.mailing_stats_clicks_percent);
        mClicksStatsButtonTextTextView = (TextView) findViewById(R.id.mailing_stats_clicks_text);

        mSharesStatsButtonLayout = (SelectableView) findViewById(R.id.mailing_stats_shares_layout);
        mSharesStatsButtonDeltaLayout = (RelativeLayout) findViewById(R.id.mailing_stats_shares_delta_layout);
        mSharesStatsButtonDeltaPlusTextView = (TextView) findViewById(R.id.mailing_stats_shares_delta_plus_text_view);
        mSharesStatsButtonDeltaTextView = (TextView) findViewById(R.id.mailing_stats_shares_delta_text_view);
        mSharesStatsButtonColorBarView = findViewById(R.id.mailing_stats_shares_color_bar);
        mSharesStatsButtonValueLayout = (RelativeLayout) findViewById(R.id.mailing_stats_shares_value_layout);
        mSharesStatsButtonCountTextView = (TextView) findViewById(R.id.mailing_stats_shares);
        mSharesStatsButtonTextTextView = (TextView) findViewById(R.id.mailing_stats_shares_text);

        mOpensClicksDividerView = findViewById(R.id.mailing_stats_left_divider);
        mClicksSharesDividerView = findViewById(R.id.mailing_stats_right_divider);

        mMetadataDividerView = findViewById(R.id.mailing_metadata_divider);
    }

    private void configureTypefaces() {
        // Each text view gets its typeface from the TypefaceManager singleton: light italic for
        // hints, bold for counts and percentages, regular for labels and deltas.
        mSwipeUpToViewMailingTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaLightItalic());
        mPullToPreviewTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaLightItalic());

        mSeekBarNowTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaLightItalic());
        mSeekBarStartTimeTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaLightItalic());

        mSubjectTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaSemibold());
        mTitleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        mSentCountTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegularItalic());
        mDateSentTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegularItalic());

        mOpensStatsButtonCountTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaBold());
        mOpensStatsButtonPercentTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaBold());
        mOpensStatsButtonTextTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        mOpensStatsButtonDeltaPlusTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        mOpensStatsButtonDeltaTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());

        mClicksStatsButtonCountTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaBold());
        mClicksStatsButtonPercentTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaBold());
        mClicksStatsButtonTextTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        mClicksStatsButtonDeltaPlusTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        mClicksStatsButtonDeltaTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());

        mSharesStatsButtonCountTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaBold());
        mSharesStatsButtonTextTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        mSharesStatsButtonDeltaPlusTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        mSharesStatsButtonDeltaTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
    }

    /**
     * Installs the toolbar as the action bar with an up arrow and no title.
     * ViewCompat.setElevation takes pixels here, not dp.
     */
    private void configureToolbar() {
        if (mToolbar != null) {
            ViewCompat.setElevation(mToolbar, 10);

            setSupportActionBar(mToolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Sets the toolbar title typeface through reflection on its private title view.
        try {
            // Toolbar keeps its title view in a private field, so reflection is the only way to
            // reach it. If the field is not found or cannot be read, the failure is reported to
            // analytics and the title keeps its default typeface.
            Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(mToolbar);
            titleTextView.setTypeface(TypefaceManager.getInstance(MailingBaseActivity.this).getProximaNovaRegular());
        } catch (NoSuchFieldException e) {
            FlurryAgent.onError("TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        } catch (IllegalAccessException e) {
            FlurryAgent.onError("TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        }
    }

    /**
     * Fills the header: subject, name, recipient count with US grouping (12345 gives "12,345
     * sent"), and the send-start time.
     */
    private void buildBlueBoxData() {
        mSubjectTextView.setText(mMailing.getSubject());
        mTitleTextView.setText(mMailing.getName());
        mMailIconImageView.setColorFilter(getResources().getColor(R.color.mailings));
        mSentCountTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mMailing.getRecipientCount()) + " sent");

        // The pattern gives an abbreviated month, a two-digit day, a four-digit year, a literal
        // "at", an unpadded hour, minutes, and the am/pm marker. Month names follow the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy 'at' h:mmaa");
        DateFormatSymbols symbols = new DateFormatSymbols();
        // Replaces the am/pm markers with lowercase strings, so the time reads "3:07pm" and not
        // "3:07PM".
        symbols.setAmPmStrings(new String[]{"am", "pm",});
        sdf.setDateFormatSymbols(symbols);

        mDateSentTextView.setText(sdf.format(mMailing.getSendStarted().getTime()));
    }

    /**
     * Sets up the three stats buttons for the current mode and replaces any click listeners set by
     * an earlier call. The in-progress branch reads mCurrentMailingResponseSeries, so it must only
     * run after refreshInProgressData has set it.
     */
    private void buildStatsButtons() {
        if (mMailingIsInProgress) {
            mOpensStatsButtonDeltaLayout.setVisibility(View.VISIBLE);
            mClicksStatsButtonDeltaLayout.setVisibility(View.VISIBLE);
            mSharesStatsButtonDeltaLayout.setVisibility(View.VISIBLE);

            mOpensStatsButtonTextTextView.setText("Opens");
            mOpensStatsButtonPercentTextView.setText("");

            mClicksStatsButtonTextTextView.setText("Unique clicks");
            mClicksStatsButtonPercentTextView.setText("");

            // The delta is the change since the totals saved by the previous refresh. For example,
            // 540 opens now against 500 stored shows "540 - 500 = 40". On the first refresh no
            // baseline exists and the whole total is shown.
            if (mMailingResponseSeriesMostRecent != null) {
                mOpensStatsButtonDeltaTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mCurrentMailingResponseSeries.getTotal_opens() - mMailingResponseSeriesMostRecent.getOpensCount()));
                mClicksStatsButtonDeltaTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mCurrentMailingResponseSeries.getTotal_unique_clicks() - mMailingResponseSeriesMostRecent.getClicksCount()));
                mSharesStatsButtonDeltaTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mCurrentMailingResponseSeries.getTotal_shares() - mMailingResponseSeriesMostRecent.getSharesCount()));
            } else {
                mOpensStatsButtonDeltaTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mCurrentMailingResponseSeries.getTotal_opens()));
                mClicksStatsButtonDeltaTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mCurrentMailingResponseSeries.getTotal_unique_clicks()));
                mSharesStatsButtonDeltaTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(mCurrentMailingResponseSeries.getTotal_shares()));
            }

            // In-progress toggles. Selecting a button clears the other two, hides the combined
            // in-progress ring and shows the single-stat ring for it. Selecting it again hides
            // that ring and brings the combined ring back. animateVisibleRing then draws whichever
            // ring is visible, from the current snapshot.
            mOpensStatsButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> flurryParams = new HashMap<String, String>();

                    if (mOpensStatsButtonLayout.isSelected()) {
                        flurryParams.put("TOGGLING", "OFF");

                        mMailingStatsButtonsRingView.setVisibility(View.GONE);

                        mOpensStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();

                        mMailingInProgressRingView.setVisibility(View.VISIBLE);
                    } else {
                        flurryParams.put("TOGGLING", "ON");

                        mMailingInProgressRingView.setVisibility(View.GONE);

                        mOpensStatsButtonLayout.setSelected(true);

                        mClicksStatsButtonLayout.setSelected(false);
                        mSharesStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();

                        mMailingStatsButtonsRingView.setStatsButtonType(InnerRingType.OPENS);
                        // On this path mMailingIsInProgress is true, so the ellipsis is always
                        // turned off.
                        mMailingStatsButtonsRingView.setShowEllipsis(!mMailingIsInProgress);
                        mMailingStatsButtonsRingView.setVisibility(View.VISIBLE);
                    }

                    FlurryAgent.logEvent("IN-PROGRESS_OPEN_RATE_BUTTON_PRESSED", flurryParams, true);

                    animateVisibleRing();
                }
            });

            // Same toggle for clicks: selecting clears opens and shares, and the single-stat ring
            // switches to the CLICKS type.
            mClicksStatsButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> flurryParams = new HashMap<String, String>();

                    if (mClicksStatsButtonLayout.isSelected()) {
                        flurryParams.put("TOGGLING", "OFF");

                        mMailingStatsButtonsRingView.setVisibility(View.GONE);

                        mClicksStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();

                        mMailingInProgressRingView.setVisibility(View.VISIBLE);
                    } else {
                        flurryParams.put("TOGGLING", "ON");

                        mMailingInProgressRingView.setVisibility(View.GONE);

                        mOpensStatsButtonLayout.setSelected(false);

                        mClicksStatsButtonLayout.setSelected(true);

                        mSharesStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();

                        mMailingStatsButtonsRingView.setStatsButtonType(InnerRingType.CLICKS);
                        mMailingStatsButtonsRingView.setShowEllipsis(!mMailingIsInProgress);
                        mMailingStatsButtonsRingView.setVisibility(View.VISIBLE);
                    }

                    FlurryAgent.logEvent("IN-PROGRESS_CLICK_RATE_BUTTON_PRESSED", flurryParams, true);

                    animateVisibleRing();
                }
            });

            // Same toggle for shares. animateVisibleRing gives this ring the raw share count and
            // the recipient count rather than a percentage.
            mSharesStatsButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> flurryParams = new HashMap<String, String>();

                    if (mSharesStatsButtonLayout.isSelected()) {
                        flurryParams.put("TOGGLING", "OFF");

                        mMailingStatsButtonsRingView.setVisibility(View.GONE);

                        mSharesStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();

                        mMailingInProgressRingView.setVisibility(View.VISIBLE);
                    } else {
                        flurryParams.put("TOGGLING", "ON");

                        mMailingInProgressRingView.setVisibility(View.GONE);

                        mOpensStatsButtonLayout.setSelected(false);
                        mClicksStatsButtonLayout.setSelected(false);

                        mSharesStatsButtonLayout.setSelected(true);
                        updateStatsButtonsSelectedState();

                        mMailingStatsButtonsRingView.setStatsButtonType(InnerRingType.SHARES);
                        mMailingStatsButtonsRingView.setShowEllipsis(!mMailingIsInProgress);
                        mMailingStatsButtonsRingView.setVisibility(View.VISIBLE);
                    }

                    FlurryAgent.logEvent("IN-PROGRESS_SHARES_BUTTON_PRESSED", flurryParams, true);

                    animateVisibleRing();
                }
            });
        } else {
            // For completed mailings the buttons start by showing open rate, click rate and share
            // count, and the delta badges are removed from the layout.
            buildStatsButtonsDefaultText();

            mOpensStatsButtonDeltaLayout.setVisibility(View.GONE);
            mClicksStatsButtonDeltaLayout.setVisibility(View.GONE);
            mSharesStatsButtonDeltaLayout.setVisibility(View.GONE);

            // Completed toggles swap the score ring for the single-stat ring. The selected button
            // changes from its rate to its raw count, fitted to the button. Deselecting restores
            // the rate text and the score ring.
            mOpensStatsButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> flurryParams = new HashMap<String, String>();

                    if (mOpensStatsButtonLayout.isSelected()) {
                        flurryParams.put("TOGGLING", "OFF");

                        mMailingStatsButtonsRingView.setVisibility(View.GONE);

                        mOpensStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();
                        buildStatsButtonsDefaultText();

                        // Sets the same label buildStatsButtonsDefaultText has just written; the
                        // unselected button reads "Open rate" again.
                        mOpensStatsButtonTextTextView.setText("Open rate");
                        mMailingScoreRingView.setVisibility(View.VISIBLE);
                    } else {
                        flurryParams.put("TOGGLING", "ON");

                        mMailingScoreRingView.setVisibility(View.GONE);

                        mOpensStatsButtonLayout.setSelected(true);

                        mClicksStatsButtonLayout.setSelected(false);
                        mSharesStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();
                        buildStatsButtonsDefaultText();

                        // The displayed count has US grouping commas, while the text used to size
                        // it is the plain digits from "%d". For 12345 the view shows "12,345" at
                        // the size chosen for "12345".
                        String opensText = NumberFormat.getNumberInstance(Locale.US).format(mMailing.getOpensCount());
                        String stringSizingText = String.format("%d", mMailing.getOpensCount());

                        float opensValueTextSize = getStatsButtonTextSizeToFit(stringSizingText, TypefaceManager.getInstance(MailingBaseActivity.this).getProximaNovaBold());

                        mOpensStatsButtonCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, opensValueTextSize);
                        mOpensStatsButtonCountTextView.setText(opensText);
                        mOpensStatsButtonPercentTextView.setText("");
                        mOpensStatsButtonTextTextView.setText("Opens");

                        mMailingStatsButtonsRingView.setStatsButtonType(InnerRingType.OPENS);
                        mMailingStatsButtonsRingView.setShowEllipsis(!mMailingIsInProgress);
                        // Rates are stored as fractions and the ring takes a percentage, so 0.254
                        // becomes 25.4.
                        mMailingStatsButtonsRingView.setRingValue((float) (mMailing.getOpensRate() * 100));
                        mMailingStatsButtonsRingView.setVisibility(View.VISIBLE);

                        animateVisibleRing();
                    }

                    FlurryAgent.logEvent("COMPLETED_OPEN_RATE_BUTTON_PRESSED", flurryParams, true);
                }
            });

            // Same as the opens toggle, with the click count and the click rate.
            mClicksStatsButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> flurryParams = new HashMap<String, String>();

                    if (mClicksStatsButtonLayout.isSelected()) {
                        flurryParams.put("TOGGLING", "OFF");

                        mMailingStatsButtonsRingView.setVisibility(View.GONE);

                        mClicksStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();
                        buildStatsButtonsDefaultText();

                        mClicksStatsButtonTextTextView.setText("Click rate");
                        mMailingScoreRingView.setVisibility(View.VISIBLE);
                    } else {
                        flurryParams.put("TOGGLING", "ON");

                        mMailingScoreRingView.setVisibility(View.GONE);

                        mOpensStatsButtonLayout.setSelected(false);

                        mClicksStatsButtonLayout.setSelected(true);

                        mSharesStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();
                        buildStatsButtonsDefaultText();

                        String clicksText = NumberFormat.getNumberInstance(Locale.US).format(mMailing.getClicksCount());
                        String stringSizingText = String.format("%d", mMailing.getClicksCount());

                        float clicksValueTextSize = getStatsButtonTextSizeToFit(stringSizingText, TypefaceManager.getInstance(MailingBaseActivity.this).getProximaNovaBold());

                        mClicksStatsButtonCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clicksValueTextSize);
                        mClicksStatsButtonCountTextView.setText(clicksText);
                        mClicksStatsButtonPercentTextView.setText("");
                        mClicksStatsButtonTextTextView.setText("Unique clicks");

                        mMailingStatsButtonsRingView.setStatsButtonType(InnerRingType.CLICKS);
                        mMailingStatsButtonsRingView.setShowEllipsis(!mMailingIsInProgress);
                        mMailingStatsButtonsRingView.setRingValue((float) (mMailing.getClicksRate() * 100));
                        mMailingStatsButtonsRingView.setVisibility(View.VISIBLE);

                        animateVisibleRing();
                    }

                    FlurryAgent.logEvent("COMPLETED_CLICK_RATE_BUTTON_PRESSED", flurryParams, true);
                }
            });

            // Shares toggle: the ring gets the raw share count and the recipient count rather than
            // a percentage, and the share count text already set by buildStatsButtonsDefaultText
            // stays.
            mSharesStatsButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> flurryParams = new HashMap<String, String>();

                    if (mSharesStatsButtonLayout.isSelected()) {
                        flurryParams.put("TOGGLING", "OFF");

                        mMailingStatsButtonsRingView.setVisibility(View.GONE);

                        mSharesStatsButtonLayout.setSelected(false);
                        updateStatsButtonsSelectedState();

                        mMailingScoreRingView.setVisibility(View.VISIBLE);
                    } else {
                        flurryParams.put("TOGGLING", "ON");

                        mMailingScoreRingView.setVisibility(View.GONE);

                        mOpensStatsButtonLayout.setSelected(false);
                        mClicksStatsButtonLayout.setSelected(false);

                        mSharesStatsButtonLayout.setSelected(true);
                        updateStatsButtonsSelectedState();
                        buildStatsButtonsDefaultText();

                        mMailingStatsButtonsRingView.setStatsButtonType(InnerRingType.SHARES);
                        mMailingStatsButtonsRingView.setShowEllipsis(!mMailingIsInProgress);
                        mMailingStatsButtonsRingView.setRingValue(mMailing.getSharesCount());
                        mMailingStatsButtonsRingView.setMailingsSent(mMailing.getRecipientCount());
                        mMailingStatsButtonsRingView.setVisibility(View.VISIBLE);

                        animateVisibleRing();
                    }

                    FlurryAgent.logEvent("COMPLETED_SHARES_BUTTON_PRESSED", flurryParams, true);
                }
            });
        }
    }

    /**
     * Recolours the buttons from their selected states. With none selected, every colour bar shows
     * its own colour. With one selected, only that bar keeps its colour and the others turn to the
     * unselected colour, and only the selected button's count and label are highlighted.
     */
    private void updateStatsButtonsSelectedState() {
        int statsButtonsIndicatorUnselectedColor = getResources().getColor(R.color.mailing_stat_buttons_indicator_unselected);
        int statsButtonsIndicatorOpensColor = getResources().getColor(R.color.opens);
        int statsButtonsIndicatorClicksColor = getResources().getColor(R.color.clicks);
        int statsButtonsIndicatorSharesColor = getResources().getColor(R.color.shares);
        int statsButtonsCountTextSelectedColor = getResources().getColor(R.color.mailing_stat_buttons_count_text_selected);
        int statsButtonsTextUnselectedColor = getResources().getColor(R.color.mailing_stat_buttons_text);

        boolean opensStatsSelected = mOpensStatsButtonLayout.isSelected();
        boolean clicksStatsSelected = mClicksStatsButtonLayout.isSelected();
        boolean sharesStatsSelected = mSharesStatsButtonLayout.isSelected();
        boolean oneButtonSelected = (opensStatsSelected || clicksStatsSelected || sharesStatsSelected);

        mOpensStatsButtonColorBarView.setBackgroundColor(opensStatsSelected || !oneButtonSelected ? statsButtonsIndicatorOpensColor : statsButtonsIndicatorUnselectedColor);
        mOpensStatsButtonCountTextView.setTextColor(opensStatsSelected ? statsButtonsCountTextSelectedColor : statsButtonsTextUnselectedColor);
        mOpensStatsButtonTextTextView.setTextColor(opensStatsSelected ? statsButtonsIndicatorOpensColor : statsButtonsTextUnselectedColor);

        mClicksStatsButtonColorBarView.setBackgroundColor(clicksStatsSelected || !oneButtonSelected ? statsButtonsIndicatorClicksColor : statsButtonsIndicatorUnselectedColor);
        mClicksStatsButtonCountTextView.setTextColor(clicksStatsSelected ? statsButtonsCountTextSelectedColor : statsButtonsTextUnselectedColor);
        mClicksStatsButtonTextTextView.setTextColor(clicksStatsSelected ? statsButtonsIndicatorClicksColor : statsButtonsTextUnselectedColor);

        mSharesStatsButtonColorBarView.setBackgroundColor(sharesStatsSelected || !oneButtonSelected ? statsButtonsIndicatorSharesColor : statsButtonsIndicatorUnselectedColor);
        mSharesStatsButtonCountTextView.setTextColor(sharesStatsSelected ? statsButtonsCountTextSelectedColor : statsButtonsTextUnselectedColor);
        mSharesStatsButtonTextTextView.setTextColor(sharesStatsSelected ? statsButtonsIndicatorSharesColor : statsButtonsTextUnselectedColor);

        // A divider is hidden when either neighbour is selected. Selecting clicks hides both
        // dividers; selecting opens hides only the left one.
        mOpensClicksDividerView.setVisibility(!opensStatsSelected && !clicksStatsSelected ? View.VISIBLE : View.INVISIBLE);
        mClicksSharesDividerView.setVisibility(clicksStatsSelected || sharesStatsSelected ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Animates each count from the value last shown to the current snapshot's total over 1000 ms.
     * For example, if the opens text shows 500 and the new total is 540, it counts 500 to 540. A
     * running animator is ended first; end() jumps it to its final value and fires the last
     * update, so the m*InProgress field holds that target before the new animator starts from it.
     */
    private void configureStatsInProgressText() {
        if (mOpensInProgressValueAnimator.isRunning()) {
            mOpensInProgressValueAnimator.end();
        }
        mOpensInProgressValueAnimator = ValueAnimator.ofInt(mOpensInProgress, mCurrentMailingResponseSeries.getTotal_opens());
        mOpensInProgressValueAnimator.removeAllUpdateListeners();
        mOpensInProgressValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The text size is fitted on every frame because the digit count can change
                // mid-animation, for example from 999 to 1000.
                String opensText = NumberFormat.getNumberInstance(Locale.US).format((int) animation.getAnimatedValue());
                String stringSizingText = String.format("%d", (int) animation.getAnimatedValue());

                float opensValueTextSize = getStatsButtonTextSizeToFit(stringSizingText, TypefaceManager.getInstance(MailingBaseActivity.this).getProximaNovaBold());

                mOpensStatsButtonCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, opensValueTextSize);
                mOpensStatsButtonCountTextView.setText(opensText);

                mOpensInProgress = (int) animation.getAnimatedValue();
            }
        });
        mOpensInProgressValueAnimator.setDuration(1000);

        // Same for unique clicks: end the old animator so mClicksInProgress holds its target, then
        // animate from there.
        if (mClicksInProgressValueAnimator.isRunning()) {
            mClicksInProgressValueAnimator.end();
        }
        mClicksInProgressValueAnimator = ValueAnimator.ofInt(mClicksInProgress, mCurrentMailingResponseSeries.getTotal_unique_clicks());
        mClicksInProgressValueAnimator.removeAllUpdateListeners();
        mClicksInProgressValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String clicksText = NumberFormat.getNumberInstance(Locale.US).format((int) animation.getAnimatedValue());
                String stringSizingText = String.format("%d", (int) animation.getAnimatedValue());

                float clicksValueTextSize = getStatsButtonTextSizeToFit(stringSizingText, TypefaceManager.getInstance(MailingBaseActivity.this).getProximaNovaBold());

                mClicksStatsButtonCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clicksValueTextSize);
                mClicksStatsButtonCountTextView.setText(clicksText);

                mClicksInProgress = (int) animation.getAnimatedValue();
            }
        });
        mClicksInProgressValueAnimator.setDuration(1000);

        // Same for shares; all three animators share the same duration, so they finish together.
        if (mSharesInProgressValueAnimator.isRunning()) {
            mSharesInProgressValueAnimator.end();
        }
        mSharesInProgressValueAnimator = ValueAnimator.ofInt(mSharesInProgress, mCurrentMailingResponseSeries.getTotal_shares());
        mSharesInProgressValueAnimator.removeAllUpdateListeners();
        mSharesInProgressValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String sharesText = NumberFormat.getNumberInstance(Locale.US).format((int) animation.getAnimatedValue());
                String stringSizingText = String.format("%d", (int) animation.getAnimatedValue());

                float sharesValueTextSize = getStatsButtonTextSizeToFit(stringSizingText, TypefaceManager.getInstance(MailingBaseActivity.this).getProximaNovaBold());

                mSharesStatsButtonCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sharesValueTextSize);
                mSharesStatsButtonCountTextView.setText(sharesText);

                mSharesInProgress = (int) animation.getAnimatedValue();
            }
        });
        mSharesInProgressValueAnimator.setDuration(1000);

        // Started only after all three are built, so the three counts move in step.
        mOpensInProgressValueAnimator.start();
        mClicksInProgressValueAnimator.start();
        mSharesInProgressValueAnimator.start();
    }

    /**
     * Writes the completed-mailing default text. Rates are percentages with no decimals from
     * "%.0f", so 0.254 gives "25". Each percent sign is half the count's size, and the share count
     * gets US grouping but is sized on its plain digits.
     */
    private void buildStatsButtonsDefaultText() {
        String openRate = String.format("%.0f", (mMailing.getOpensRate() * 100));
        String clickRate = String.format("%.0f", (mMailing.getClicksRate() * 100));
        String shareCount = NumberFormat.getNumberInstance(Locale.US).format(mMailing.getSharesCount());

        float opensStringSizingTextSize = getStatsButtonTextSizeToFit(openRate, TypefaceManager.getInstance(this).getProximaNovaBold());
        float clicksStringSizingTextSize = getStatsButtonTextSizeToFit(clickRate, TypefaceManager.getInstance(this).getProximaNovaBold());
        float sharesStringSizingTextSize = getStatsButtonTextSizeToFit((String.format("%d", mMailing.getSharesCount())), TypefaceManager.getInstance(this).getProximaNovaBold());

        mOpensStatsButtonCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, opensStringSizingTextSize);
        mOpensStatsButtonCountTextView.setText(openRate);
        mOpensStatsButtonPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, opensStringSizingTextSize / 2);
        mOpensStatsButtonPercentTextView.setText("%");
        mOpensStatsButtonTextTextView.setText("Open rate");

        mClicksStatsButtonCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clicksStringSizingTextSize);
        mClicksStatsButtonCountTextView.setText(clickRate);
        mClicksStatsButtonPercentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clicksStringSizingTextSize / 2);
        mClicksStatsButtonPercentTextView.setText("%");
        mClicksStatsButtonTextTextView.setText("Click rate");

        mSharesStatsButtonCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sharesStringSizingTextSize);
        mSharesStatsButtonCountTextView.setText(shareCount);
    }

    /**
     * Moves the stored baseline forward. The totals saved by the previous refresh for this mailing
     * are read into mMailingResponseSeriesMostRecent, or null when none exist. Then the current
     * totals are saved as the new baseline, so each refresh shows the change since the one before.
     * It must run after mCurrentMailingResponseSeries is set and before buildStatsButtons reads
     * the baseline.
     */
    private void updateMostRecentMailingResponseSeries() {
        List<MailingResponseSeriesMostRecent> mailingResponseSeriesMostRecentList = MailingResponseSeriesMostRecent.find(MailingResponseSeriesMostRecent.class, "Mailing_ID = ?", String.valueOf(mMailing.getMailingID()));
        if (mailingResponseSeriesMostRecentList.isEmpty()) {
            mMailingResponseSeriesMostRecent = null;

            MailingResponseSeriesMostRecent mailingResponseSeriesMostRecent = new MailingResponseSeriesMostRecent(mMailing.getMailingID(), mCurrentMailingResponseSeries.getTotal_opens(), mCurrentMailingResponseSeries.getTotal_unique_clicks(), mCurrentMailingResponseSeries.getTotal_shares());
            mailingResponseSeriesMostRecent.save();
        } else {
            mMailingResponseSeriesMostRecent = mailingResponseSeriesMostRecentList.get(0);

            // Every stored row for the mailing is deleted before the save, so one row for the
            // mailing remains afterwards.
            MailingResponseSeriesMostRecent.deleteAll(MailingResponseSeriesMostRecent.class, "Mailing_ID = ?", String.valueOf(mMailing.getMailingID()));
            MailingResponseSeriesMostRecent mailingResponseSeriesMostRecent = new MailingResponseSeriesMostRecent(mMailing.getMailingID(), mCurrentMailingResponseSeries.getTotal_opens(), mCurrentMailingResponseSeries.getTotal_unique_clicks(), mCurrentMailingResponseSeries.getTotal_shares());
            mailingResponseSeriesMostRecent.save();
        }
    }

    /**
     * Callers pass only non-empty lists, since the last entry is read without a check. It stores
     * the list, takes the last snapshot as current, moves the baseline, rebuilds the buttons and
     * sets the start-time label. Then it pushes the seek bar to its end and runs the same path as
     * a drag.
     */
    private void refreshInProgressData(List<MailingResponseSeries> mailingResponseSeriesList) {
        mMailingResponseSeriesList = mailingResponseSeriesList;
        mCurrentMailingResponseSeries = mMailingResponseSeriesList.get(mMailingResponseSeriesList.size() - 1);

        updateMostRecentMailingResponseSeries();

        buildStatsButtons();

        SimpleDateFormat sdf = new SimpleDateFormat("h:mmaa");
        DateFormatSymbols symbols = new DateFormatSymbols();
        symbols.setAmPmStrings(new String[]{"am", "pm",});
        sdf.setDateFormatSymbols(symbols);
        // Start label from the first snapshot in the lowercase am/pm format, such as "9:05am".
        mSeekBarStartTimeTextView.setText(sdf.format(mailingResponseSeriesList.get(0).getTimestamp().getTime()));

        // setProgress may report a change with fromUser false, which onProgressChanged ignores.
        // The explicit call with true afterwards draws the latest snapshot, and the flag reset
        // keeps that call from counting as user interaction.
        mSeekBar.setProgress(mSeekBar.getMax());
        mSeekBarFirstSetupComplete = false;
        onProgressChanged(mSeekBar, mSeekBar.getProgress(), true);
    }

    /**
     * While the preview is shown, dragging the web view down pulls the metrics scroll view down
     * from above the screen. A release then either brings the metrics back or returns both views
     * to preview mode.
     */
    private void configurePreviewWebviewScrolling() {
        mMailingPreviewWebView.setMailingPreviewWebViewListener(new MailingPreviewWebViewListener() {
            @Override
            public void onWebViewSlidesDown(int pixelsSlidDown) {
                // Puts the scroll view's top at minus the screen height, plus the toolbar and
                // status bar, minus the slide. For example, with a 1920 px screen, a 168 px
                // toolbar, a 75 px status bar and a 100 px slide, Y is -1920 + 168 - 100 + 75 =
                // -1777.
                mMailingScrollView.setY(-mScreenHeight + mToolbar.getHeight() - pixelsSlidDown + getStatusBarHeight());

                if (mMailingPreviewWebView.getShouldTransition()) {
                    mPullToPreviewTextView.setText("release for metrics");

                    // The RotateAnimation always turns 0 to 180 degrees on top of the view's own
                    // rotation. Starting from 180 it ends visually at 360, and onAnimationEnd
                    // stores 0. The checks on rotation and on a running animation keep each scroll
                    // event from restarting the turn.
                    if (mPullToPreviewImageView.getRotation() == 180 && mPullToPreviewImageView.getAnimation() == null) {
                        RotateAnimation rotateAnimation = new RotateAnimation(0, 180, mPullToPreviewImageView.getWidth() / 2, mPullToPreviewImageView.getHeight() / 2);
                        rotateAnimation.setDuration(500);
                        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mPullToPreviewImageView.setRotation(0);
                                mPullToPreviewImageView.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        mPullToPreviewImageView.startAnimation(rotateAnimation);
                    }
                } else {
                    mPullToPreviewTextView.setText("pull for metrics");

                    // When not armed, the arrow turns from 0 to 180 and stays there, matching the
                    // "pull for metrics" text.
                    if (mPullToPreviewImageView.getRotation() == 0 && mPullToPreviewImageView.getAnimation() == null) {
                        RotateAnimation rotateAnimation = new RotateAnimation(0, 180, mPullToPreviewImageView.getWidth() / 2, mPullToPreviewImageView.getHeight() / 2);
                        rotateAnimation.setDuration(500);
                        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mPullToPreviewImageView.setRotation(180);
                                mPullToPreviewImageView.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        mPullToPreviewImageView.startAnimation(rotateAnimation);
                    }
                }
            }
        });

        // Acts only on finger release and returns false, so the web view still handles its own
        // scrolling. If armed, both views animate to the top and the scroll view scrolls back to
        // its start. Otherwise the scroll view returns above the screen and the web view settles
        // back.
        mMailingPreviewWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MailingPreviewWebView mailingPreviewWebView = (MailingPreviewWebView) v;

                    if (mailingPreviewWebView.getShouldTransition()) {
                        mMailingPreviewWebView.resetOverscrollDelta();
                        mMailingPreviewWebView.animate().y(0).start();

                        mMailingScrollView.animate().y(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Posted so the scroll runs after the finished animation has been
                                // applied to the view.
                                mMailingScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMailingScrollView.smoothScrollTo(0, 0);
                                    }
                                });

                                mMailingScrollView.clearAnimation();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
                    } else {
                        mMailingScrollView.animate().y(-mScreenHeight).setDuration(500).setListener(null).start();
                        mMailingPreviewWebView.animate().y(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The overscroll delta is reset only once the web view has
                                // settled, so the listener above does not see a stale slide
                                // mid-animation.
                                mMailingPreviewWebView.resetOverscrollDelta();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
                    }
                }
                return false;
            }
        });
    }

    /**
     * While the metrics are shown, scrolling past the threshold arms the transition to the
     * preview. For example, with pull_to_preview_height of 120 px and a percent of 0.5, the
     * threshold is 60 px: y of 60 arms it and y of 59 disarms it.
     */
    private void configureMailingScrollView() {
        mMailingScrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                int pullToPreviewHeight = Math.round(getResources().getDimension(R.dimen.pull_to_preview_height));

                if (y >= (pullToPreviewHeight * mPullToPreviewPercent)) {
                    scrollView.setShouldTransition(true);

                    mPullToPreviewTextView.setText("release for preview");

                    // The arrow turns from 0 to 180 once when the threshold is crossed, and the
                    // rotation and animation checks keep it from restarting on every scroll event.
                    if (mPullToPreviewImageView.getRotation() == 0 && mPullToPreviewImageView.getAnimation() == null) {
                        RotateAnimation rotateAnimation = new RotateAnimation(0, 180, mPullToPreviewImageView.getWidth() / 2, mPullToPreviewImageView.getHeight() / 2);
                        rotateAnimation.setDuration(500);
                        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mPullToPreviewImageView.setRotation(180);
                                mPullToPreviewImageView.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        mPullToPreviewImageView.startAnimation(rotateAnimation);
                    }
                } else {
                    scrollView.setShouldTransition(false);

                    mPullToPreviewTextView.setText("pull to preview");

                    // Dropping back below the threshold turns the arrow back. Because the
                    // animation runs 0 to 180 on top of a 180 rotation, the end handler stores 0.
                    if (mPullToPreviewImageView.getRotation() == 180 && mPullToPreviewImageView.getAnimation() == null) {
                        RotateAnimation rotateAnimation = new RotateAnimation(0, 180, mPullToPreviewImageView.getWidth() / 2, mPullToPreviewImageView.getHeight() / 2);
                        rotateAnimation.setDuration(500);
                        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mPullToPreviewImageView.setRotation(0);
                                mPullToPreviewImageView.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        mPullToPreviewImageView.startAnimation(rotateAnimation);
                    }
                }
            }
        });

        // On release past the threshold the scroll view slides up by the full screen height to
        // reveal the preview. Otherwise it scrolls back to the top, which hides the pull hint area
        // again. Returning false keeps normal scrolling.
        mMailingScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mMailingScrollView.getShouldTransition()) {
                        FlurryAgent.logEvent("VIEW_MAILING_PREVIEW");

                        mMailingScrollView.animate().y(-mScreenHeight).setDuration(500).setListener(null).start();
                    } else {
                        mMailingScrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mMailingScrollView.smoothScrollTo(0, 0);
                                    }
                                }
                        );
                    }
                }
                return false;
            }
        });
    }

    /**
     * Finds a text size that fits the string into 80% of the width and 38% of the height of the
     * clicks value layout. For example, 200 by 150 px gives a 160 by 57 px box. The clicks layout
     * serves as the box for all three buttons, so equal strings get equal sizes. Sizes are
     * searched between 0 and 300 px.
     */
    private float getStatsButtonTextSizeToFit(String string, Typeface typeface) {
        float maxTextSizeForHeight = 300;
        float minTextSize = 0;

        float maxTextViewWidth = mClicksStatsButtonValueLayout.getWidth();
        maxTextViewWidth = (int) (0.80 * maxTextViewWidth);

        float maxTextViewHeight = mClicksStatsButtonValueLayout.getHeight();
        maxTextViewHeight = (int) (0.38 * maxTextViewHeight);

        // Run a routine to see how the text will fit into the text view
        float adjustedTextSize = TextAutoResizer.getTextSizeToFit(string, typeface, (int) maxTextViewWidth, (int) maxTextViewHeight, maxTextSizeForHeight, minTextSize, false, 0);

        // Return the adjustedTextSize
        return adjustedTextSize;
    }

    /**
     * Reads the platform's status_bar_height dimension by name. When the identifier is not found
     * it returns 0, and callers then treat the status bar as taking no space.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * The toolbar's up arrow behaves like the back button; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                MailingBaseActivity.this.onBackPressed();
                result = true;

                break;
            default:
                result = super.onOptionsItemSelected(item);

                break;
        }

        return result;
    }

    /**
     * Maps the seek bar position to a moment between the first snapshot and now, finds the latest
     * snapshot at or before it, moves the floating label, and then animates counts and ring to
     * that snapshot. Calls with fromUser false, or before any series has arrived, do nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mMailingResponseSeriesList != null && fromUser == true) {

            // The first call after each refresh comes from refreshInProgressData, not from a
            // finger. It only sets the setup flag, so mSeekBarWasMoved stays false until a later move.
            if (mSeekBarFirstSetupComplete) {
                mSeekBarWasMoved = true;
            } else {
                mSeekBarFirstSetupComplete = true;
            }

            // Fraction of the bar: progress 50 of max 100 gives 0.5.
            double percentProgress = ((double) progress / (double) seekBar.getMax());

            Calendar now = Calendar.getInstance();

            // Both times are cut to whole minutes before subtracting. A first snapshot at 10:00
            // and a current time of 12:30 give 150, and a fraction of 0.5 puts seekBarTime at
            // 10:00 plus 75 minutes.
            int minutesSinceStart = (int) ((now.getTimeInMillis() / 60000) - (mMailingResponseSeriesList.get(0).getTimestamp().getTimeInMillis() / 60000));

            Calendar seekBarTime = (Calendar) mMailingResponseSeriesList.get(0).getTimestamp().clone();
            seekBarTime.add(Calendar.MINUTE, (int) (minutesSinceStart * percentProgress));

            boolean finished = false;

            // This binary search needs mMailingResponseSeriesList sorted by ascending timestamp.
            // An exact timestamp match is used as is. Otherwise the range shrinks until min and
            // max are adjacent, and the later entry at or before the selected time becomes
            // current. A single-entry list always resolves to index 0.
            int minIndex = 0;
            int maxIndex = (mMailingResponseSeriesList.size() - 1);

            // Example with snapshots at 0, 10, 20 and 30 minutes and a target of 25: the middle
            // index 1 (10) is earlier and the gap to max is 2, so min becomes 1. The middle index
            // 2 (20) is earlier and the gap is 1, and max (30) is later than 25, so the snapshot
            // at 20 is chosen. A target of 5 first moves max to 1, then picks index 0.
            while (!finished) {
                int middleIndex = (maxIndex + minIndex) / 2;
                MailingResponseSeries middleMailingResponseSeries = mMailingResponseSeriesList.get(middleIndex);

                int comparison = middleMailingResponseSeries.getTimestamp().compareTo(seekBarTime);

                // Calendar.compareTo returns exactly -1, 0 or 1, so these three cases cover every
                // outcome.
                switch (comparison) {
                    case -1:
                        if ((maxIndex - middleIndex) <= 1) {
                            MailingResponseSeries maxMailingResponseSeries = mMailingResponseSeriesList.get(maxIndex);
                            mCurrentMailingResponseSeries = (maxMailingResponseSeries.getTimestamp().compareTo(seekBarTime) <= 0) ? maxMailingResponseSeries : middleMailingResponseSeries;
                            finished = true;
                        }
                        minIndex = middleIndex;

                        break;
                    case 0:
                        mCurrentMailingResponseSeries = middleMailingResponseSeries;
                        finished = true;

                        break;
                    case 1:
                        if ((maxIndex - middleIndex) <= 1) {
                            mCurrentMailingResponseSeries = mMailingResponseSeriesList.get(minIndex);
                            finished = true;
                        }
                        maxIndex = middleIndex;

                        break;
                }
            }

            // Centres the triangle under the thumb: the thumb offset plus the thumb's centre,
            // minus half the triangle's width and 8 dp. The box then follows the triangle but is
            // clamped between the layout's left padding and the content's right edge, so it never
            // leaves the screen.
            Rect thumbRect = mSeekBar.getSeekBarThumb().getBounds();
            float modValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

            float triangleX = mSeekBar.getThumbOffset() + thumbRect.left + ((thumbRect.right - thumbRect.left) / 2) - (mSeekBarFloatingTriangle.getWidth() / 2.f) - modValue;
            mSeekBarFloatingTriangle.setX(triangleX);

            // For example, with a 200 px box and 16 px padding, leftBound is 116. A triangle at x
            // 50 places the box at 116 - 100 = 16, flush with the padding.
            float leftBound = mSeekBarLayout.getPaddingLeft() + (mSeekBarFloatingBoxLayout.getWidth() / 2.f);
            float rightBound = mContentLayout.getWidth() - (mSeekBarLayout.getPaddingRight() + (mSeekBarFloatingBoxLayout.getWidth() / 2.f));

            if (triangleX > leftBound && triangleX < rightBound) {
                mSeekBarFloatingBoxLayout.setX(triangleX - (mSeekBarFloatingBoxLayout.getWidth() / 2.f));
            } else if (triangleX < leftBound) {
                mSeekBarFloatingBoxLayout.setX(leftBound - (mSeekBarFloatingBoxLayout.getWidth() / 2.f));
            } else if (triangleX > rightBound) {
                mSeekBarFloatingBoxLayout.setX(rightBound - (mSeekBarFloatingBoxLayout.getWidth() / 2.f));
            }

            // Elapsed time at the selected point, formatted as minutes under an hour and as
            // hours:minutes beyond. For example, 40 gives "40 mins in" and 125 gives "2:05 hrs
            // in".
            int minutesSinceStartOfSelected = (int) (minutesSinceStart * percentProgress);
            int hours = minutesSinceStartOfSelected / 60;
            int minutes = minutesSinceStartOfSelected % 60;

            if (hours == 0) {
                mSeekBarFloatingBoxTextView.setText(String.format("%d mins in", minutes));
            } else {
                mSeekBarFloatingBoxTextView.setText(String.format("%d:%02d hrs in", hours, minutes));
            }

            // Counts then animate from what is shown to the chosen snapshot, and the visible ring
            // is redrawn from the same snapshot.
            configureStatsInProgressText();
            animateVisibleRing();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Redraws whichever ring is visible. For in-progress mailings it derives rates from the
     * current snapshot; for completed ones it replays the single-stat ring with the value already
     * set by the button handler.
     */
    private void animateVisibleRing() {
        if (mMailingIsInProgress) {
            // Opens as a percentage of recipients: 250 opens of 1000 sent gives 25.
            double opensRate = 100 * ((double) mCurrentMailingResponseSeries.getTotal_opens() / (double) mMailing.getRecipientCount());

            double clicksRate;
            double sharesRate;

            // Click and share rates are relative to opens, so zero opens gives zero for both
            // instead of a division by zero. Clicks are capped at 100%: 30 clicks on 25 opens
            // shows 100, while shares are not capped.
            if (mCurrentMailingResponseSeries.getTotal_opens() == 0) {
                clicksRate = 0;
                sharesRate = 0;
            } else {
                clicksRate = 100 * Math.min(1, ((double) mCurrentMailingResponseSeries.getTotal_unique_clicks() / (double) mCurrentMailingResponseSeries.getTotal_opens()));
                sharesRate = 100 * ((double) mCurrentMailingResponseSeries.getTotal_shares() / (double) mCurrentMailingResponseSeries.getTotal_opens());
            }

            if (mOpensStatsButtonLayout.isSelected()) {
                mMailingStatsButtonsRingView.setRingValue((float) opensRate);
                mMailingStatsButtonsRingView.startAnimation();
            } else if (mClicksStatsButtonLayout.isSelected()) {
                mMailingStatsButtonsRingView.setRingValue((float) clicksRate);
                mMailingStatsButtonsRingView.startAnimation();
            } else if (mSharesStatsButtonLayout.isSelected()) {
                // The shares ring takes the raw share count and the recipient count, not a
                // percentage.
                mMailingStatsButtonsRingView.setMailingsSent(mMailing.getRecipientCount());
                mMailingStatsButtonsRingView.setRingValue(mCurrentMailingResponseSeries.getTotal_shares());
                mMailingStatsButtonsRingView.startAnimation();
            } else {
                // The combined ring takes fractions between 0 and 1, so the percentages are
                // divided back down: 25 becomes 0.25.
                mMailingInProgressRingView.configureStatsRates((float) (opensRate / 100f), (float) (clicksRate / 100f), (float) (sharesRate / 100f));
                mMailingInProgressRingView.setMailingsSent(mMailing.getRecipientCount());
                mMailingInProgressRingView.startAnimation();
            }
        } else {
            mMailingStatsButtonsRingView.startAnimation();
        }
    }

    /**
     * Inflates the share action and tints its icon. Tapping it logs whether the mailing is in
     * progress, captures the metrics scroll view as a PNG and offers it through a chooser.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sharing_menu, menu);
        mSharingItem = menu.findItem(R.id.menu_action_share);
        mSharingItem.getIcon().setColorFilter(getResources().getColor(R.color.darkest_grey), PorterDuff.Mode.SRC_ATOP);
        mSharingItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("SHARED_MAILING_TYPE", (mMailingIsInProgress) ? "IN_PROGRESS_MAILING" : "COMPLETED_MAILING");
                        FlurryAgent.logEvent("SHARE_BUTTON_PRESSED", flurryParams, true);
                        // ACTION_SEND carries the screenshot; its mailto selector with an empty
                        // address offers mail apps and leaves the recipient to the user. If saving
                        // the screenshot fails, the mail is sent without an attachment.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND).setType("image/png");
                        emailIntent.setSelector(new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));
                        Bitmap screenshot = ScreenshotHelper.captureScreen(mMailingScrollView);
                        try {
                            Uri path = ScreenshotHelper.saveImage(screenshot);
                            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        return true;
                    }
                }
        );

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Blurs the screenshot with radius 30 off the UI thread, then on the UI thread sizes the
     * transparency layout to the bitmap's height, makes the blur its background and fades it in
     * from transparent over 500 ms.
     */
    private class BlurBitmapAsyncTask extends AsyncTask<Bitmap, Void, Void> {
        @Override
        protected Void doInBackground(Bitmap... params) {
            for (Bitmap bitmap : params) {
                final Bitmap blurredBitmap = ScreenshotHelper.fastblur(bitmap, 30);

                runOnUiThread(
                        new Runnable() {
                            // setBackgroundDrawable is deprecated but still works on every API
                            // level, whereas setBackground only exists from API 16.
                            @SuppressWarnings("deprecation")
                            @Override
                            public void run() {
                                RelativeLayout.LayoutParams transparencyThemeLayoutParams = (RelativeLayout.LayoutParams) mTransparencyThemeLayout.getLayoutParams();
                                transparencyThemeLayoutParams.height = blurredBitmap.getHeight();
                                mTransparencyThemeLayout.setLayoutParams(transparencyThemeLayoutParams);

                                mTransparencyThemeLayout.setAlpha(0f);
                                mTransparencyThemeLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), blurredBitmap));

                                mTransparencyThemeLayout.animate().alpha(1f).setDuration(500).start();
                            }
                        }
                );
            }

            return null;
        }
    }
}

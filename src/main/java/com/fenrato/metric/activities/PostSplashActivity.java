package com.fenrato.metric.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.PushNotificationManager;
import com.fenrato.metric.util.TextAutoResizer;
import com.fenrato.metric.util.TypefaceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity that appears after the Splash screen and before the Login screen.
 * Logged-in users are sent straight on to the Home activity.
 */
public class PostSplashActivity extends Activity {
    
    private LinearLayout mPostSplashLayout;
    private TextView mGetYourEmailResultsTextView;
    private ImageView mPoweredByEmma;
    private Button mLogInButton;
    private Button mOrLearnMoreButton;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_post_splash );
    
        // Initialize the MailingsManager early
        MailingsManager.getInstance(this);
        
        Map<String, String> alertTypeParams = new HashMap<>();
        alertTypeParams.put( "OPEN_TYPE", "ICON" );
        FlurryAgent.logEvent( "OPENED_APP", alertTypeParams, true );
        
        // Check to see if the user has logged in before
        final SharedPreferences sharedPreferences = getSharedPreferences( "user_info", MODE_PRIVATE );
        // Only whether a token is present decides the path. The token itself is not checked here.
        String accessToken = sharedPreferences.getString( "accessToken", null );
        
        // If the user is already logged in, redirect them to the Home activity
        if ( accessToken != null ) {
            // Home opens without the loading ring. redirectToHome finishes this activity, so none
            // of the views below are looked up on this path.
            redirectToHome( false );
        }
        else {
            // The portrait lock applies only to the logged-out screen.
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            
            mPostSplashLayout = (LinearLayout) findViewById(R.id.post_splash_layout);
            mGetYourEmailResultsTextView = (TextView) findViewById(R.id.post_splash_get_your_email_results_text_view);
            mPoweredByEmma = (ImageView) findViewById(R.id.post_splash_powered_by_emma_image_view);
            mLogInButton = (Button) findViewById(R.id.post_splash_log_in_button);
            mOrLearnMoreButton = (Button) findViewById(R.id.post_splash_or_learn_more_button);
            
            // The onboarding button is hidden
            mOrLearnMoreButton.setVisibility(View.GONE);
            
            // Set typefaces
            mGetYourEmailResultsTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaLightItalic());
            mLogInButton.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
            mOrLearnMoreButton.setTypeface(TypefaceManager.getInstance(this).getProximaNovaLightItalic());
            
            // Set auto sizing font stuff
            mPostSplashLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Kept across layout passes since the view width is only known after layout
                private int getYourEmailResultsTextViewPreviousWidth = 0;
                private float getYourEmailResultsTextViewTextSize = 0;
    
                @Override
                public void onGlobalLayout() {
                    int width = mGetYourEmailResultsTextView.getWidth();
        
                    // A size of zero represents an uninitialized variable
                    if (getYourEmailResultsTextViewTextSize == 0 && width != getYourEmailResultsTextViewPreviousWidth) {
                        getYourEmailResultsTextViewPreviousWidth = width;
                        getYourEmailResultsTextViewTextSize = TextAutoResizer.getTextSizeToFit(mGetYourEmailResultsTextView.getText().toString(), mGetYourEmailResultsTextView.getTypeface(), width, 1000, 500, 10, 5, false, 0);
                        // The fitted size is applied as pixels at 99%, so a fit of 40px is set as
                        // 39.6px, leaving a small margin.
                        mGetYourEmailResultsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getYourEmailResultsTextViewTextSize * .99f);
        
                        // This cast holds only while the image's parent is a RelativeLayout. Any
                        // other parent throws ClassCastException.
                        RelativeLayout.LayoutParams poweredByEmmaLayoutParams = (RelativeLayout.LayoutParams) mPoweredByEmma.getLayoutParams();
                        // The logo width is half the text width, for example 720px gives 360px.
                        poweredByEmmaLayoutParams.width = Math.round(width * 0.5f);
                        mPoweredByEmma.setLayoutParams(poweredByEmmaLayoutParams);
                    }
                }
            });
    
            mLogInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PostSplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
    
            mOrLearnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PostSplashActivity.this, OnBoardingActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
    
    /**
     * This will redirect the user to the Home Activity for when the user has logged in
     * @param showLoadingRingView whether or not to show the loading ring view on init of Home activity
     */
    private void redirectToHome(boolean showLoadingRingView) {
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // Missing values fall back to 0 and the literal text "null", so the Flurry user id can
        // read "null - 0".
        long accountID = sharedPreferences.getLong( "accountID", 0 );
        String username = sharedPreferences.getString("username", "null");
        
        // Associate the username with a flurry session
        FlurryAgent.setUserId( username + " - " + accountID );
        
        // If the notifications are turned on, subscribe to push notifications
        boolean notificationAlerts = sharedPreferences.getBoolean( "notificationAlerts", false );
        if ( notificationAlerts ) {
            // The subscription uses the stored account id, which is 0 when none was saved.
            PushNotificationManager.subscribeToPushNotifications( accountID );
        }
        
        // Redownload the mailing data
        MailingsManager.getInstance(this).downloadMailingsData();

        Intent intent = new Intent( this, HomeActivity.class );
        intent.putExtra("showLoadingRingView", showLoadingRingView);
        startActivity( intent );
        // Finishing removes this screen from the back stack, so Back from Home does not return
        // here.
        finish();
    }
}

/*
 * Builds the settings screen and reacts to its rows. onCreate reads this package's manifest
 * metadata into mBundle and logs a timed analytics event. onCreateView inflates the layout, finds
 * each row's views, and gives section headers a bold typeface and item labels a regular one. It
 * then fills the username and the two switches from the "user_info" shared preferences. Each row's
 * click listener opens a link or email address taken from mBundle, starts another activity, logs
 * out, or flips a switch. Switch changes go through transparencyThemeToggled and
 * notificationAlertsToggled, which log the new state to FlurryAgent and write it back to the same
 * preferences.
 */
package com.fenrato.metric.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.activities.HomeActivity;
import com.fenrato.metric.activities.LoginActivity;
import com.fenrato.metric.activities.SettingsCopyrightActivity;
import com.fenrato.metric.activities.SettingsSoftwareLicensesActivity;
import com.fenrato.metric.util.PushNotificationManager;
import com.fenrato.metric.util.TypefaceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * View references live only as long as the fragment's view, while mBundle is set once in onCreate
 * and is read later by the link and email click handlers.
 */
public class SettingsFragment extends Fragment {

    //<editor-fold desc="Member Variables">

    private TextView mAccountCategoryTextView;
    private Button mUsernameButton;
    private TextView mUsernameTextView;
    private Button mLogOutButton;
    private TextView mLogOutTextView;
    private TextView mPreferencesCategoryTextView;
    private Button mTransparencyThemeButton;
    private TextView mTransparencyThemeTextView;
    private SwitchCompat mTransparencyThemeToggleSwitch;
    private Button mNotificationAlertsButton;
    private TextView mNotificationAlertsTextView;
    private SwitchCompat mNotificationAlertsToggleSwitch;
    private TextView mSupportCategoryTextView;
    private Button mCommunityFaqsButton;
    private TextView mCommunityFaqsTextView;
    private Button mResourceCenterButton;
    private TextView mResourceCenterTextView;
    private Button mEmailCustomerSupportButton;
    private TextView mEmailCustomerSupportTextView;
    private TextView mFeedbackCategoryTextView;
    private Button mRateTheAppButton;
    private TextView mRateTheAppTextView;
    private TextView mAboutCategoryTextView;
    private Button mSoftwareLicensesButton;
    private TextView mSoftwareLicensesTextView;
    private Button mPrivacyPolicyButton;
    private TextView mPrivacyPolicyTextView;
    private Button mCopyrightButton;
    private TextView mCopyrightTextView;
    /**
     * Manifest metadata for this package, read by key for the FAQ, resource center and privacy
     * policy addresses and for the support email address.
     */
    private Bundle mBundle;

    //</editor-fold>

    //<editor-fold desc="Life-Cycle Methods">

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        ApplicationInfo applicationInfo = null;
        try {
            // GET_META_DATA is required here, because without that flag the returned
            // ApplicationInfo carries a null metaData bundle.
            applicationInfo = getActivity().getPackageManager().getApplicationInfo( getActivity().getPackageName(), PackageManager.GET_META_DATA );
        }
        catch (PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }

        mBundle = applicationInfo.metaData;

        // The true argument makes this a timed FlurryAgent event rather than a one-off.
        FlurryAgent.logEvent( "SETTINGS_VIEWED", true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate( R.layout.fragment_settings, container, false );

        ( (HomeActivity)getActivity() ).setMenuEnabled( true );

        mAccountCategoryTextView = (TextView)v.findViewById( R.id.settings_section_account_text_view );
        mUsernameButton = (Button)v.findViewById( R.id.settings_item_username_button );
        mUsernameTextView = (TextView)v.findViewById( R.id.settings_item_username_text_view );
        mLogOutButton = (Button)v.findViewById( R.id.settings_item_log_out_button );
        mLogOutTextView = (TextView)v.findViewById( R.id.settings_item_log_out_text_view );
        mPreferencesCategoryTextView = (TextView)v.findViewById( R.id.settings_section_preferences_text_view );
        mTransparencyThemeButton = (Button)v.findViewById( R.id.settings_item_transparency_theme_button );
        mTransparencyThemeTextView = (TextView)v.findViewById( R.id.settings_item_transparency_theme_text_view );
        mTransparencyThemeToggleSwitch = (SwitchCompat)v.findViewById( R.id.settings_item_transparency_theme_toggle_switch );
        mNotificationAlertsButton = (Button)v.findViewById( R.id.settings_item_notification_alerts_button );
        mNotificationAlertsTextView = (TextView)v.findViewById( R.id.settings_item_notification_alerts_text_view );
        mNotificationAlertsToggleSwitch = (SwitchCompat)v.findViewById( R.id.settings_item_notification_alerts_toggle_switch );
        mSupportCategoryTextView = (TextView)v.findViewById( R.id.settings_section_support_text_view );
        mCommunityFaqsButton = (Button)v.findViewById( R.id.settings_item_community_faqs_button );
        mCommunityFaqsTextView = (TextView)v.findViewById( R.id.settings_item_community_faqs_text_view );
        mResourceCenterButton = (Button)v.findViewById( R.id.settings_item_resource_center_button );
        mResourceCenterTextView = (TextView)v.findViewById( R.id.settings_item_resource_center_text_view );
        mEmailCustomerSupportButton = (Button)v.findViewById( R.id.settings_item_email_customer_support_button );
        mEmailCustomerSupportTextView = (TextView)v.findViewById( R.id.settings_item_email_customer_support_text_view );
        mFeedbackCategoryTextView = (TextView)v.findViewById( R.id.settings_section_feedback_text_view );
        mRateTheAppButton = (Button)v.findViewById( R.id.settings_item_rate_the_app_button );
        mRateTheAppTextView = (TextView)v.findViewById( R.id.settings_item_rate_the_app_text_view );
        mAboutCategoryTextView = (TextView)v.findViewById( R.id.settings_section_about_text_view );
        mSoftwareLicensesButton = (Button)v.findViewById( R.id.settings_item_software_licenses_button );
        mSoftwareLicensesTextView = (TextView)v.findViewById( R.id.settings_item_software_licenses_text_view );
        mPrivacyPolicyButton = (Button)v.findViewById( R.id.settings_item_privacy_policy_button );
        mPrivacyPolicyTextView = (TextView)v.findViewById( R.id.settings_item_privacy_policy_text_view );
        mCopyrightButton = (Button)v.findViewById( R.id.settings_item_copyright_button );
        mCopyrightTextView = (TextView)v.findViewById( R.id.settings_item_copyright_text_view );

        // Both typefaces come from the shared TypefaceManager instance and are reused for every
        // label below: bold for the five section headers and regular for the item labels.
        Typeface proximaBold = TypefaceManager.getInstance( getActivity() ).getProximaNovaBold();
        Typeface proximaRegular = TypefaceManager.getInstance( getActivity() ).getProximaNovaRegular();

        mAccountCategoryTextView.setTypeface( proximaBold );
        mUsernameTextView.setTypeface( proximaRegular );
        mLogOutTextView.setTypeface( proximaRegular );
        mPreferencesCategoryTextView.setTypeface( proximaBold );
        mTransparencyThemeTextView.setTypeface( proximaRegular );
        mNotificationAlertsTextView.setTypeface( proximaRegular );
        mSupportCategoryTextView.setTypeface( proximaBold );
        mCommunityFaqsTextView.setTypeface( proximaRegular );
        mResourceCenterTextView.setTypeface( proximaRegular );
        mEmailCustomerSupportTextView.setTypeface( proximaRegular );
        mFeedbackCategoryTextView.setTypeface( proximaBold );
        mRateTheAppTextView.setTypeface( proximaRegular );
        mAboutCategoryTextView.setTypeface( proximaBold );
        mSoftwareLicensesTextView.setTypeface( proximaRegular );
        mPrivacyPolicyTextView.setTypeface( proximaRegular );
        mCopyrightTextView.setTypeface( proximaRegular );

        // "user_info" is the same preferences file that logout and both toggle methods write to,
        // so values set there show up here the next time the view is built.
        SharedPreferences preferences = getActivity().getSharedPreferences( "user_info", getActivity().MODE_PRIVATE );

        // When no username has been stored, the literal text "blank" is shown instead.
        mUsernameTextView.setText( preferences.getString( "username", "blank" ) );

        // The switches are set before their change listeners are attached further down, so
        // restoring saved state does not call the toggle methods, log an event or change push
        // subscriptions.
        mTransparencyThemeToggleSwitch.setChecked( preferences.getBoolean( "transparencyTheme", false ) );

        mNotificationAlertsToggleSwitch.setChecked( preferences.getBoolean( "notificationAlerts", false ) );

        // The username row only displays the name, so its button takes no clicks.
        mUsernameButton.setEnabled( false );

        mLogOutButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Logout logs a timed event, drops the stored token, unsubscribes from push
                // notifications and replaces this screen with the login activity.
                FlurryAgent.logEvent( "USER_LOGOUT", true );

                SharedPreferences preferences = getActivity().getSharedPreferences( "user_info", getActivity().MODE_PRIVATE );
                SharedPreferences.Editor editor = preferences.edit();
                // Only accessToken is removed; username, accountID and both switch values stay in
                // the file, and apply() writes the change asynchronously.
                editor.remove( "accessToken" );
                editor.apply();

                // The account id is read after the token is removed and falls back to 0 when it
                // was never stored.
                PushNotificationManager.unsubscribeFromPushNotifications( preferences.getLong( "accountID", 0 ) );

                Intent nextActivity = new Intent( getActivity(), LoginActivity.class );
                startActivity( nextActivity );
                // Finishing the host activity takes it off the back stack, so Back from the login
                // screen does not return here.
                getActivity().finish();
            }
        } );

        // Tapping the row only flips the switch; the switch's own listener then logs and saves the
        // value, so a row tap and a direct switch tap follow the same path.
        mTransparencyThemeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mTransparencyThemeToggleSwitch.setChecked( !mTransparencyThemeToggleSwitch.isChecked() );
            }
        } );

        mTransparencyThemeToggleSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                transparencyThemeToggled( isChecked );
            }
        } );

        mNotificationAlertsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mNotificationAlertsToggleSwitch.setChecked( !mNotificationAlertsToggleSwitch.isChecked() );
            }
        } );

        mNotificationAlertsToggleSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                notificationAlertsToggled( isChecked );
            }
        } );

        mCommunityFaqsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The address is looked up by key in the manifest metadata, and ACTION_VIEW hands
                // the parsed Uri to whichever installed app handles its scheme.
                String emmaCommunityFaqsWebsite = mBundle.getString( "emma_community_faqs_website" );
                Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( emmaCommunityFaqsWebsite ) );
                startActivity( i );
            }
        } );

        mResourceCenterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                String emmaResourceCenterWebsite = mBundle.getString( "emma_resource_center_website" );
                Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( emmaResourceCenterWebsite ) );
                startActivity( i );
            }
        } );

        mEmailCustomerSupportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String emmaSupportEmail = mBundle.getString( "emma_support_email" );
                // Uri.fromParts builds a mailto: Uri with the address as its scheme-specific part,
                // and ACTION_SENDTO with that scheme restricts the handlers to email apps.
                Intent emailIntent = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", emmaSupportEmail, null ) );
                emailIntent.putExtra( Intent.EXTRA_SUBJECT, "About Metric for Android, My dear Sampleco..." );
                // Wrapping the intent in a chooser shows the app picker each time instead of going
                // straight to a default email app.
                startActivity( Intent.createChooser( emailIntent, "Send email..." ) );
            }
        } );

        mRateTheAppButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The false argument logs this as an untimed event.
                FlurryAgent.logEvent( "RATE_THE_APP_BUTTON_PRESSED", false );

                final String appPackageName = getActivity().getPackageName();
                Intent playStoreIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) );
                startActivity( playStoreIntent );
            }
        } );

        mSoftwareLicensesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent settingsSoftwareLicensesActivityIntent = new Intent( getActivity(), SettingsSoftwareLicensesActivity.class );
                startActivity( settingsSoftwareLicensesActivityIntent );
            }
        } );

        mPrivacyPolicyButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                String emmaPrivacyPolicyWebsite = mBundle.getString( "emma_privacy_policy_website" );
                Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( emmaPrivacyPolicyWebsite ) );
                startActivity( i );
            }
        } );

        mCopyrightButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent settingsCopyrightActivityIntent = new Intent( getActivity(), SettingsCopyrightActivity.class );
                startActivity( settingsCopyrightActivityIntent );
            }
        } );

        return v;
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu( menu );
    }

    //</editor-fold>

    //<editor-fold desc="Private Methods">


    private void transparencyThemeToggled( boolean checkedState ) {
        // Runs on every change of the transparency switch, whether it came from a row tap or from
        // the switch itself; it logs the state as ON or OFF and stores it under
        // "transparencyTheme".
        Map<String, String> flurryParams = new HashMap<>(  );
        flurryParams.put( "TOGGLING", checkedState ? "ON" : "OFF" );
        FlurryAgent.logEvent( "TRANSPARENCY_THEME_TOGGLED", flurryParams, true );

        SharedPreferences preferences = getActivity().getSharedPreferences( "user_info", getActivity().MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean( "transparencyTheme", checkedState );
        editor.apply();
    }

    /**
     * Runs on every change of the notification switch; it logs the state, stores it under
     * "notificationAlerts", and then subscribes or unsubscribes the stored account.
     */
    private void notificationAlertsToggled( boolean checkedState ) {
        Map<String, String> flurryParams = new HashMap<>(  );
        flurryParams.put( "TOGGLING", checkedState ? "ON" : "OFF" );
        FlurryAgent.logEvent( "PUSH_NOTIFICATION_TOGGLED", flurryParams, true );

        SharedPreferences preferences = getActivity().getSharedPreferences( "user_info", getActivity().MODE_PRIVATE );
        // The account id is read before the edit and is 0 when none has been stored.
        long accountID = preferences.getLong( "accountID", 0 );
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean( "notificationAlerts", checkedState );
        editor.apply();

        // The subscription follows the switch: true subscribes and false unsubscribes, and this
        // runs on each change rather than only when the state differs from what was saved.
        if ( checkedState == true ) {
            PushNotificationManager.subscribeToPushNotifications( accountID );
        }
        else {
            PushNotificationManager.unsubscribeFromPushNotifications( accountID );
        }
    }

    //</editor-fold>

}

package com.fenrato.metric.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.util.TypefaceManager;

import java.lang.reflect.Field;
import java.util.Calendar;

public class SettingsCopyrightActivity extends ActionBarActivity {
    
    // Toolbar
    private Toolbar mToolbar;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_settings_copyright );
        
        // Lock to portrait when the resources ask for it
        if(this.getResources().getBoolean(R.bool.portrait_only)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    
        // Use the custom toolbar as the action bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            // ViewCompat applies the 10 px shadow where the platform supports elevation and does
            // nothing on older versions.
            ViewCompat.setElevation(mToolbar, 10);
            setSupportActionBar(mToolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_preferences_copyright);
    
        try {
            // The title view is a private Toolbar field, so it is read by reflection; if the field
            // is missing or inaccessible, the default font stays and only an error is reported to
            // Flurry.
            Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(mToolbar);
            titleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            FlurryAgent.onError( "TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        }
        
        TextView settingsCopyrightTextView = (TextView) findViewById(R.id.settings_copyright_text_view);
        
        // The year comes from the device clock each time the screen is created, so the notice
        // follows the device's date setting.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
    
        settingsCopyrightTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        settingsCopyrightTextView.setText("Copyright " + year + " Example Software Co.\nAll rights reserved.");
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            // Event when the toolbar's HOME/UP button is selected
            case android.R.id.home:
                // Backpress on the back button press so that it functions the same way
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected( item );
        }
        return true;
    }
}

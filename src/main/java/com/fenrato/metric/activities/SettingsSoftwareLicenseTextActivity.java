/*
 * Displays the text of one software license. The caller passes the license's name and full text as
 * Intent extras; the name becomes the toolbar title and the text fills the body view. The rest of
 * the setup matches the other settings screens: the orientation lock, the elevated custom toolbar,
 * the title typeface set by reflection, and Up handled as Back.
 */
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

public class SettingsSoftwareLicenseTextActivity extends ActionBarActivity {
    
    // Toolbar
    private Toolbar mToolbar;
    
    private String mName;
    private String mLicense;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_settings_software_license_text );
        
        // The starting Intent must carry extras; a missing key leaves the field null. Both values
        // are read first because the title set below uses mName.
        mName = getIntent().getExtras().getString("name");
        mLicense = getIntent().getExtras().getString("license");
        
        // Lock to portrait when the resources ask for it
        if(this.getResources().getBoolean(R.bool.portrait_only)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    
        // Use the custom toolbar as the action bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            ViewCompat.setElevation(mToolbar, 10);
            setSupportActionBar(mToolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(mName);
    
        try {
            // Reads the Toolbar's private title view by reflection; if that fails, only an error
            // is reported and the default title font remains.
            Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(mToolbar);
            titleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            FlurryAgent.onError( "TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        }
    
        TextView licenseTextView = (TextView) findViewById(R.id.settings_software_license_text_view);
        licenseTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        licenseTextView.setText(mLicense);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Up acts as Back; other items go to the superclass.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }
}

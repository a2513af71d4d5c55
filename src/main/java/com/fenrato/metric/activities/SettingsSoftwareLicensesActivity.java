package com.fenrato.metric.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenrato.metric.R;
import com.fenrato.metric.adapters.SettingsSoftwareLicensesAdapter;
import com.fenrato.metric.models.SoftwareLicenseItem;
import com.fenrato.metric.util.TypefaceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Lists the third-party libraries the app ships. A tap opens SettingsSoftwareLicenseTextActivity
 * with the library's "name" and "license".
 */
public class SettingsSoftwareLicensesActivity extends ActionBarActivity {

    // Toolbar
    private Toolbar mToolbar;

    // License items, built from the two string arrays in the same order
    private ArrayList<SoftwareLicenseItem> mSoftwareLicenseItems;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_settings_software_licenses );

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
        getSupportActionBar().setTitle(R.string.settings_software_licenses_title);

        try {
            // The title view is reached through the toolbar's private field. On failure the title
            // keeps its default typeface and an error is logged.
            Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(mToolbar);
            titleTextView.setTypeface(TypefaceManager.getInstance(this).getProximaNovaRegular());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            FlurryAgent.onError( "TOOLBAR_TITLE_TYPEFACE_ERROR", "Reflection failed", getLocalClassName());
        }

        // The name at index i belongs to the license text at index i.
        String[] names = getResources().getStringArray(R.array.software_license_names);
        String[] licenses = getResources().getStringArray(R.array.software_license_texts);
        mSoftwareLicenseItems = new ArrayList<>(names.length);
        for (int i = 0; i < names.length; i++) {
            mSoftwareLicenseItems.add(new SoftwareLicenseItem(names[i], licenses[i]));
        }

        ListView listView = (ListView) findViewById(R.id.settings_software_licenses_list_view);
        listView.setAdapter(new SettingsSoftwareLicensesAdapter(this, mSoftwareLicenseItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                SoftwareLicenseItem softwareLicenseItem = mSoftwareLicenseItems.get(position);
                Intent licenseTextIntent = new Intent( SettingsSoftwareLicensesActivity.this, SettingsSoftwareLicenseTextActivity.class );
                licenseTextIntent.putExtra("name", softwareLicenseItem.getName());
                licenseTextIntent.putExtra("license", softwareLicenseItem.getLicense());
                startActivity( licenseTextIntent );
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Up acts as Back and returns true to mark the item handled. Other items go to the
        // superclass.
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

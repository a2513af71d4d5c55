package com.fenrato.metric;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.orm.SugarApp;
import com.parse.Parse;

/**
 * General application object used to perform custom application level operations
 */
public class MetricApplication extends SugarApp {

    /**
     * Called when the application is starting, before any other application objects have been created.
     * Implementations should be as quick as possible (for example using lazy initialization of
     * state) since the time spent in this function directly impacts the performance of starting the
     * first activity, service, or receiver in a process.
     */
    @Override
    public void onCreate() {
        // Super onCreate
        super.onCreate();

        // Fetch application info to acquire the MetaData, this is useful to get api keys
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is required here; without that flag the metaData bundle on the
            // returned info is not filled in.
            appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /**
         * Parse: Initializing the Parse backend.
         */
        // Retrieve Parse meta-data
        Bundle metaData = appInfo.metaData;
        // Keys come from the manifest meta-data entries; Bundle.getString returns null for any key
        // that is not declared there.
        String applicationID = metaData.getString("parse_app_id");
        // Both values go straight to Parse.initialize, so the two meta-data entries have to be
        // present in the manifest.
        String clientKey = metaData.getString("parse_client_key");
        // Initialize to access to Parse cloud hosting servers
        Parse.initialize(this, applicationID, clientKey);

        /**
         * Flurry: Initializating Flurry Mobile Analytics to better understand user actions and engagement.
         */
        FlurryAgent.setLogEnabled(false);
        // Logging is switched off before init so the agent starts without producing its own log
        // output.
        String flurryApiKey = metaData.getString("flurry_api_key");
        FlurryAgent.init(this, flurryApiKey);
    }

    /**
     * Attaches the base context to the application, before onCreate() is called.
     *
     * @param base base
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Super attachBaseContext
        super.attachBaseContext(base);

        // Enable multi dex support for application
        MultiDex.install(this);
    }

}

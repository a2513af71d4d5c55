package com.fenrato.metric;

import android.Manifest;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrato.metric.util.MailingsManager;
import com.parse.ParseTestSupport;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric uses <package>.Test<AppName> instead of the manifest's application when it exists. */
public class TestMetricApplication extends MetricApplication {
    @Override
    public void onCreate() {
        // Robolectric does not grant the manifest's uses-permission entries; a device grants these normal ones at install.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Parse keeps singletons in statics and throws "ParsePlugins is already initialized" on the second Application.
        ParseTestSupport.reset();
        // A device starts each run in a new process: the app's singletons must not keep the previous test's context.
        ReflectionHelpers.setStaticField(MailingsManager.class, "mMailingsManagerSingleton", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        super.onCreate();
    }
}

package com.cyledex.videocast;

import android.provider.Settings;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * The host's part only: a real device has an ANDROID_ID, and Play services' meta-data is read
 * once on the main thread before any library thread reads it.
 */
public class TestVideoCastApplication extends VideoCastApplication {

    public static final String ANDROID_ID = "9774d56d682e549c";

    @Override
    public void onCreate() {
        // This is stored before super.onCreate so the app's startup sees it.
        // VideoCastApplicationTest expects the MD5 of this value.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Reading it here first means later library threads find the meta-data already read.
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);
        super.onCreate();
    }
}

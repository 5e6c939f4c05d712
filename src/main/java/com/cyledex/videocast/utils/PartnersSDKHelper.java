/*
 * Reports analytics consent choices to Firebase Analytics and switches its collection on or off.
 * consentPartnersSDK identifies the device by its advertising id, or by a hashed device id when
 * none is available, and logs one consent event. It then sets collection from the saved
 * preference. initPartnersSDK sets collection from preActivation alone.
 */
package com.cyledex.videocast.utils;

import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyledex.videocast.VideoCastApplication;

import java.util.Date;

public class PartnersSDKHelper {

    private static final String TAG = "PartnersSDKHelper";

    public static void consentPartnersSDK(Application application, boolean consent) {

        String deviceCode = VideoCastApplication.getAdId();
        String deviceCodeType = "adId";
        if (deviceCode == null) {
            deviceCode = VideoCastApplication.getHashedDeviceId();
            deviceCodeType = "androidId";
        }

        // Google Analytics
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        final Bundle bundle = new Bundle();
        bundle.putString("identifier", deviceCode);
        bundle.putString("id_type", deviceCodeType);
        // Milliseconds since the epoch, taken at the moment of the call.
        bundle.putLong("timestamp", new Date().getTime());
        bundle.putBoolean("consent_value", consent);
        firebaseAnalytics.logEvent("analytics_partners_consent", bundle);
        firebaseAnalytics.setAnalyticsCollectionEnabled(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("consent_google_analytics_value", true));
    }

    public static void initPartnersSDK(Application application, boolean preActivation, boolean postActivation) {
        // Google Firebase Analytics
        if (preActivation) {
            FirebaseAnalytics.getInstance(application).setAnalyticsCollectionEnabled(true);
        } else {
            FirebaseAnalytics.getInstance(application).setAnalyticsCollectionEnabled(false);
        }
    }
}

/*
 * Sets up app-wide state when the process starts and exposes it through static getters. onCreate
 * stores the instance as the app context and computes an uppercase MD5 hex of the Android ID
 * synchronously. It fetches the advertising ID on a background thread, so getAdId can return null
 * until that finishes. It also initializes IAP config and enables Firebase Analytics. It then
 * requests a consent update, and the callbacks decide from region, consent status and stored
 * preferences whether to initialize the partners SDK and with which flags.
 */
package com.cyledex.videocast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyledex.videocast.utils.AppConfigHelper;
import com.cyledex.videocast.utils.IAPConfig;
import com.cyledex.videocast.utils.PartnersSDKHelper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VideoCastApplication extends MultiDexApplication {

    private static final String TAG = "VideoCastApplication";

    /**
     * Written by loadAdId on an AsyncTask thread; stays null before that task completes, when the
     * lookup throws, or when no info is returned.
     */
    private static String adId;
    /**
     * Assigned in onCreate, so getAppContext returns null if called before the Application has
     * been created.
     */
    private static VideoCastApplication instance = null;
    private static String deviceId;
    private static String targetStore;


    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks, which is why onCreate runs this through
     * AsyncTask.execute rather than on the main thread; the three caught exceptions are dropped
     * and adId keeps its previous value.
     */
    private void loadAdId () {
        try {
            AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
            adId = (adIdInfo != null) ? adIdInfo.getId() : null;
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ignored) {
        }
    }

    public static String getAdId() {
        return adId;
    }

    public static Context getAppContext() {
        return VideoCastApplication.instance;
    }

    public static String getHashedDeviceId() {
        return deviceId;
    }

    public static String getTargetStore() {
        return targetStore;
    }

    /**
     * Hashes the platform-default-charset bytes of s and returns 32 lowercase hex characters (16
     * digest bytes, two characters each), or an empty string if the MD5 algorithm is unavailable.
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension, so byte -1 gives "ff" instead of
                // "ffffffff"; a byte of 10 gives "a", which the loop below pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void setTargetStore(String targetStore) {
        VideoCastApplication.targetStore = targetStore;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        VideoCastApplication.instance = this;
        // Uppercasing turns a digest like "0a1b…" into "0A1B…"; unlike adId, this value is ready
        // as soon as onCreate has run.
        deviceId = md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();

        AsyncTask.execute(this::loadAdId);

        IAPConfig.init();

        // Get firebase instance and enable analytics
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

        // Get the Consent information interface
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);

        String[] publisherIds = {"pub-0000000000000000"};
        // The update callbacks decide partner SDK initialization; outside the EEA-or-unknown case,
        // unless AppConfigHelper forces consent for all users, both grants are simply true.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Update data collection based on consent
                if( consentInformation.isRequestLocationInEeaOrUnknown() || AppConfigHelper.isConsentAllUsers() ) {
                    // A stored preference value always wins over the consent status; PERSONALIZED
                    // only supplies the default, so NON_PERSONALIZED with no stored keys yields
                    // false for both grants.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VideoCastApplication.this);
                    // Both grants start false, so when the status is UNKNOWN and no analytics
                    // preference is stored, the partners SDK is not initialized at all.
                    boolean grantFA = false;
                    boolean grantPPN = false;
                    // Check user give consent or not
                    if(consentStatus != ConsentStatus.UNKNOWN || preferences.contains("consent_google_analytics_value") ) {
                        // For Google Analytics
                        grantFA = preferences.getBoolean("consent_google_analytics_value", consentStatus == ConsentStatus.PERSONALIZED);

                        // For Partners Analytics
                        grantPPN = preferences.getBoolean("consent_partners_analytics_value", consentStatus == ConsentStatus.PERSONALIZED);

                        // Init Partners SDK
                        if( grantPPN )
                            PartnersSDKHelper.initPartnersSDK(VideoCastApplication.this, grantFA, grantPPN);
                    }
                } else {
                    // Outside EEA so enable all data collection
                    PartnersSDKHelper.initPartnersSDK(VideoCastApplication.this, true, true);
                }
            }

            // This path skips the region check and falls back to the last known consent status
            // plus stored preferences, using the same defaulting rule as the success path.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Something goes wrong.
                Log.e(TAG, "Failed to update consent info: " + errorDescription);

                // If consent failed then use prev stored preferences
                ConsentStatus consentStatus = consentInformation.getConsentStatus();
                // For example, a stored partners value of true initializes the SDK even when the
                // cached status is UNKNOWN, with grantFA then false unless its key is stored true.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VideoCastApplication.this);
                // For Google Analytics
                boolean grantFA = preferences.getBoolean("consent_google_analytics_value", consentStatus == ConsentStatus.PERSONALIZED);

                // For Partners Analytics
                boolean grantPPN = preferences.getBoolean("consent_partners_analytics_value",consentStatus == ConsentStatus.PERSONALIZED);

                // Init Partners SDK
                if( grantPPN )
                    PartnersSDKHelper.initPartnersSDK(VideoCastApplication.this, grantFA, grantPPN);
            }
        });

    }
}

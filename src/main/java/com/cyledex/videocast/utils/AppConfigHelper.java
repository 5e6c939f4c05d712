/*
 * Holds the app's ad and splash settings as static fields with built-in defaults.
 * loadAppConfiguration, when the device is online, fetches a JSON document and overwrites each
 * field whose key is present and valid. Each key sits in its own try, so a missing or mistyped key
 * keeps the earlier value. The callback is called at the end whether or not anything was loaded.
 * AdHelper reads these values on every show, so a later load changes ad behaviour right away.
 */
package com.cyledex.videocast.utils;

import android.content.Context;

import com.cyledex.videocast.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigHelper {
    /**
     * AdHelper acts on a slot only when its value equals AD_NETWORK_ADMOB. Any other value,
     * including AD_NETWORK_NONE, leaves that slot idle there.
     */
    public static final int AD_NETWORK_ADMOB = 3;
    public static final int AD_NETWORK_APPODEAL = 2;
    public static final int AD_NETWORK_NONE = 0;
    private static final String TAG = "AppConfigHelper";
    /**
     * Default gap between cast ads, 80 s. The remote value is accepted only from 30000 to 200000.
     */
    private static int adIntervalTimeMs = 80000;
    private static int afterCastAdNetworkUsed = AD_NETWORK_ADMOB;
    private static int bannerAdNetworkUsed = AD_NETWORK_ADMOB;
    private static int beforeCastAdNetworkUsed = AD_NETWORK_ADMOB;
    private static boolean consentAllUsers = false;
    /**
     * Default is Appodeal, so AdHelper neither preloads nor shows the rewarded video until the
     * config sets rc_ad to 3.
     */
    private static int rewardedCastAdNetworkUsed = AD_NETWORK_APPODEAL;
    private static boolean showSplashAd = true;
    private static boolean showStartupAd = true;
    private static int splashAdNetworkUsed = AD_NETWORK_ADMOB;
    /**
     * Defaults for the splash keys; their loader bounds are splash_config srs 2..10, srw 0..6 and
     * scit non-negative.
     */
    private static int splashCloseImageTimeout = 9000;
    private static int splashRateShow = 2;
    private static int splashRateWait = 2;
    /**
     * Default gap before the startup ad, 45 s. The remote value is accepted only from 30000 to
     * 150000.
     */
    private static int startupAdIntervalTimeMs = 45000;
    private static int startupAdNetworkUsed = AD_NETWORK_ADMOB;

    public static int getAdIntervalTimeMs() {
        return adIntervalTimeMs;
    }

    public static int getAfterCastAdNetworkUsed() {
        return afterCastAdNetworkUsed;
    }

    public static int getBannerAdNetworkUsed() {
        return bannerAdNetworkUsed;
    }

    public static int getBeforeCastAdNetworkUsed() {
        return beforeCastAdNetworkUsed;
    }

    public static int getRewardedCastAdNetworkUsed() {
        return rewardedCastAdNetworkUsed;
    }

    public static int getSplashAdNetworkUsed() {
        return splashAdNetworkUsed;
    }

    public static int getSplashCloseImageTimeout() {
        return splashCloseImageTimeout;
    }

    public static int getSplashRateShow() {
        return splashRateShow;
    }

    public static int getSplashRateWait() {
        return splashRateWait;
    }

    public static int getStartupAdIntervalTimeMs() {
        return startupAdIntervalTimeMs;
    }

    public static int getStartupAdNetworkUsed() {
        return startupAdNetworkUsed;
    }

    public static boolean isConsentAllUsers() {
        return consentAllUsers;
    }

    public static boolean isShowSplashAd() {
        return showSplashAd;
    }

    public static boolean isShowStartupAd() {
        return showStartupAd;
    }

    /**
     * When offline, the fetch is skipped and only the callback runs. The online config file name
     * comes from a string resource.
     */
    public static void loadAppConfiguration(Context context, final Callback callback) {
        if (NetworkHelper.isOnline(context)) {
            JSONObject obj;
            String url = "https://appconfig.example/app_config/" + context.getString(R.string.online_config_file);
            JSONObject jsonConfig = new JSONUtils().getJSONFromUrl(url);
            // If the fetch returns null, every field keeps its current value.
            if (jsonConfig != null) {
                try {
                    // A missing section makes getJSONObject throw. The outer catch then skips just
                    // that section, and the later sections are still read.
                    obj = jsonConfig.getJSONObject("app_config");
                    if (obj != null) {
                        try {
                            consentAllUsers = obj.getBoolean("cau");
                        } catch (JSONException e) {
                        }
                    }
                } catch (JSONException e) {
                }
                try {
                    obj = jsonConfig.getJSONObject("ad_config");
                    if (obj != null) {
                        try {
                            showSplashAd = obj.getBoolean("s_sp_ad");
                        } catch (JSONException e) {
                        }
                        try {
                            // Network ids are taken as given with no range check. For example, 2
                            // turns the AdMob splash off in AdHelper.
                            splashAdNetworkUsed = obj.getInt("splash_ad");
                        } catch (JSONException e) {
                        }
                        try {
                            showStartupAd = obj.getBoolean("s_st_ad");
                        } catch (JSONException e) {
                        }
                        try {
                            startupAdNetworkUsed = obj.getInt("startup_ad");
                        } catch (JSONException e) {
                        }
                        try {
                            beforeCastAdNetworkUsed = obj.getInt("before_cast_ad");
                        } catch (JSONException e) {
                        }
                        try {
                            afterCastAdNetworkUsed = obj.getInt("after_cast_ad");
                        } catch (JSONException e) {
                        }
                        try {
                            bannerAdNetworkUsed = obj.getInt("bn_ad");
                        } catch (JSONException e) {
                        }
                        try {
                            rewardedCastAdNetworkUsed = obj.getInt("rc_ad");
                        } catch (JSONException e) {
                        }
                        try {
                            // Example: 20000 is below 30000, so the field stays at 45000. 60000 is
                            // accepted.
                            int i = obj.getInt("startup_ad_inter");
                            if (i >= 30000 && i <= 150000) {
                                startupAdIntervalTimeMs = i;
                            }
                        } catch (JSONException e) {
                        }
                        try {
                            // Out-of-range values such as 250000 are silently ignored, and the
                            // previous interval stays.
                            int i = obj.getInt("ad_inter");
                            if (i >= 30000 && i <= 200000) {
                                adIntervalTimeMs = i;
                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (JSONException e) {
                }
                try {
                    obj = jsonConfig.getJSONObject("splash_config");
                    if (obj != null) {
                        try {
                            int i = obj.getInt("srs");
                            // Values outside 2..10 leave the current splash show rate unchanged.
                            if (i >= 2 && i <= 10) {
                                splashRateShow = i;
                            }
                        } catch (JSONException e) {
                        }
                        try {
                            int i = obj.getInt("srw");
                            // 0 is allowed here, unlike srs, whose minimum is 2.
                            if (i >= 0 && i <= 6) {
                                splashRateWait = i;
                            }
                        } catch (JSONException e) {
                        }
                        try {
                            int i = obj.getInt("scit");
                            // Any non-negative value is accepted, with no upper bound.
                            if (i >= 0) {
                                splashCloseImageTimeout = i;
                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        // Called on every path, so the caller must not assume the settings changed.
        if (callback != null) {
            callback.onConfigLoaded();
        }
    }

    /**
     * Empty default, so callers override onConfigLoaded only when they need the notification.
     */
    public static abstract class Callback {
        public void onConfigLoaded() {

        }
    }
}

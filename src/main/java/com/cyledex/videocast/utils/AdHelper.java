/*
 * Manages every ad slot of the app (splash, startup, before-cast and after-cast interstitials, a
 * rewarded cast video and AdMob banners) through static state shared by all callers. initAds runs
 * once: it stores the personalization choice, resets counters and the ad clock, and creates each
 * ad object, preloading it only when AppConfigHelper names AdMob for that slot. Each show method
 * checks the slot's network and, for most slots, the time since the last ad. It shows a loaded ad
 * or else requests one for next time. Listeners reload an ad after it closes, move lastTimeAdShown
 * and, for before-cast and rewarded ads, fire the caller's AdCallback once.
 */
package com.cyledex.videocast.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.FacebookSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.cyledex.videocast.R;
import com.cyledex.videocast.ui.StartupSplashActivity;

public class AdHelper {

    public static final String APPODEAL_PLACEMENT_AFTER_CAST = "after_cast";
    public static final String APPODEAL_PLACEMENT_BEFORE_CAST = "before_cast";
    public static final String APPODEAL_PLACEMENT_MAIN_BANNER = "main_banner";
    public static final String APPODEAL_PLACEMENT_SPLASH = "splash";
    public static final String APPODEAL_PLACEMENT_STARTUP = "startup";
    public static final String APPODEAL_REWARDED_CAST = "rewarded_cast";
    /**
     * Raised in each interstitial's onAdOpened (splash, startup, before-cast, after-cast) but not
     * by the rewarded video, and reset to 0 only inside initAds.
     */
    public static int adsShownBeforeAskToBuy = 0;
    public static InterstitialAd splashAd;
    private static final String TAG = "AdHelper";
    private static InterstitialAd afterCastAd;
    private static boolean allowPersonalizedAds;
    private static InterstitialAd beforeCastAd;
    private static AdCallback beforeCastAdCallback;
    private static AdCallback castRewardedAdCallback;
    private static RewardedVideoAd castRewardedVideoAd;
    private static boolean initAdsDone;
    /**
     * Moved at init, on every interstitial open and close, and on rewarded start and close.
     * isAdIntervalElapsed and isStartupAdIntervalElapsed measure from it.
     */
    private static long lastTimeAdShown;
    private static Context appContext;
    private static boolean splashAdShown;
    private static InterstitialAd startupAd;
    private static boolean startupAdShown;

    /**
     * Reflects only the remote flag; splashAdShown is not consulted here.
     */
    public static boolean canShowSplashAd() {
        return AppConfigHelper.isShowSplashAd();
    }

    public static boolean canShowStartupAd() {
        // Example with the default 45000 ms startup interval: if the last ad was 50 s ago, the
        // startup ad has not opened yet and the flag is on, this returns true. At 40 s it returns
        // false.
        return (!startupAdShown && AppConfigHelper.isShowStartupAd() && isStartupAdIntervalElapsed());
    }

    /**
     * Uses the same non-personalized "npa" extra as requestNewInterstitial. The view is made
     * visible before the load starts.
     */
    public static void initAdmobBannerAd(AdView adView) {
        Bundle extras = new Bundle();
        if (!allowPersonalizedAds) {
            // request non-personalized ads
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(adRequest);
    }

    /**
     * Guarded by initAdsDone, so only the first call takes effect. Later calls ignore their
     * allowPersonalizedAds argument, and no ad object is created twice.
     */
    public static void initAds(Activity activity, boolean allowPersonalizedAds) {
        if (!initAdsDone) {
            AdHelper.allowPersonalizedAds = allowPersonalizedAds;
            splashAdShown = false;
            startupAdShown = false;
            adsShownBeforeAskToBuy = 0;
            // Starting the clock here means the cast ads wait a full ad interval (default 80 s)
            // after init before the first one may show.
            lastTimeAdShown = System.currentTimeMillis();
            beforeCastAdCallback = null;
            castRewardedAdCallback = null;

            MobileAds.initialize(activity);
            FacebookSdk.setAdvertiserIDCollectionEnabled(allowPersonalizedAds);

            // The splash ad is set up first because it also records the context that will
            // relaunch the startup screen.
            initSplashAd(activity);
            initStartupAd(activity);
            initAfterCastAd(activity);
            initBeforeCastAd(activity);
            initCastRewardedVideoAd(activity);

            initAdsDone = true;
        }
    }

    /**
     * Idempotent through the null check, so showAfterCastAd can call it again to create the ad
     * lazily. It preloads only when the after-cast slot is set to AdMob.
     */
    private static void initAfterCastAd(Context context) {
        if (afterCastAd == null) {
            afterCastAd = new InterstitialAd(context);
            afterCastAd.setAdUnitId(context.getString(R.string.after_cast_ad_unit_id));
            afterCastAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Reloading on close keeps a fresh ad ready for the next show. Resetting the
                    // clock on close makes the interval count from when the user dismissed the ad.
                    requestNewInterstitial(afterCastAd);
                    lastTimeAdShown = System.currentTimeMillis();
                }

                @Override
                public void onAdOpened() {
                    lastTimeAdShown = System.currentTimeMillis();
                    adsShownBeforeAskToBuy++;
                }
            });
            if (AppConfigHelper.getAfterCastAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
                requestNewInterstitial(afterCastAd);
            }
        }
    }

    /**
     * Same pattern as initAfterCastAd. Its close handler also completes the callback stored by
     * showBeforeCastAd.
     */
    private static void initBeforeCastAd(Context context) {
        if (beforeCastAd == null) {
            beforeCastAd = new InterstitialAd(context);
            beforeCastAd.setAdUnitId(context.getString(R.string.before_cast_ad_unit_id));
            beforeCastAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial(beforeCastAd);
                    lastTimeAdShown = System.currentTimeMillis();
                    // Clearing after the call means the stored callback runs at most once per
                    // show.
                    if (beforeCastAdCallback != null) {
                        beforeCastAdCallback.onAdDone();
                        beforeCastAdCallback = null;
                    }
                }

                @Override
                public void onAdOpened() {
                    lastTimeAdShown = System.currentTimeMillis();
                    adsShownBeforeAskToBuy++;
                }
            });
            if (AppConfigHelper.getBeforeCastAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
                requestNewInterstitial(beforeCastAd);
            }
        }
    }

    /**
     * Public and null-guarded, so showRewardedVideo can create it on demand. Any reward is passed
     * to castRewardedAdCallback.
     */
    public static void initCastRewardedVideoAd(final Context context) {
        if (castRewardedVideoAd == null) {
            // The Mobile Ads SDK hands back its shared rewarded video instance for this context.
            castRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            castRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                private boolean isRewarded;

                @Override
                public void onRewarded(RewardItem reward) {
                    // Amount and type come straight from the SDK's RewardItem. The callback is
                    // cleared so a second onRewarded does not pay twice.
                    if (castRewardedAdCallback != null) {
                        castRewardedAdCallback.onReward(reward.getAmount(), reward.getType());
                        castRewardedAdCallback = null;
                    }
                    isRewarded = true;
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // Uses the context captured when this listener was created, not the activity
                    // of the latest show call.
                    requestNewRewardedVideoAd(context, castRewardedVideoAd);
                    lastTimeAdShown = System.currentTimeMillis();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                }

                @Override
                public void onRewardedVideoAdOpened() {
                }

                @Override
                public void onRewardedVideoStarted() {
                    isRewarded = false;
                    lastTimeAdShown = System.currentTimeMillis();
                }

                @Override
                public void onRewardedVideoCompleted() {
                }
            });
            // The default rewarded network in AppConfigHelper is 2, not AD_NETWORK_ADMOB (3), so
            // nothing is preloaded here unless the remote config sets rc_ad to 3.
            if (AppConfigHelper.getRewardedCastAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
                requestNewRewardedVideoAd(context, castRewardedVideoAd);
            }
        }
    }

    private static void initSplashAd(Activity activity) {
        // The application context of the latest activity passed to initAds, so a finished splash
        // activity is not kept alive; the close handler below starts its activity from it.
        appContext = activity.getApplicationContext();

        // Created only once, but appContext above is updated on every call.
        if (splashAd == null) {
            splashAd = new InterstitialAd(activity);
            splashAd.setAdUnitId(activity.getString(R.string.splash_ad_unit_id));
            splashAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial(splashAd);
                    lastTimeAdShown = System.currentTimeMillis();

                    Intent intent = new Intent(appContext, StartupSplashActivity.class);
                    // A new, cleared task, as the application context starts the continuation
                    // screen after the splash activity has finished.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The continue flag tells StartupSplashActivity that it is being resumed after
                    // the splash ad.
                    intent.putExtra(StartupSplashActivity.ACTIVITY_PARAM_CONTINUE, true);
                    appContext.startActivity(intent);
                }

                @Override
                public void onAdOpened() {
                    lastTimeAdShown = System.currentTimeMillis();
                    // Set on open, not on close, so the splash counts as shown even if the user
                    // leaves without closing it.
                    splashAdShown = true;
                    adsShownBeforeAskToBuy++;
                }
            });
            if (AppConfigHelper.getSplashAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
                requestNewInterstitial(splashAd);
            }
        }
    }

    /**
     * Same pattern as the other interstitials. onAdOpened also sets startupAdShown, which makes
     * canShowStartupAd false until initAds runs again.
     */
    private static void initStartupAd(Context context) {
        if (startupAd == null) {
            startupAd = new InterstitialAd(context);
            startupAd.setAdUnitId(context.getString(R.string.startup_ad_unit_id));
            startupAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial(startupAd);
                    lastTimeAdShown = System.currentTimeMillis();
                }

                @Override
                public void onAdOpened() {
                    lastTimeAdShown = System.currentTimeMillis();
                    // Set on open, so canShowStartupAd turns false for the rest of this session.
                    startupAdShown = true;
                    adsShownBeforeAskToBuy++;
                }
            });
            if (AppConfigHelper.getStartupAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
                requestNewInterstitial(startupAd);
            }
        }
    }

    /**
     * Strictly greater. Example with the default 80000 ms: an ad 60 s ago gives 60000 > 80000,
     * which is false, so no cast ad is shown.
     */
    private static boolean isAdIntervalElapsed() {
        return System.currentTimeMillis() - lastTimeAdShown > AppConfigHelper.getAdIntervalTimeMs();
    }

    private static boolean isStartupAdIntervalElapsed() {
        return System.currentTimeMillis() - lastTimeAdShown > AppConfigHelper.getStartupAdIntervalTimeMs();
    }

    /**
     * Used for every interstitial slot. The "npa" extra asks AdMob for non-personalized ads when
     * consent was not given.
     */
    public static void requestNewInterstitial(InterstitialAd ad) {
        Bundle extras = new Bundle();
        if (!allowPersonalizedAds) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        ad.loadAd(adRequest);
    }

    private static void requestNewRewardedVideoAd(Context context, RewardedVideoAd ad) {
        Bundle extras = new Bundle();
        if (!allowPersonalizedAds) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        // The unit id is read from resources on each request rather than stored on the ad object.
        ad.loadAd(context.getString(R.string.rewarded_cast_ad_unit_id), adRequest);
    }

    /**
     * Only the AdMob path does anything. If the ad is not loaded yet, a load is started for a
     * later call and nothing is shown now.
     */
    public static void showAfterCastAd(Activity activity) {
        if (isAdIntervalElapsed()) {
            if (AppConfigHelper.getAfterCastAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
                initAfterCastAd(activity);
                if (afterCastAd.isLoaded()) {
                    afterCastAd.show();
                } else {
                    requestNewInterstitial(afterCastAd);
                }
            }
        }
    }

    /**
     * The callback is stored before any check, replacing a pending one. The caller gets onAdDone
     * either right away when no ad is shown, or from the close listener after the ad is dismissed.
     */
    public static void showBeforeCastAd(Activity activity, AdCallback callback) {
        boolean adShow = false;
        beforeCastAdCallback = callback;
        if (isAdIntervalElapsed()) {
            if (AppConfigHelper.getBeforeCastAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
                initBeforeCastAd(activity);
                if (beforeCastAd.isLoaded()) {
                    beforeCastAd.show();
                    // From here the callback waits for onAdClosed in the beforeCastAd listener.
                    adShow = true;
                } else {
                    requestNewInterstitial(beforeCastAd);
                }
            }
        }
        // no ad shown: let the caller continue right away
        if (!adShow && beforeCastAdCallback != null) {
            beforeCastAdCallback.onAdDone();
            beforeCastAdCallback = null;
        }
    }

    /**
     * No interval check applies to rewarded videos. If nothing is shown, the callback is dropped
     * without any call, so the caller gets neither onReward nor onAdDone.
     */
    public static void showRewardedVideo(Activity activity, AdCallback callback) {
        boolean adShow = false;
        castRewardedAdCallback = callback;
        if (AppConfigHelper.getRewardedCastAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
            initCastRewardedVideoAd(activity);
            if (castRewardedVideoAd.isLoaded()) {
                castRewardedVideoAd.show();
                adShow = true;
            } else {
                requestNewRewardedVideoAd(activity, castRewardedVideoAd);
            }
        }
        if (!adShow) {
            castRewardedAdCallback = null;
        }
    }

    public static void showSplashAd(Activity activity) {
        showSplashAdWithAdmob(activity);
    }

    /**
     * Needs splashAd to exist, so initAds must have run first. The network and canShowSplashAd are
     * not checked here. Either branch finishes the activity: a shown ad continues through its
     * close listener, and a missing ad goes straight to the video cast screen while a load starts.
     */
    private static void showSplashAdWithAdmob(Activity activity) {
        if (splashAd.isLoaded()) {
            splashAd.show();
        } else {
            requestNewInterstitial(splashAd);
            UIHelper.startVideoCastActivity(activity);
        }
        activity.finish();
    }

    /**
     * Goes through canShowStartupAd, so it covers the once-per-session flag, the remote switch and
     * the startup interval.
     */
    public static void showStartupAd(Activity activity) {
        if (canShowStartupAd()) {
            if (AppConfigHelper.getStartupAdNetworkUsed() == AppConfigHelper.AD_NETWORK_ADMOB) {
                initStartupAd(activity);
                if (startupAd.isLoaded()) {
                    startupAd.show();
                } else {
                    requestNewInterstitial(startupAd);
                }
            }
        }
    }

    /**
     * Both methods are empty by default, so a caller overrides only the event it needs.
     */
    public static abstract class AdCallback {
        public void onAdDone() {

        }

        public void onReward(double amount, String type) {

        }
    }
}

/*
 * Tracks whether the pro upgrade is owned and drives its purchase. The constructor reads the last
 * saved licence flag, then starts OpenIab setup asynchronously. When setup succeeds it queries the
 * inventory and saves a fresh flag; if that flag differs from the saved one, it relaunches
 * StartupSplashActivity and ends the process. launchPurchaseFlow acts only after setup has
 * succeeded, and the host activity must forward onActivityResult to handleActivityResult so the
 * purchase result reaches its listener. The inventory path and the purchase path both accept a
 * purchase only if verifyDeveloperPayload passes. After unload the instance does nothing further.
 */
package com.cyledex.videocast.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.cyledex.videocast.VideoCastApplication;
import com.cyledex.videocast.ui.StartupSplashActivity;
import com.cyledex.videocast.ui.presenter.VideoCastActivity;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.OpenIabHelper.Options;
import org.onepf.oms.appstore.googleUtils.IabHelper.OnIabPurchaseFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabHelper.OnIabSetupFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabHelper.QueryInventoryFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class IAPHelper {

    private static final String TAG = "IAPHelper";
    /**
     * Licence value as saved before this run. The inventory query never updates this field; it
     * only compares against it to decide whether to restart.
     */
    private boolean isVideoCastPro = false;
    private int activityRequestCode;
    private OpenIabHelper openIabHelper;
    /**
     * Null while setup is pending, then true or false; launchPurchaseFlow uses
     * Boolean.TRUE.equals, so null counts as not ready.
     */
    private Boolean openIabSetupDone;

    public IAPHelper(final Activity activity) {

        // Activity.getPreferences is keyed by the activity class, so this flag is shared only with
        // other instances of the same activity class.
        isVideoCastPro = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("isVideoCastPro_value", false);

        //@formatter:off
        Options.Builder builder = new Options.Builder()
                .setStoreSearchStrategy(2)
                .setVerifyMode(0)
                .addStoreKeys(IAPConfig.STORE_KEYS_MAP)
                .addAvailableStoreNames(OpenIabHelper.NAME_GOOGLE)
                .addAvailableStoreNames(OpenIabHelper.NAME_AMAZON);
        //@formatter:on

        openIabHelper = new OpenIabHelper(activity, builder.build());
        openIabHelper.startSetup(new OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {

                // save the target package name
                VideoCastApplication.setTargetStore(openIabHelper.getConnectedAppstoreName());

                // The connected store name is saved before the result is checked, so it is set
                // even when setup fails; verifyDeveloperPayload reads it back.
                if (!result.isSuccess()) {
                    // save the flag value
                    openIabSetupDone = false;
                } else {
                    // save the flag value
                    openIabSetupDone = true;

                    // Passing false asks only for owned purchases, without fetching SKU details.
                    openIabHelper.queryInventoryAsync(false, new QueryInventoryFinishedListener() {

                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            boolean isProVersion = false;
                            // On failure it returns after the toast without writing the
                            // preference, so the saved flag and the running app stay as they were.
                            if (result.isFailure()) {
                                Toast.makeText(activity, "Failed to query inventory: " + result, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                Purchase previousPurchase = inventory.getPurchase(IAPConfig.SKU_VIDEOCAST_PRO);
                                // Pro only when a purchase for the SKU exists and its payload
                                // passes the check.
                                isProVersion = previousPurchase != null && verifyDeveloperPayload(previousPurchase);
                            }
                            // record the licence value
                            SharedPreferences.Editor preferencesEditor = activity.getPreferences(Context.MODE_PRIVATE)
                                    .edit();
                            preferencesEditor.putBoolean("isVideoCastPro_value", isProVersion);
                            // commit writes synchronously, so the new flag is stored before the
                            // process is ended below.
                            preferencesEditor.commit();

                            // if current licence value is different from last licence value, restart application
                            // to apply new settings
                            if (isProVersion != isVideoCastPro) {
                                Intent intent = new Intent(activity, StartupSplashActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // This extra marks the relaunch as a licence change;
                                // UIHelper.startVideoCastActivity passes it on to
                                // VideoCastActivity.
                                intent.putExtra(VideoCastActivity.ACTIVITY_PARAM_APP_LICENSE_UPDATE, true);
                                activity.startActivity(intent);
                                activity.finish();
                                System.exit(0);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The expected payload is Cipher.encode, with 21, of the SKU followed by its length times 13.
     * For "sku_videocast_pro" (17 characters) the input is "sku_videocast_pro221". When the
     * connected store is Amazon it returns true before any null check. Otherwise a null purchase,
     * SKU or payload gives false.
     */
    private boolean verifyDeveloperPayload(Purchase p) {

        String payload = null;

        // Amazon AppStore purchases are accepted without checking the developer payload
        if (VideoCastApplication.getTargetStore() != null && VideoCastApplication.getTargetStore().equals(OpenIabHelper.NAME_AMAZON)) {
            return true;
        }

        if (p == null || p.getSku() == null) {
            return false;
        }

        payload = p.getDeveloperPayload();
        if (payload == null) {
            return false;
        }

        // add our internal validation code
        return payload.equals(Cipher.encode(p.getSku() + (p.getSku().length() * 13), 21));
    }

    /**
     * Returns false after unload. Otherwise it returns true only when OpenIab consumed the result,
     * so the caller should handle other results itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        return openIabHelper != null && openIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isProVersion() {

        // Returns the flag read in the constructor, not the result of the inventory query.
        return isVideoCastPro;
    }

    public void launchPurchaseFlow(final Activity activity, int activityRequestCode) {

        this.activityRequestCode = activityRequestCode;
        // Does nothing when setup failed, is still running, or after unload, so the caller gets no
        // callback in those cases.
        if (openIabHelper != null && Boolean.TRUE.equals(openIabSetupDone)) {
            String payload = "";
            String sku = IAPConfig.SKU_VIDEOCAST_PRO;

            // Built with the same formula that verifyDeveloperPayload recomputes, so purchases
            // made here pass that check later.
            payload = Cipher.encode(sku + (sku.length() * 13), 21);

            openIabHelper.launchPurchaseFlow(activity, sku, this.activityRequestCode, new OnIabPurchaseFinishedListener() {

                //@formatter:off
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        return;
                    } else if (!verifyDeveloperPayload(purchase)) {
                        return;
                    } else {
                        // Only the pro SKU triggers the relaunch; failed or unverified purchases
                        // return without any feedback.
                        if (purchase.getSku().equals(IAPConfig.SKU_VIDEOCAST_PRO)) {
                            // Start the StartupSplashActivity and finish current activity, it will update internal license value
                            // and restart application
                            Intent intent = new Intent(activity, StartupSplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra(VideoCastActivity.ACTIVITY_PARAM_APP_LICENSE_UPDATE, true);
                            activity.startActivity(intent);
                            activity.finish();
                            System.exit(0);
                        }
                    }
                }
                //@formatter:on

            }, payload);
        }
    }

    public void unload() {

        if (openIabHelper != null) {
            openIabHelper.dispose();
        }
        // Clearing the field makes later handleActivityResult and launchPurchaseFlow calls no-ops;
        // there is no way to start setup again on this instance.
        openIabHelper = null;
        activityRequestCode = 0;
    }
}

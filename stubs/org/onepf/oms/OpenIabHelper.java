/*
 * Stand-in for OpenIAB's OpenIabHelper (OpenIAB is not served by any registry). A billing
 * stand-in: setup succeeds with the first store the app names, the inventory holds only the
 * purchases a test records with recordTestPurchase (kept in the app's own preferences, as a
 * store keeps them for the install), and a purchase flow ends unpaid. Answers reach their
 * listeners on the main thread.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {

    public static final String NAME_GOOGLE = "com.google.play";
    public static final String NAME_AMAZON = "com.amazon.apps";

    private static final String PURCHASES = "billing_stand_in";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final Options options;
    private String connectedAppstoreName;
    private boolean disposed;

    public OpenIabHelper(Context context, Options options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    /**
     * Only a test calls this: the store then reports the purchase as owned.
     */
    public static void recordTestPurchase(Context context, Purchase purchase) {
        context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).edit()
                .putString(purchase.getSku(), purchase.getDeveloperPayload()).commit();
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        post(() -> {
            // Takes the first named store unchecked; OpenIAB searches and reports a failed setup
            // when none is found.
            connectedAppstoreName = options.availableStoreNames.get(0);
            listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    public String getConnectedAppstoreName() {
        return connectedAppstoreName;
    }

    /**
     * querySkuDetails is ignored here; OpenIAB also loads SKU details when it is true.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final IabHelper.QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (Map.Entry<String, ?> purchase : context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).getAll().entrySet()) {
            inventory.addPurchase(new Purchase(purchase.getKey(), (String) purchase.getValue()));
        }
        post(() -> listener.onQueryInventoryFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        post(() -> listener.onIabPurchaseFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not made: no store here."),
                null));
    }

    /**
     * The stand-in starts no store activity, so no result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable answer) {
        handler.post(() -> {
            if (!disposed) {
                answer.run();
            }
        });
    }

    public static class Options {
        private final List<String> availableStoreNames;

        private Options(Builder builder) {
            availableStoreNames = builder.availableStoreNames;
        }

        public static class Builder {
            private final List<String> availableStoreNames = new ArrayList<>();

            /**
             * Ignored here; OpenIAB uses these to pick stores and verify purchases.
             */
            public Builder setStoreSearchStrategy(int storeSearchStrategy) {
                return this;
            }

            public Builder setVerifyMode(int verifyMode) {
                return this;
            }

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                return this;
            }

            public Builder addAvailableStoreNames(String... storeNames) {
                availableStoreNames.addAll(Arrays.asList(storeNames));
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }
}

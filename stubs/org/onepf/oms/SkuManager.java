/*
 * Stand-in for OpenIAB's SkuManager (OpenIAB is not served by any registry). The billing
 * stand-in reaches no store, so it needs no store names for the app's SKUs.
 */
package org.onepf.oms;

public class SkuManager {

    private static final SkuManager instance = new SkuManager();

    public static SkuManager getInstance() {
        return instance;
    }

    /**
     * Records nothing here, unlike OpenIAB.
     */
    public SkuManager mapSku(String sku, String storeName, String storeSku) {
        return this;
    }
}

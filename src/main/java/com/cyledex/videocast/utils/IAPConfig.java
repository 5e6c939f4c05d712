/*
 * Sets up the in-app billing configuration that OpenIab reads. init fills STORE_KEYS_MAP with the
 * Google store key, which is VIDEOCAST_GOOGLE_PLAY_KEY passed through Cipher.decode with 21. It
 * also maps the internal pro SKU to each store's product id. init must run before an IAPHelper is
 * built, because that constructor passes STORE_KEYS_MAP into its options.
 */
package com.cyledex.videocast.utils;

import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;

public final class IAPConfig {

    public static final String SKU_VIDEOCAST_PRO = "sku_videocast_pro";
    public static final String VIDEOCAST_GOOGLE_PLAY_KEY = "HDDWDeVIWbflcfdB9r0WVLZAVVJXVL8VHDDWXbFXVLZVcpkjgeWM5Dm5w4T3laWvMbtxtlpx386n6BlwnktnzrtLlA8AjyoDPms0sgrmZGFVDRnGkUn+Lx797Nnn5aKr/zw9JDr57PHoV+2EcaVpjD0qS8fKI8ZxMYT9b8g7YXDNC7AlcINXN+AF+n870CpksQKelyS53/2/WrgMpaMqk2Kddd/wjkpPuYGbpY1nwk4h1emfWnSRlQiC6sQ89JnvgrYUaLuTQzNUgU2BIl/6SiSXG5zVoCps4mi2+EI5Cck6INZ8I/z+KboVmYNDhUBsdrFC4PU09/yW72SO3y/a0wbr2NiDctN3UsSVWWSKHKyYo/eSoVodWj/Wo7kO9HnKjrDYVLVW";

    /**
     * Null until init runs; each call to init replaces the map with a new one rather than adding
     * to the old one.
     */
    public static Map<String, String> STORE_KEYS_MAP;

    public static void init() {
        STORE_KEYS_MAP = new HashMap<String, String>();
        STORE_KEYS_MAP.put(OpenIabHelper.NAME_GOOGLE, Cipher.decode(VIDEOCAST_GOOGLE_PLAY_KEY, 21));

        // Google and Amazon both map the same internal SKU to the same store product id.
        SkuManager.getInstance().mapSku(SKU_VIDEOCAST_PRO, OpenIabHelper.NAME_GOOGLE, "com.cyledex.videocast.proversion");
        SkuManager.getInstance().mapSku(SKU_VIDEOCAST_PRO, OpenIabHelper.NAME_AMAZON, "com.cyledex.videocast.proversion");
    }
}

/*
 * Fetches the configuration from the server over HTTP. fetchConfig picks the URL by the
 * installation's collection speed: values 1 to 4 get the full URL with device identifiers and a
 * rounded location, and any other value gets only the base URL. Both URLs start from
 * createBaseUrlBuilder, which appends the "config/back" path and network, model, package, version,
 * SDK and config hash query parameters to the region string taken from the exceptions handler. The
 * request carries headers filled from the same handler, runs on a per-call client with short
 * timeouts while the thread is tagged for traffic stats, and returns the still-open response
 * inside a wrapper. The location comes from either the fused or the Google API location store,
 * chosen by a config flag.
 */
package com.raltatia.datacollection.configurations;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.exceptions.ExceptionsInterface;
import com.raltatia.datacollection.measurements.base.FusedLocationDataStore;
import com.raltatia.datacollection.measurements.base.GoogleApiLocationDataStore;
import com.raltatia.datacollection.measurements.base.LocationDataStore;
import com.raltatia.datacollection.measurements.base.TimeFixedLocation;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.TrafficStatTagger;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConfigRepositoryImpl implements ConfigurationRepository {

    public final NetworkConfig networkConfig;
    public final Context context;
    public final Installation installation;
    public final ExceptionsInterface exceptionsHandler;

    public ConfigRepositoryImpl(
            Context context,
            ExceptionsInterface exceptionsHandler,
            NetworkConfig networkConfig,
            Installation installation
    ) {
        this.exceptionsHandler = exceptionsHandler;
        this.networkConfig = networkConfig;
        this.context = context;
        this.installation = installation;
    }

    @Override
    @NonNull
    @VisibleForTesting
    public ResponseWrapper fetchConfig() throws IOException, NullPointerException {
        // When createBaseUrlBuilder returns null, both URL builders call a method on null and
        // throw the NullPointerException that this method declares.
        HttpUrl configUrl = getConfigUrl(getCollectionSpeed());
        Request request = buildRequest(configUrl);
        Thread thread = Thread.currentThread();
        TrafficStatTagger.SingletonHolder.instance.tagThread(thread);
        // newBuilder keeps the shared client's settings and connection pool, and the 3000 ms read
        // and connect timeouts apply only to this call.
        OkHttpClient client = RaltaTiaNdcSdk.getOkHttpClient().newBuilder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
        Response response = client.newCall(request).execute();
        TrafficStatTagger.SingletonHolder.instance.untagThread(thread);
        // The response body is not read or closed here, so closing it falls to the code that
        // consumes the wrapper.
        return new OkHttpResponseWrapper(response);
    }

    @VisibleForTesting
    public HttpUrl.Builder createBaseUrlBuilder(String configUrl) {
        try {
            // HttpUrl.parse returns null for a string it cannot parse, so a bad region string ends
            // up in the NullPointerException catch and yields null; "config/back" is added as
            // encoded segments, so the slash gives two path segments.
            return HttpUrl.parse(configUrl).newBuilder()
                    .addEncodedPathSegments("config/back")
                    .addQueryParameter(
                            "network_id",
                            networkConfig.getNetworkId(context)
                    )
                    .addQueryParameter(
                            "network_id_sim",
                            networkConfig.getNetworkIdSim(context)
                    )
                    .addQueryParameter(
                            Installation.Invariant.MODEL
                            .getName().toLowerCase(),
                            installation.getInvariantValue(
                                    Installation.Invariant.MODEL
                            )
                    )
                    .addQueryParameter(
                            Installation.Invariant.PACKAGE_NAME
                            .getName().toLowerCase(),
                            installation.getInvariantValue(
                                    Installation.Invariant.PACKAGE_NAME
                            )
                    )
                    .addQueryParameter(
                            SemiVariable.SaveableField.DC_VRS_CODE
                            .getName().toLowerCase(),
                            String.valueOf(
                                    SemiVariable.getFieldValue(SemiVariable.SaveableField.DC_VRS_CODE)
                            )
                    )
                    .addQueryParameter(
                            SemiVariable.SaveableField.CLIENT_VRS_CODE
                            .getName().toLowerCase(),
                            String.valueOf(
                                    SemiVariable.getFieldValue(
                                            SemiVariable.SaveableField.CLIENT_VRS_CODE
                                    )
                            )
                    )
                    .addQueryParameter(SemiVariable
                            .SaveableField.ANDROID_SDK
                            .getName().toLowerCase(),
                            String.valueOf(
                                    SemiVariable.getFieldValue(
                                            SemiVariable.SaveableField.ANDROID_SDK
                                    )
                            )
                    )
                    .addQueryParameter(Installation.Invariant.ANDROID_TARGET_SDK
                            .getName().toLowerCase(),
                            installation.getInvariantValue(
                                    Installation.Invariant.ANDROID_TARGET_SDK
                            )
                    )
                    .addQueryParameter(
                            SemiVariable
                                    .SaveableField.CONFIG_HASH
                                    .getName().toLowerCase(),
                            String.valueOf(
                                    SemiVariable.getFieldValue(
                                            SemiVariable.SaveableField.CONFIG_HASH
                                    )
                            )
                    );
        } catch (NullPointerException np) {
            //Failed to create base config url
            return null;
        }


    }

    @VisibleForTesting
    public HttpUrl getConfigUrl(int collectionSpeed) {
        // For example, speed 3 gets the full URL with device ids and location, while 0 or 5 gets
        // the base URL only.
        switch (collectionSpeed) {
            case 1:
            case 2:
            case 3:
            case 4:
                return buildConfigUrl();
        }
        return buildDefaultUrl();
    }

    @VisibleForTesting
    public Request buildRequest(HttpUrl url) {
        Request.Builder builder = new Request.Builder().url(url);
        // Both header values come from exceptionsHandler; buildRequest does no null check on them.
        builder.addHeader(
                "X-CLIENT-ID",
                this.exceptionsHandler.getSecret()
        );
        builder.addHeader(
                "X-CLIENT-SECRET",
                this.exceptionsHandler.getSalt()
        );
        builder.addHeader("Accept", "application/json; version=1.0");
        // Makes the request an explicit GET with no body.
        builder.get();
        return builder.build();
    }

    @VisibleForTesting
    public void addLocationParams(HttpUrl.Builder urlBuilder) {
        TimeFixedLocation location = getLocation();
        // With no location available, the URL gets no latitude or longitude parameters at all,
        // rather than empty ones.
        if (location != null) {
            // Keeps up to four decimal places and drops trailing zeros: 12.345678 becomes
            // "12.3457", and 51.5 stays "51.5", with a dot whatever the device's locale.
            DecimalFormat latLngFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
            String lat = latLngFormat.format(location.getLatitude());
            String lng = latLngFormat.format(location.getLongitude());
            urlBuilder.addQueryParameter("latitude", lat);
            urlBuilder.addQueryParameter("longitude", lng);
        }
    }

    @VisibleForTesting
    public HttpUrl buildConfigUrl() {
        // The region string serves as the scheme and host for the base URL, and the device id and
        // its time parameter are added only on this full path.
        HttpUrl.Builder builder = createBaseUrlBuilder(exceptionsHandler.getRegion())
                .addQueryParameter(
                        Installation.Invariant.DEVICE_ID_TIME.getName().toLowerCase(),
                        installation.getInvariantValue(Installation.Invariant.DEVICE_ID_TIME)
                )
                .addQueryParameter(
                        Installation.Invariant.DEVICE_ID.getName().toLowerCase(),
                        installation.getInvariantValue(Installation.Invariant.DEVICE_ID)
                );
        // Location is added last and only here, so default-URL requests never carry coordinates.
        addLocationParams(builder);
        return builder.build();
    }

    @VisibleForTesting
    public HttpUrl buildDefaultUrl() {
        return createBaseUrlBuilder(exceptionsHandler.getRegion()).build();
    }

    @VisibleForTesting
    public int getCollectionSpeed() {
        return installation.getCollectionSpeed();
    }

    @VisibleForTesting
    public TimeFixedLocation getLocation() {
        Config config = ConfigManager.getInstance().getConfig();
        LocationDataStore locationDataStore;
        // The flag is read from the singleton ConfigManager's config, so it reflects whatever
        // config was last loaded into it.
        if (config.isFusedLocationProviderEnabled()) {
            Context context = RaltaTiaNdcSdk.context;
            PreferenceManager pm = PreferenceManager.InstanceHolder.instance;
            PermissionsManager pMan = PermissionsManager.SingletonHolder.instance;
            FusedLocationDataStore fusedStore = FusedLocationDataStore.InstanceHolder.instance;
            locationDataStore = fusedStore;
            // Initialise the fused store only once
            if (fusedStore.context == null) {
                fusedStore.initialize(context, pm, config, pMan);
            }
        } else {
            // Used whenever fused location is disabled, which includes the empty default config,
            // since the flag falls back to false.
            locationDataStore = GoogleApiLocationDataStore.getInstance();
        }
        return locationDataStore.getLocation();
    }
}

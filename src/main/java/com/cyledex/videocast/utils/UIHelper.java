/*
 * Static helpers for the user interface: dp/px conversion, store links, reading text assets,
 * device checks, and the about and licence dialogs. A store is named by an OpenIab constant or by
 * "SlideME". Each store has a pair of URL prefixes: a market scheme that startMarketActivity tries
 * first, and a web URL used when no app handles that scheme. Both dialogs load their text through
 * getTextFromAsset, give the OK button focus when shown, and style the message view only after
 * show.
 */
package com.cyledex.videocast.utils;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.cyledex.videocast.R;
import com.cyledex.videocast.ui.presenter.VideoCastActivity;

import org.onepf.oms.OpenIabHelper;

import java.io.IOException;
import java.io.InputStream;

public class UIHelper {

    private static final String TAG = "UIHelper";
    private static final String WEB_GOOGLE_URL = "http://play.google.com/store/apps/details?id=";
    private static final String MARKET_GOOGLE_URL = "market://details?id=";
    private static final String WEB_AMAZON_URL = "http://www.amazon.com/gp/mas/dl/android?p=";
    private static final String MARKET_AMAZON_URL = "amzn://apps/android?p=";
    private static final String WEB_SLIDEME_URL = "http://slideme.org/app/";
    private static final String MARKET_SLIDEME_URL = "sam://details?id=";

    /**
     * Convert DP to PX
     */
    public static int convertDpToPx(int dp) {
        // DENSITY_DEFAULT is 160, so on a 480 dpi screen 10 dp gives round(10 × 3.0) = 30 px. The
        // system display metrics are used, not those of any context.
        return Math.round(dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Convert PX to DP
     */
    public static int convertPxToDp(int px) {
        // Inverse of convertDpToPx: at 480 dpi, 30 px gives round(30 / 3.0) = 10 dp.
        return Math.round(px / ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Get the WEB URL used for Share/Rate/More apps features
     */
    public static String getStoreWebUrl(final String targetStore) {
        // Returns only the prefix; the caller must append the application id.
        String url = "";

        if (targetStore != null && targetStore.equals(OpenIabHelper.NAME_GOOGLE)) {
            url = WEB_GOOGLE_URL;
        } else if (targetStore != null && targetStore.equals(OpenIabHelper.NAME_AMAZON)) {
            url = WEB_AMAZON_URL;
        } else if (targetStore != null && targetStore.equals("SlideME")) {
            url = WEB_SLIDEME_URL;
        } else {
            // A null or unknown store name falls back to the Google web URL.
            url = WEB_GOOGLE_URL;
        }

        return url;
    }

    /**
     * Get text from file located in raw assets folder
     *
     * @param context  current application context
     * @param filePath raw assets folder file path
     * @return text from file
     */
    public static String getTextFromAsset(final Context context, final String filePath) {
        String text = null;
        try {
            InputStream is = context.getAssets().open(filePath);

            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            // The buffer is sized by available(), and the whole asset is read in one call. The
            // text is decoded with the platform default charset, which is UTF-8 on Android. If the
            // asset cannot be opened, the method returns null and the dialogs show no message
            // text.
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            text = new String(buffer);

        } catch (IOException e) {
            Log.w(TAG, "cannot read " + filePath, e);
        }
        return text;
    }

    /**
     * Check if device run Android TV
     */
    public static boolean isAndroidTV(final Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only when the current UI mode is television; other modes, such as car or desk,
        // return false.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Check If Device Supports Google Play Services
     */
    public static boolean isGooglePlayServicesAvailable(final Context context) {
        GoogleApiAvailabilityLight apiAvailability = GoogleApiAvailabilityLight.getInstance();
        // Any status other than SUCCESS, such as an update being required, counts as unavailable.
        return apiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * show about dialog
     *
     * @param context current application context
     */
    public static void showAboutDialog(final Context context) {
        String aboutText = getTextFromAsset(context, "text/About.txt");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The version title string is a format pattern that takes the app name as its argument.
        builder.setTitle(String.format(context.getString(R.string.dialog_app_version_title), context.getString(R.string.app_name)));
        builder.setMessage(aboutText);
        builder.setPositiveButton(R.string.dialog_ok, null);
        final AlertDialog appVersionAboutDialog = builder.create();
        // getButton returns null until the dialog has been shown, so focus is set in the show
        // listener.
        appVersionAboutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = appVersionAboutDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setFocusable(true);
                b.requestFocus();
            }
        });

        appVersionAboutDialog.show();
        // The message view exists only after show, so text size and linking are applied here;
        // Linkify turns plain web URLs in the text into links.
        TextView textView = appVersionAboutDialog.findViewById(android.R.id.message);
        textView.setTextSize(15f);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
    }

    /**
     * show soft licenses dialog
     *
     * @param context current application context
     */
    @SuppressWarnings("deprecation")
    public static void showSoftLicensesDialog(final Context context) {
        String softLicensesText = getTextFromAsset(context, "text/SoftLicenses.txt");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_soft_licenses);
        // The two-argument Html.fromHtml needs API 24; older devices use the deprecated
        // one-argument form, which the SuppressWarnings annotation covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(softLicensesText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            builder.setMessage(Html.fromHtml(softLicensesText));
        }
        builder.setPositiveButton(R.string.dialog_ok, null);
        final AlertDialog softLicensesDialog = builder.create();
        softLicensesDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = softLicensesDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setFocusable(true);
                b.requestFocus();
            }
        });

        softLicensesDialog.show();
        TextView textView = softLicensesDialog.findViewById(android.R.id.message);
        textView.setTextSize(15f);
        // LinkMovementMethod makes the links produced from the HTML respond to clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Start the "Market activity" for the provided application id
     *
     * @param targetStore application store: OpenIabHelper.NAME_GOOGLE, OpenIabHelper.NAME_AMAZON or "SlideME"
     * @param context     current application context
     * @param applicationId  application package name
     */
    public static void startMarketActivity(String targetStore, Context context, String applicationId) {
        if (targetStore != null && targetStore.equals(OpenIabHelper.NAME_GOOGLE)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_GOOGLE_URL + applicationId + "&referrer=utm_source%3Dvideocast_app"));
                // FLAG_ACTIVITY_NEW_TASK is required because the context may be a non-activity
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_GOOGLE_URL + applicationId + "&referrer=utm_source%3Dvideocast_app"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else if (targetStore != null && targetStore.equals(OpenIabHelper.NAME_AMAZON)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_AMAZON_URL + applicationId));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_AMAZON_URL + applicationId));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else if (targetStore != null && targetStore.equals("SlideME")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_SLIDEME_URL + applicationId));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_SLIDEME_URL + applicationId));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Start the VideoCastActivity with license extra parameter
     *
     * @param activity current activity
     */
    public static void startVideoCastActivity(final Activity activity) {
        Intent intent = new Intent(activity, VideoCastActivity.class);
        // Passes on the licence-update flag from the intent that started this activity, or false
        // when that extra is absent.
        intent.putExtra(VideoCastActivity.ACTIVITY_PARAM_APP_LICENSE_UPDATE, activity.getIntent().getBooleanExtra(VideoCastActivity.ACTIVITY_PARAM_APP_LICENSE_UPDATE, false));
        activity.startActivity(intent);
    }
}

/*
 * Builds the settings screen from an XML preference resource and shows the stored server port in
 * that preference's title. It also wires click handlers that open a licenses dialog, a consent
 * screen, a privacy page in an in-app web view, or store listings for other apps.
 * onCreatePreferences finds the preferences, fills in titles and summaries, and registers the
 * fragment as a listener on the default shared preferences, and onDetach unregisters it. Between
 * those two calls every stored change reaches onSharedPreferenceChanged, which refreshes the port
 * title and sets the host activity's result to OK.
 */
package com.cyledex.videocast.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.cyledex.videocast.R;
import com.cyledex.videocast.VideoCastApplication;
import com.cyledex.videocast.ui.ConsentActivity;
import com.cyledex.videocast.ui.WebViewActivity;
import com.cyledex.videocast.ui.presenter.VideoCastActivity;
import com.cyledex.videocast.utils.UIHelper;

public class PreferenceFragment extends PreferenceFragmentCompat implements OnSharedPreferenceChangeListener {

    /**
     * Request code passed when the consent screen is launched for a result.
     */
    private static final int CONSENT_REQUEST_CODE = 2;
    private static final String TAG = "PreferenceFragment";

    private PreferenceCategory generalCategory;
    private Preference serverPortPref;
    public PreferenceCategory aboutCategory;

    /**
     * Resolves a string resource whose name is only known at run time, searched in the context's
     * own package. getIdentifier returns 0 when no resource has that name, and then the name
     * itself is returned, so an unknown name "foo" comes back as "foo".
     */
    public static String getStringResourceByName(Context ctx, String aString) {
        String packageName = ctx.getPackageName();
        int resId = ctx.getResources().getIdentifier(aString, "string", packageName);
        if (resId == 0) {
            return aString;
        } else {
            return ctx.getString(resId);
        }
    }

    /**
     * Only the server port preference is retitled. Keys for other preferences, and keys with no
     * preference on this screen, fall through without change.
     */
    private void updatePreferenceTitle(SharedPreferences sharedPreferences, String key) {
        int serverPort = 4500;
        // findPreference returns null for keys outside this hierarchy, and the change listener can
        // deliver such keys.
        if (findPreference(key) != null) {
            if (key.equals(serverPortPref.getKey())) {
                try {
                    // The fixed key matches the key parameter, because this branch runs only when
                    // key equals the port preference's key. The value is stored as a string, so
                    // "8080" yields the title suffix ": 8080", while text that fails to parse
                    // keeps the fallback 4500.
                    String serverPortString = sharedPreferences.getString("server_port_value", "4500");
                    serverPort = Integer.parseInt(serverPortString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                findPreference(key).setTitle(getString(R.string.title_server_port_value_preference) + ": " + serverPort);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before any findPreference call below, since the lookups return null until the
        // hierarchy is inflated.
        addPreferencesFromResource(R.xml.preferences);

        serverPortPref = findPreference("server_port_value");
        generalCategory = findPreference("general_pref_category");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Sets the title once at creation, because the change listener only fires on later edits.
        updatePreferenceTitle(prefs, serverPortPref.getKey());

        Preference aboutPref = findPreference("about_value");
        if (aboutPref != null) {
            try {
                PackageInfo pInfo = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0);
                if (pInfo != null) {
                    // Appends the installed version name to the summary defined in XML, so a
                    // summary S becomes "S <versionName>".
                    aboutPref.setSummary(aboutPref.getSummary() + " " + pInfo.versionName);

                    // Builds that are not the pro version also get the hashed device id appended
                    // on a new line.
                    if (!VideoCastActivity.isProVersion()) {
                        aboutPref.setSummary(aboutPref.getSummary() + "\nAndroid Id: " + VideoCastApplication.getHashedDeviceId());
                    }
                }
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        Preference softLicensesPref = findPreference("soft_licenses_value");
        if (softLicensesPref != null) {
            softLicensesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UIHelper.showSoftLicensesDialog(getActivity());
                    return true;
                }
            });
        }

        Preference dataSettingsPref = findPreference("data_settings_value");
        if (dataSettingsPref != null) {
            ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
            boolean isRequestLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
            // The consent entry is removed when the request location is known to be outside the
            // EEA. It stays with a click handler when the location is inside the EEA or unknown.
            if (!isRequestLocationInEeaOrUnknown) {
                getPreferenceScreen().removePreference(dataSettingsPref);
            } else {
                dataSettingsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), ConsentActivity.class);
                        // The consent screen is opened with its go-back flag set to true.
                        intent.putExtra(ConsentActivity.ACTIVITY_PARAM_CAN_GO_BACK, true);
                        startActivityForResult(intent, CONSENT_REQUEST_CODE);
                        return true;
                    }
                });
            }
        }

        Preference privacyPolicyPref = findPreference("privacy_policy_value");
        if (privacyPolicyPref != null) {
            privacyPolicyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    // The policy page opens inside WebViewActivity through the intent's data URI.
                    intent.setData(Uri.parse("http://app-vendor.example/privacy-policy.html"));
                    getActivity().startActivity(intent);
                    return true;
                }
            });
        }

        Preference screenStreamLinkPref = findPreference("app_link_screen_stream_value");
        if (screenStreamLinkPref != null) {
            screenStreamLinkPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each of the three link preferences passes a fixed package name and the
                    // application's target store to the same market helper.
                    String SCREENSTREAM_FREE_PACKAGE = "com.cyledex.screenstream.trial";
                    String targetStore = VideoCastApplication.getTargetStore();
                    UIHelper.startMarketActivity(targetStore, getActivity(), SCREENSTREAM_FREE_PACKAGE);
                    return true;
                }
            });
        }

        Preference streamPlayLinkPref = findPreference("app_link_stream_play_value");
        if (streamPlayLinkPref != null) {
            streamPlayLinkPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String STREAMPLAY_PACKAGE = "com.cyledex.streamplay";
                    String targetStore = VideoCastApplication.getTargetStore();
                    UIHelper.startMarketActivity(targetStore, getActivity(), STREAMPLAY_PACKAGE);
                    return true;
                }
            });
        }

        Preference recmeFreeLinkPref = findPreference("app_link_recme_free_value");
        if (recmeFreeLinkPref != null) {
            recmeFreeLinkPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String RECME_FREE_PACKAGE = "com.cyledex.recme.free";
                    String targetStore = VideoCastApplication.getTargetStore();
                    UIHelper.startMarketActivity(targetStore, getActivity(), RECME_FREE_PACKAGE);
                    return true;
                }
            });
        }

        // Paired with the unregister in onDetach, so changes made at any point between creation
        // and detach update the port title.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters from the default shared preferences, the same instance that was registered
        // in onCreatePreferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePreferenceTitle(sharedPreferences, key);
        // Any changed key, not only the port, marks the host activity's result as OK.
        getActivity().setResult(Activity.RESULT_OK);
    }
}

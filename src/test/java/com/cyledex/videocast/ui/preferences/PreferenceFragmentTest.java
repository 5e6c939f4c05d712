package com.cyledex.videocast.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.cyledex.videocast.AppHost;
import com.cyledex.videocast.R;
import com.cyledex.videocast.VideoCastApplication;
import com.cyledex.videocast.ui.ConsentActivity;
import com.cyledex.videocast.ui.SettingsActivity;
import com.cyledex.videocast.ui.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Opens the settings screen from the main screen's menu, in the free or pro version, and checks
 * its entries. They are the server port and its effect on the next cast, the data settings entry
 * that depends on the consent location, the privacy policy page, the store links, the licences
 * dialog and the about summary. After a preference click, a test either reads the intent
 * Robolectric recorded as started or lets the host start it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest {

    private final AppHost host = new AppHost();
    /**
     * The main screen from the last openSettings call, kept so a test can recreate it or use its
     * video list after leaving settings.
     */
    private Activity main;

    @After
    public void tearDown() {
        // Clearing consent.location keeps one test's location from reaching the next.
        System.clearProperty("consent.location");
        host.close();
    }

    /** Launches the app and opens the settings from the main screen's menu. */
    private PreferenceFragment openSettings(boolean pro) throws Exception {
        main = pro ? host.launchPro() : host.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // start(null) brings up the screen the menu click asked for, which must be the settings.
        Activity settings = host.start(null);
        assertEquals(SettingsActivity.class, settings.getClass());
        return (PreferenceFragment) ((AppCompatActivity) settings).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private static Intent click(PreferenceFragment fragment, String key) {
        fragment.findPreference(key).performClick();
        // Returns the intent of the activity the click started, or null if it started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aPortSetInSettingsShowsInItsTitleAndTheNextCastStreamsOnIt() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        Files.write(new File(movies, "clip.mp4").toPath(), new byte[1000]);
        PreferenceFragment fragment = openSettings(false);
        EditTextPreference port = fragment.findPreference("server_port_value");
        // With no port stored, the title shows 4500.
        assertEquals("Server port: 4500", port.getTitle().toString());

        port.setText("4700");
        assertEquals("Server port: 4700", port.getTitle().toString());
        // Changing the port also sets the settings screen's result to RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(fragment.getActivity()).getResultCode());

        // Finishing settings leads back to the main screen, where row 1 is clip.mp4; casting it
        // must give a loopback URL on the new port 4700.
        fragment.getActivity().finish();
        ExpandableListView list = main.findViewById(R.id.video_list);
        AppHost.waitFor(() -> list.getCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(host.getService().getMediaInfo().getUrl().startsWith("http://127.0.0.1:4700/media?"));
    }

    @Test
    public void dataSettingsOpenConsentInTheEeaOrUnknownAndAreGoneOutside() throws Exception {
        Intent consent = click(openSettings(false), "data_settings_value");
        assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());
        // Opened from settings, the consent screen may be left with back, unlike when it asks at
        // startup.
        assertTrue(consent.getBooleanExtra(ConsentActivity.ACTIVITY_PARAM_CAN_GO_BACK, false));

        // With the location outside the EEA, recreating the main screen and reopening settings
        // leaves no data settings entry at all.
        System.setProperty("consent.location", "NOT_EEA");
        main.recreate();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        PreferenceFragment fragment = (PreferenceFragment) ((AppCompatActivity) host.start(null))
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNull(fragment.findPreference("data_settings_value"));
    }

    @Test
    public void thePrivacyPolicyOpensInTheWebPageScreen() throws Exception {
        Intent page = click(openSettings(false), "privacy_policy_value");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        Activity web = host.start(page);
        assertEquals(WebViewActivity.class, web.getClass());
        // The WebView is the first child of the content view.
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://app-vendor.example/privacy-policy.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void eachAppLinkOpensItsStorePage() throws Exception {
        PreferenceFragment fragment = openSettings(false);
        assertEquals("market://details?id=com.cyledex.screenstream.trial&referrer=utm_source%3Dvideocast_app",
                click(fragment, "app_link_screen_stream_value").getDataString());
        assertEquals("market://details?id=com.cyledex.streamplay&referrer=utm_source%3Dvideocast_app",
                click(fragment, "app_link_stream_play_value").getDataString());
        // Each link is an ACTION_VIEW intent with a store URI that carries the app's referrer.
        Intent recme = click(fragment, "app_link_recme_free_value");
        assertEquals(Intent.ACTION_VIEW, recme.getAction());
        assertEquals("market://details?id=com.cyledex.recme.free&referrer=utm_source%3Dvideocast_app", recme.getDataString());
    }

    @Test
    public void theSoftwareLicencesDialogShowsTheAssetText() throws Exception {
        openSettings(false).findPreference("soft_licenses_value").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Software licences", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message begins with the licence asset's text and names the libraries it lists.
        assertTrue(text, text.startsWith("VideoCast is built with these libraries:"));
        assertTrue(text, text.contains("AndroidAsync"));
    }

    @Test
    public void theAndroidIdShowsOnlyForFreeUsers() throws Exception {
        Preference about = openSettings(false).findPreference("about_value");
        // Free users see the hashed device id on a second line of the summary.
        assertEquals("VideoCast version 1.0\nAndroid Id: " + VideoCastApplication.getHashedDeviceId(), about.getSummary().toString());
        // The host is closed so the same test can launch again as pro, where the summary holds
        // only the version.
        host.close();

        about = openSettings(true).findPreference("about_value");
        assertNotNull(about);
        assertEquals("VideoCast version 1.0", about.getSummary().toString());
    }
}

/*
 * Covers the consent screen as reached from the data settings entry and when started directly. The
 * first test goes from the main screen to settings to consent through the host, saves a choice,
 * then checks the stored preferences, the consent library's status and whether analytics
 * collection is on. The second checks that back leaves only when the intent allows it.
 */
package com.cyledex.videocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.cyledex.videocast.AppHost;
import com.cyledex.videocast.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    @Test
    public void theChoiceFromDataSettingsIsStoredAndApplied() throws Exception {
        AppHost host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        Activity main = host.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Each start(null) brings up the screen the last click asked for: here the settings, and
        // below the consent screen, as the class check confirms.
        SettingsActivity settings = (SettingsActivity) host.start(null);
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("data_settings_value").performClick();
        Activity consent = host.start(null);
        assertEquals(ConsentActivity.class, consent.getClass());

        ((CheckBox) consent.findViewById(R.id.consent_google_analytics_check)).setChecked(false);
        ((CheckBox) consent.findViewById(R.id.consent_partners_analytics_check)).setChecked(true);
        // Saving with Google analytics unchecked and partners checked finishes the screen with
        // RESULT_OK.
        consent.findViewById(R.id.consent_save_button).performClick();
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(preferences.getBoolean("consent_google_analytics_value", true));
        assertTrue(preferences.getBoolean("consent_partners_analytics_value", false));
        // With Google analytics declined, the consent library records non-personalized consent.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        // applied: Google analytics collection is off
        assertEquals(false, AppHost.waitForAnalyticsCollection(false));
        host.close();
    }

    @Test
    public void backLeavesWithoutAChoiceOnlyWhenAllowed() {
        Context app = RuntimeEnvironment.getApplication();
        // Without ACTIVITY_PARAM_CAN_GO_BACK, back is ignored, so a choice must be made.
        Activity asked = Robolectric.buildActivity(ConsentActivity.class, new Intent(app, ConsentActivity.class)).setup().get();
        asked.onBackPressed();
        assertFalse(asked.isFinishing());

        Activity fromSettings = Robolectric.buildActivity(ConsentActivity.class, new Intent(app, ConsentActivity.class)
                .putExtra(ConsentActivity.ACTIVITY_PARAM_CAN_GO_BACK, true)).setup().get();
        fromSettings.onBackPressed();
        assertTrue(fromSettings.isFinishing());
    }
}

package com.cyledex.videocast.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.cyledex.videocast.R;
import com.cyledex.videocast.utils.PartnersSDKHelper;

/**
 * The user's choice for Google analytics and partners analytics. Without
 * ACTIVITY_PARAM_CAN_GO_BACK the screen is left only by saving a choice.
 */
public class ConsentActivity extends AppCompatActivity {

    public static final String ACTIVITY_PARAM_CAN_GO_BACK = "com.cyledex.videocast.ACTIVITY_PARAM_CAN_GO_BACK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // Until the user chooses, the consent status stands for both, as VideoCastApplication reads it.
        boolean personalized = consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED;
        final CheckBox googleAnalytics = findViewById(R.id.consent_google_analytics_check);
        final CheckBox partnersAnalytics = findViewById(R.id.consent_partners_analytics_check);
        googleAnalytics.setChecked(preferences.getBoolean("consent_google_analytics_value", personalized));
        partnersAnalytics.setChecked(preferences.getBoolean("consent_partners_analytics_value", personalized));

        findViewById(R.id.consent_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean grantFA = googleAnalytics.isChecked();
                boolean grantPPN = partnersAnalytics.isChecked();
                preferences.edit()
                        .putBoolean("consent_google_analytics_value", grantFA)
                        .putBoolean("consent_partners_analytics_value", grantPPN)
                        .commit();
                consentInformation.setConsentStatus(grantFA && grantPPN ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);

                PartnersSDKHelper.consentPartnersSDK(getApplication(), grantPPN);
                if (grantPPN) {
                    PartnersSDKHelper.initPartnersSDK(getApplication(), grantFA, grantPPN);
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(ACTIVITY_PARAM_CAN_GO_BACK, false)) {
            super.onBackPressed();
        }
    }
}

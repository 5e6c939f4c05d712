package com.cyledex.videocast.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.cyledex.videocast.utils.AdHelper;
import com.cyledex.videocast.utils.AppConfigHelper;
import com.cyledex.videocast.utils.UIHelper;

/**
 * The launcher: loads the remote config, sets up the ads, then shows the splash ad or goes on to
 * the main screen. Started again with ACTIVITY_PARAM_CONTINUE once a splash ad closes, it goes
 * straight on.
 */
public class StartupSplashActivity extends AppCompatActivity {

    public static final String ACTIVITY_PARAM_CONTINUE = "com.cyledex.videocast.ACTIVITY_PARAM_CONTINUE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(ACTIVITY_PARAM_CONTINUE, false)) {
            UIHelper.startVideoCastActivity(this);
            finish();
            return;
        }

        // loadAppConfiguration fetches on the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppConfigHelper.loadAppConfiguration(getApplicationContext(), new AppConfigHelper.Callback() {
                    @Override
                    public void onConfigLoaded() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onAppConfigLoaded();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    private void onAppConfigLoaded() {
        if (isFinishing()) {
            return;
        }
        boolean personalizedAds = ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.PERSONALIZED;
        AdHelper.initAds(this, personalizedAds);
        if (AdHelper.canShowSplashAd()) {
            // shows the ad, or goes on to the main screen when none is loaded; finishes this screen
            AdHelper.showSplashAd(this);
        } else {
            UIHelper.startVideoCastActivity(this);
            finish();
        }
    }
}

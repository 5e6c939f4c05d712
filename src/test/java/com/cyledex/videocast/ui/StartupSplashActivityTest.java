/*
 * Launches the app and checks that the splash screen leads to the main screen. Then it starts the
 * splash again with the continue extra and the licence update extra, and checks that the main
 * screen is reached again, still carries the licence extra and shows the licence toast.
 */
package com.cyledex.videocast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cyledex.videocast.AppHost;
import com.cyledex.videocast.ui.presenter.VideoCastActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupSplashActivityTest {

    @Test
    public void theLauncherReachesTheMainScreenAndGoesOnAgainWithContinue() throws Exception {
        AppHost host = new AppHost();
        assertEquals(VideoCastActivity.class, host.launch().getClass());

        // as after a splash ad closes, with the licence update extra the purchase restart sets
        Intent again = new Intent(RuntimeEnvironment.getApplication(), StartupSplashActivity.class)
                .putExtra(StartupSplashActivity.ACTIVITY_PARAM_CONTINUE, true)
                .putExtra(VideoCastActivity.ACTIVITY_PARAM_APP_LICENSE_UPDATE, true);
        Activity screen = host.start(again);
        assertEquals(VideoCastActivity.class, screen.getClass());
        // The licence update extra is passed on from the splash intent to the main screen's own
        // intent.
        assertTrue(screen.getIntent().getBooleanExtra(VideoCastActivity.ACTIVITY_PARAM_APP_LICENSE_UPDATE, false));
        assertEquals("Licence updated", ShadowToast.getTextOfLatestToast());
        host.close();
    }
}

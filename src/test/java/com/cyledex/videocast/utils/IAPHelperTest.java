/*
 * Checks the buy-pro flow through the app's menu: a purchase that is started but never completed
 * leaves the app unpaid, while a launch with a recorded purchase makes it pro and hides the offer.
 */
package com.cyledex.videocast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.appcompat.view.menu.MenuBuilder;

import com.cyledex.videocast.AppHost;
import com.cyledex.videocast.R;
import com.cyledex.videocast.ui.presenter.VideoCastActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IAPHelperTest {

    /**
     * onPrepareOptionsMenu runs after creation because the item's visibility can change there,
     * after the menu is inflated.
     */
    private static boolean offersPro(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_buy_pro).isVisible();
    }

    @Test
    public void buyingProEndsUnpaidAndARecordedPurchaseMakesTheAppPro() throws Exception {
        AppHost host = new AppHost();
        Activity screen = host.launch();
        assertTrue(offersPro(screen));
        // True means the activity handled the click on the buy-pro item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_buy_pro));
        AppHost.run(1000);
        // The purchase never completes, so the pro flag stays false.
        assertFalse(VideoCastActivity.isProVersion());
        // Buying started no other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After the unfinished purchase the host still returns the same screen.
        assertEquals(screen, host.start(null));

        screen = host.launchPro();
        assertEquals(VideoCastActivity.class, screen.getClass());
        // The pro flag is static on VideoCastActivity, so it is read from the class rather than
        // from the screen.
        assertTrue(VideoCastActivity.isProVersion());
        assertFalse(offersPro(screen));
        host.close();
    }
}

/*
 * Checks two things the application does at startup under the test application: it exposes a
 * hashed device id, and it applies a stored analytics consent choice once the main looper runs its
 * queued work.
 */
package com.cyledex.videocast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class VideoCastApplicationTest {

    @Test
    public void startsWithTheHashedDeviceIdAndAppliesTheStoredConsent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The expected id is the MD5 digest of the ANDROID_ID the test application writes into
        // secure settings, as 32 uppercase hex digits: signum 1 keeps the BigInteger non-negative,
        // and %032X pads back any leading zeros the number drops.
        byte[] digest = MessageDigest.getInstance("MD5").digest(TestVideoCastApplication.ANDROID_ID.getBytes("UTF-8"));
        assertEquals(String.format("%032X", new BigInteger(1, digest)), VideoCastApplication.getHashedDeviceId());

        // The consent answer is still queued: the stored choice (partners yes, Google no) is
        // what initPartnersSDK applies, turning measurement off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("consent_google_analytics_value", false)
                .putBoolean("consent_partners_analytics_value", true).commit();
        // Running the main looper's queued tasks is what lets the consent step read the two
        // preferences just committed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, AppHost.waitForAnalyticsCollection(false));
    }
}

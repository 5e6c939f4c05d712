/*
 * Checks that getAssetAppFolder copies an asset folder below the destination under the folder's
 * own asset path, byte for byte, using one file as the sample.
 */
package com.cyledex.videocast.utils;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssetsHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesAnAssetFolderUnderItsOwnPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The destination is www, yet the copy is expected at www/text/html, so the asset path is
        // appended to the destination rather than replacing it.
        AssetsHelper.getAssetAppFolder(context, "text/html", folder.getRoot().getPath() + "/www");

        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open("text/html/app_logo.png")) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at end of stream; 0 cannot occur with a non-empty
            // buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                asset.write(buffer, 0, n);
            }
        }
        // The expected bytes come from the asset itself, so this test does not depend on what the
        // image contains.
        assertArrayEquals(asset.toByteArray(),
                Files.readAllBytes(new File(folder.getRoot(), "www/text/html/app_logo.png").toPath()));
    }
}

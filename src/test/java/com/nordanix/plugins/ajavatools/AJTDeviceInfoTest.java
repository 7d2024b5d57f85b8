/*
 * Checks two device probes: the debug flag, which follows whether a .gludebug file exists in
 * external storage, and the rooted flag, which follows the build's tags.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AJTDeviceInfoTest {

    @Test
    public void debugFlagFollowsTheGludebugFile() throws Exception {
        File gludebug = new File(Environment.getExternalStorageDirectory(), ".gludebug");
        // Made first so that createNewFile can succeed.
        gludebug.getParentFile().mkdirs();
        assertFalse(AJTDeviceInfo.isGluDebug());
        assertTrue(gludebug.createNewFile());
        try {
            assertTrue(AJTDeviceInfo.isGluDebug());
        } finally {
            // Removed even if the assertion fails.
            gludebug.delete();
        }
    }

    @Test
    public void rootedWhenBuiltWithTestKeys() {
        ShadowBuild.setTags("release-keys");
        assertFalse(AJTDeviceInfo.isDeviceRooted());
        // Only the tags change between the two checks.
        ShadowBuild.setTags("test-keys");
        assertTrue(AJTDeviceInfo.isDeviceRooted());
    }
}

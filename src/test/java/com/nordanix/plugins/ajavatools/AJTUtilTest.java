/*
 * Checks the settings lookup and the run counter: settings come from the packaged resource until
 * an encrypted properties-1.dat copy exists, and each AJavaTools.init adds one to the count.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.nordanix.plugins.Cocos2dPlatformEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AJTUtilTest {

    @Test
    public void settingsComeFromTheResourceUnlessADownloadedCopyOverrides() throws Exception {
        Activity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        AJavaTools.init(new Cocos2dPlatformEnvironment(), null, false);
        assertEquals("google", AJTUtil.getProperties().get("BUILD_TYPE"));
        assertNull(AJTUtil.getProperties().get("NO_SUCH_KEY"));

        File downloaded = activity.getFileStreamPath("properties-1.dat");
        // Written in the same encrypted form as a downloaded copy, holding a single key.
        Files.write(downloaded.toPath(), SettingsFile.encrypt("BUILD_TYPE=amazon\n".getBytes("ISO-8859-1")));
        try {
            assertEquals("amazon", AJTUtil.getProperties().get("BUILD_TYPE"));
        } finally {
            downloaded.delete();
        }
        // Read after the file is gone, so this shows the copy is looked up again rather than kept.
        assertEquals("google", AJTUtil.getProperties().get("BUILD_TYPE"));
    }

    @Test
    public void runCountGrowsByOnePerStart() {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        AJavaTools.init(new Cocos2dPlatformEnvironment(), null, false);
        // Only the difference is checked, since earlier starts may already have been counted.
        int runs = AJTUtil.getRunCount();
        AJavaTools.init(new Cocos2dPlatformEnvironment(), null, false);
        assertEquals(runs + 1, AJTUtil.getRunCount());
    }
}

/*
 * Checks two static helpers: SHA-1 hashing of text to lowercase hex, where null gives an empty
 * string, and string resource lookup by name once a game activity exists.
 */
package com.lormetro.pfgamelibsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PFUtilsTest {

    @Test
    public void sha1IsLowercaseHexOfUtf8Text() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", PFUtils.getStringSHA1("abc"));
        assertEquals("", PFUtils.getStringSHA1(null));
    }

    @Test
    public void stringResourceIsLookedUpByName() {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        assertEquals("Diner", PFUtils.getStringResource("app_name"));
        // A name that is not in the resources yields null instead of an exception.
        assertNull(PFUtils.getStringResource("no_such_string"));
    }
}

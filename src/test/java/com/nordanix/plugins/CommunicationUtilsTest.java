/*
 * Calls the static SMS and email helpers and checks the intents they start: an SMS compose intent
 * with the text as its body, and a chooser wrapping an email send intent with a subject and text.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommunicationUtilsTest {

    @Test
    public void smsComposerAndEmailChooserCarryTheText() {
        // The helpers are static, so a game activity is set up first for them to start from.
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();

        CommunicationUtils.sendSMS("Play with me: bit.ly/sampleappx");
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The link in the text is replaced: the body carries a different short link from the one
        // passed in.
        assertEquals("Play with me: goo.gl/SampleLink", sms.getStringExtra("sms_body"));

        CommunicationUtils.sendEmail("Diner", "Play with me: bit.ly/sampleappe");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent travels as the chooser's EXTRA_INTENT, and the rfc822 type limits the
        // choice to email apps.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("Diner", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me: goo.gl/SampleLink", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}

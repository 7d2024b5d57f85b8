/*
 * Encrypts settings text with AES in CBC mode using a fixed key and IV, so the same text always
 * gives the same bytes.
 */
package com.nordanix.plugins.ajavatools;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Settings text in the form AJTUtil reads, as the launcher downloads it. */
public final class SettingsFile {

    public static byte[] encrypt(byte[] text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[] {
                -5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126 }));
        // PKCS5 padding always adds at least one byte, so 20 bytes of text become 32 bytes and 16
        // bytes also become 32.
        return cipher.doFinal(text);
    }
}

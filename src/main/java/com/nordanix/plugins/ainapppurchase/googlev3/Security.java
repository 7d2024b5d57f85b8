/*
 * Rebuilds the RSA public key from its base64 X.509 text and verifies the base64 signature over
 * the UTF-8 bytes of the signed data. Any decoding or key problem is logged and counts as not
 * verified.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Checks the store's signature of a purchase against the app's public key.
 */
class Security {

    private static final XLogger sLog = XLoggerFactory.getXLogger(Security.class);

    /**
     * @param base64PublicKey the app's RSA public key, base64 of its X.509 encoding
     * @return whether signature is the SHA1withRSA signature of signedData under that key; false
     *         when the key or the signature cannot be read
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The bytes must be exactly those that were signed, so the text is encoded as UTF-8
            // rather than in the platform default.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            sLog.warn("Purchase signature not verified", e);
            return false;
        }
    }
}

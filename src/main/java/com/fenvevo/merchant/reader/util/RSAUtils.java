/*
 * Parses an RSA public key from PEM-style text and encrypts a string with it, returning Base64.
 * getKey(String) strips the marker lines, decodes the body and reads it as an X.509 key.
 * encryptAndBase64 then encrypts with PKCS#1 padding and encodes the result on one line. Empty
 * input or a logged security exception makes these methods return null, so callers must check for
 * null.
 */
package com.fenvevo.merchant.reader.util;

import android.text.TextUtils;
import android.util.Base64;

import app.logging.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Various utils for RSA keys and encryption.
 */
public class RSAUtils {

    private static byte[] encrypt(PublicKey pubKey, String p) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/Pkcs1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // getBytes uses the platform default charset. RSA encrypts a single block, so input
            // longer than the key size minus the padding fails in doFinal, is logged and yields
            // null.
            return cipher.doFinal(p.getBytes());
        } catch (GeneralSecurityException e) {
            Log.logErrorFormat("While getting Cipher", e);
        }
        return null;
    }

    public static String encryptAndBase64(PublicKey pubKey, String p) {
        if (pubKey == null || TextUtils.isEmpty(p)) return null;

        byte[] cipher = encrypt(pubKey, p);
        if (cipher == null) return null;

        // NO_WRAP keeps the output on a single line with no newlines.
        return Base64.encodeToString(cipher, Base64.NO_WRAP);
    }

    private static PublicKey getKey(byte[] keyBytes) {
        if (keyBytes == null) return null;
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        } catch (GeneralSecurityException e) {
            Log.logErrorFormat("While getting Key", e);
        }
        return null;
    }

    private static byte[] keyBytes(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Assuming that the key is in PEM format, like:
        // -----BEGIN <X>-----
        // <base64 body>
        // -----END <X>-----
        // For that, we simply strip the "-----...-----" header and footer markers
        key = key.replaceAll("-----[^-]+-----", "");
        // Invalid Base64 makes decode throw IllegalArgumentException, which is not caught here.
        return Base64.decode(key, Base64.DEFAULT);
    }

    public static PublicKey getKey(String key) {
        return getKey(keyBytes(key));
    }

}

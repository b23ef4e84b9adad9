/*
 * Turns a PEM-encoded RSA public key string into a PublicKey and encrypts text with it, returning
 * Base64. getKey(String) strips the PEM markers in keyBytes, decodes the Base64 body, then
 * getKey(byte[]) parses it as an X.509 key spec; encryptAndBase64 runs encrypt and encodes the
 * ciphertext. Security failures are logged and surface as null rather than exceptions.
 */
package com.fenvevo.merchant.util;

import android.text.TextUtils;
import android.util.Base64;

import com.fenvevo.android.logging.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypt strings using RSA encryption
 */
public class RSAUtils {
    /**
     * Encrypt text with public key
     */
    private static byte[] encrypt(PublicKey publicKey, String text) {
        Cipher cipher;
        try {
            // PKCS#1 v1.5 padding caps the plaintext at the key size in bytes minus 11, e.g. 245
            // bytes for a 2048-bit key; longer text makes doFinal throw, which is caught and
            // returned as null.
            cipher = Cipher.getInstance("RSA/ECB/Pkcs1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            return cipher.doFinal(text.getBytes());
        } catch (GeneralSecurityException e) {
            Log.e("While getting Cipher", e);
        }
        return null;
    }

    /**
     * Encrypt text with public key and return the string representation in base64
     */
    public static String encryptAndBase64(PublicKey publicKey, String text) {
        // A null key or null or empty text returns null without attempting encryption.
        if (publicKey == null || TextUtils.isEmpty(text)) {
            return null;
        }
        byte[] cipherBytes = encrypt(publicKey, text);
        if (cipherBytes == null) {
            return null;
        }
        // NO_WRAP keeps the output on a single line with no newline characters.
        return Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
    }

    /**
     * Get RSA public key
     */
    private static PublicKey getKey(byte[] key) {
        if (key == null) {
            return null;
        }
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (GeneralSecurityException e) {
            Log.e("While getting Key", e);
        }
        return null;
    }

    /**
     * Remove PEM start / end header
     */
    private static byte[] keyBytes(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Removes each -----...----- marker such as the BEGIN and END lines; Base64.DEFAULT
        // decoding skips the remaining line breaks, while malformed Base64 makes decode throw
        // IllegalArgumentException, which is not caught here.
        String publicKeyPEM = key.replaceAll("-----[^-]+-----", "");
        return Base64.decode(publicKeyPEM, Base64.DEFAULT);
    }

    /**
     * Get RSA public key from PEM string
     */
    public static PublicKey getKey(String key) {
        byte[] bytes = keyBytes(key);
        return getKey(bytes);
    }
}

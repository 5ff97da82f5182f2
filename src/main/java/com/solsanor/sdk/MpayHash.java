/*
 * Computes the mPay request hash with the JDK's SHA-256 digest.
 */
package com.solsanor.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The mPay request hash.
 */
public class MpayHash {

    /**
     * Lowercase hex SHA-256 of salt + plainText + hashCode.
     */
    public String hash(String plainText, String hashCode, String salt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + plainText + hashCode).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                // %02x of a Byte prints its unsigned value, e.g. -1 as ff, so the 32 digest bytes
                // give 64 characters.
                hex.append(String.format("%02x", value));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Computes HMAC-SHA512 over bytes or UTF-8 text with one Mac, which the constructor keys from the
 * UTF-8 bytes of the key string. hashStr returns the 64-byte tag as 88 Base64 characters with no
 * line breaks.
 */
package com.qualevia.tapngosdk.security.hash.spi;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSHAGenerator implements IHashGenerator {

    private static final String HMAC_SHA512_ALGORITHM = "HmacSHA512";
    private Mac mac;

    public enum HmacSHAAlgorithm {HmacSHA512}

    /**
     * A null key throws NullPointerException here, since only the three listed exceptions are
     * caught; if one of those occurs, mac stays null.
     */
    public HmacSHAGenerator(HmacSHAAlgorithm algorithm, String key) {
        try {
            String algorithmStr = getAlgorithmStr(algorithm);
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), algorithmStr);
            mac = Mac.getInstance(algorithmStr);
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
        }
    }

    private String encodeHashedByte(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private String getAlgorithmStr(HmacSHAAlgorithm algorithm) {
        switch (algorithm) {
            case HmacSHA512:
                return HMAC_SHA512_ALGORITHM;
            default:
                return "";
        }
    }

    @Override
    public byte[] hash(byte[] input) {
        // doFinal resets the Mac after each call, so the same keyed instance hashes later inputs
        // independently.
        return (mac.doFinal(input));
    }

    @Override
    public String hashStr(String input) {
        try {
            byte[] confirmationByte = input.getBytes("UTF-8");
            byte[] hashedByte = mac.doFinal(confirmationByte);
            return encodeHashedByte(hashedByte);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

}

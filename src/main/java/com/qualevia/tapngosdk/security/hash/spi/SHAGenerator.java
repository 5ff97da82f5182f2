/*
 * Computes SHA-256 with one MessageDigest chosen at construction; hashStr hashes the UTF-8 bytes
 * and returns the 32-byte digest as 44 Base64 characters with no line breaks.
 */
package com.qualevia.tapngosdk.security.hash.spi;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHAGenerator implements IHashGenerator {
    private static final String SHA256_ALGORITHM = "SHA-256";
    private MessageDigest messageDigest;

    public enum SHAAlgorithm {SHA256}

    public SHAGenerator(SHAAlgorithm algorithm) {
        try {
            messageDigest = MessageDigest.getInstance(getAlgorithmStr(algorithm));
        } catch (NoSuchAlgorithmException e) {

        }
    }

    private String getAlgorithmStr(SHAAlgorithm algorithm) {
        switch (algorithm) {
            case SHA256:
                return SHA256_ALGORITHM;
            default:
                return "";
        }
    }

    @Override
    public byte[] hash(byte[] input) {
        // digest resets the MessageDigest, so successive calls never mix their inputs.
        return (messageDigest.digest(input));
    }

    @Override
    public String hashStr(String input) {
        try {
            byte[] inputByte = input.getBytes("UTF-8");
            byte[] hashedByte = messageDigest.digest(inputByte);
            return Base64.encodeToString(hashedByte, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

}

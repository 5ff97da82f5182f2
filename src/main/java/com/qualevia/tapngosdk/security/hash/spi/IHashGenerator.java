/*
 * Contract for hashing input given as bytes or as a string.
 */
package com.qualevia.tapngosdk.security.hash.spi;

public interface IHashGenerator {
    byte[] hash(byte[] input);

    String hashStr(String input);
}

/*
 * Contract for encrypting and decrypting data, given as strings or as bytes.
 */
package com.qualevia.tapngosdk.security.cipher.spi;

public interface ICipher {
    String encryptStr(String text);

    byte[] decrypt(byte[] target);

    String decryptStr(String target);

    byte[] encrypt(byte[] target);
}

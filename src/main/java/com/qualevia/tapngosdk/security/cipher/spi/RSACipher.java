/*
 * Encrypts and decrypts with RSA using OAEP padding with SHA-1 and MGF1. The constructor parses
 * the Base64 key strings into JCE keys once, and each call then builds a fresh Cipher through
 * doCipher, using the transformation that getAlgorithmStr picks. encryptStr wraps encrypt with
 * UTF-8 encoding on the way in and Base64 text on the way out. Encryption uses only the public key
 * and decryption only the private key, so a caller that needs one direction may pass null for the
 * other.
 */
package com.qualevia.tapngosdk.security.cipher.spi;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSACipher implements ICipher {

    public static final String SECURITY_PROVIDER = "SunJCE";
    private static final String ALGORITHM_RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    public enum RSAAlgorithm {
        RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING
    }
    private RSAAlgorithm algorithm;
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /**
     * Both keys are parsed here, but a string that cannot be parsed, or a null one, does not
     * throw; that key is simply left null.
     */
    public RSACipher(RSAAlgorithm a, String pub, String priv) {
        algorithm = a;
        publicKey = convertStringToPublicKey(pub);
        privateKey = convertStringToPrivacyKey(priv);
    }

    private PrivateKey convertStringToPrivacyKey(String key) {
        PrivateKey privacyKey = null;
        try {
            // The decoded bytes must form a PKCS#8 key; any exception from decoding, the key spec
            // or the factory is swallowed and null is returned.
            byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            privacyKey = keyFactory.generatePrivate(privateKeySpec);
        } catch (Exception ex) {
        }
        return privacyKey;
    }

    private PublicKey convertStringToPublicKey(String key) {
        PublicKey pubKey = null;
        try {
            // Same path as the private key, but the bytes must form an X.509 SubjectPublicKeyInfo
            // key.
            byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            pubKey = keyFactory.generatePublic(publicKeySpec);
        } catch (Exception ex) {
        }
        return pubKey;
    }

    private byte[] doCipher(int mode, Key key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher aCipher = Cipher.getInstance(getAlgorithmStr(this.algorithm));

        aCipher.init(mode, key);

        // doFinal treats the whole input as one RSA block; with OAEP and SHA-1 a 2048-bit key
        // accepts at most 256 - 2*20 - 2 = 214 bytes, and longer input makes it throw.
        return aCipher.doFinal(data);

    }

    private String getAlgorithmStr(RSAAlgorithm algorithm) {
        switch (algorithm) {
            case RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING:
                return ALGORITHM_RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING;
            default:
                return "";
        }
    }


    @Override
    public String encryptStr(String text) {
        try {
            // Base64.DEFAULT breaks lines at 76 characters and adds a trailing newline, unlike the
            // NO_WRAP used elsewhere; a 256-byte ciphertext becomes 344 characters plus those
            // breaks.
            return Base64.encodeToString(encrypt(text.getBytes("UTF-8")),Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public byte[] decrypt(byte[] target) {
        byte[] deCipheredStr = null;
        try {
            // Any failure, a null private key included, yields null rather than an exception.
            deCipheredStr = doCipher(Cipher.DECRYPT_MODE, privateKey, target);
        }catch (Exception e){

        }

        return deCipheredStr;
    }

    @Override
    public String decryptStr(String target) {
        return null;
    }

    @Override
    public byte[] encrypt(byte[] target) {
        // Throws, with the cause, if encryption fails or no public key was parsed.
        byte[] cipheredStr = null;
        try {
            cipheredStr = doCipher(Cipher.ENCRYPT_MODE, publicKey, target);
        } catch (Exception e){
            throw new RuntimeException(e);
        }

        return cipheredStr;
    }


}

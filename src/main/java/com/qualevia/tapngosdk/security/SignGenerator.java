package com.qualevia.tapngosdk.security;

import com.qualevia.tapngosdk.security.hash.spi.HmacSHAGenerator;
import com.qualevia.tapngosdk.security.hash.spi.IHashGenerator;
import com.qualevia.tapngosdk.security.hash.spi.SHAGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible to generate signatures.
 * A parameter map is first turned into a pre sign string of sorted key=value pairs.
 */
public class SignGenerator {

    /**
     * HashTypeHMACSHA512 needs a non-empty key. HashTypeSHA256 ignores the key.
     */
    public enum HashType {
        HashTypeSHA256,
        HashTypeHMACSHA512
    }

    HashType hashType;

    String key;

    /**
     * Constructor with both hash type and key
     *
     * @param type
     * @param key  key used for HMAC hash algorithm
     */
    public SignGenerator(HashType type, String key) {
        this.key = key;
        this.hashType = type;
    }

    /**
     * Constructor with hash type and without key
     *
     * @param type
     */
    public SignGenerator(HashType type) {
        // The key stays null, so only HashTypeSHA256 can produce a signature. HMAC calls throw.
        this.hashType = type;
    }

    /**
     * Keys are sorted by String natural order, which is case-sensitive, so uppercase sorts before
     * lowercase. Entries with empty values are dropped, and the rest are joined with '&' without
     * escaping. Example: {b="2", a="1", c=""} gives "a=1&b=2". An empty map gives "", which is
     * still hashed. A null value throws NullPointerException.
     */
    private String getPreSignString(HashMap<String, String> params) {
        List<String> keys = new ArrayList(params.keySet());
        Collections.sort(keys);
        String preSignStr = "";
        for (String key : keys) {
            if (!params.get(key).isEmpty()) {
                // The separator goes only between kept entries, so the string never starts with
                // '&'.
                if (!preSignStr.isEmpty()) {
                    preSignStr += "&";
                }
                preSignStr += key + "=" + params.get(key);
            }
        }
        return preSignStr;
    }

    /**
     * Generate signature with pre sign string.
     *
     * @param params
     * @return signature payload
     */
    public String generateSignature(HashMap<String, String> params) {
        if (params == null) {
            throw new RuntimeException();
        }
        String preSignStr = getPreSignString(params);
        IHashGenerator hashGenerator = null;
        switch (hashType) {
            case HashTypeHMACSHA512:
                // A null or empty key is rejected before any Mac is built.
                if (key == null || key.isEmpty()) {
                    throw new RuntimeException();
                }
                hashGenerator = new HmacSHAGenerator(HmacSHAGenerator.HmacSHAAlgorithm.HmacSHA512, this.key);
                break;
            case HashTypeSHA256:
                hashGenerator = new SHAGenerator(SHAGenerator.SHAAlgorithm.SHA256);
                break;

            default:
                throw new RuntimeException();
        }
        // The result is Base64 with no line breaks.
        return hashGenerator.hashStr(preSignStr);
    }

    /**
     * Generate hashed string.
     *
     * @param content string to be hashed
     * @return hashed string
     */
    public String generateSignatureForString(String content) {
        // Hash selection matches generateSignature, but content is hashed exactly as given, with
        // no sorting or dropping of empty values.
        IHashGenerator hashGenerator = null;
        switch (hashType) {
            case HashTypeHMACSHA512:
                if (key == null || key.isEmpty()) {
                    throw new RuntimeException();
                }
                hashGenerator = new HmacSHAGenerator(HmacSHAGenerator.HmacSHAAlgorithm.HmacSHA512, this.key);
                break;
            case HashTypeSHA256:
                hashGenerator = new SHAGenerator(SHAGenerator.SHAAlgorithm.SHA256);
                break;

            default:
                throw new RuntimeException();
        }
        return hashGenerator.hashStr(content);
    }

}

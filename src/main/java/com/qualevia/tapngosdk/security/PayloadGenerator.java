package com.qualevia.tapngosdk.security;

import com.qualevia.tapngosdk.security.cipher.spi.RSACipher;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class is responsible to generate an encrypted payload from a parameter map.
 * The parameters are first serialized to a JSON string, which is then encrypted.
 */
public class PayloadGenerator {
    /**
     * Only one encryption type exists. generatePayload throws for any value its switch does not
     * handle.
     */
    public enum EncryptionType {
        RSA_ECB_OAEPWithSHA1AndMGF1Padding

    }
    EncryptionType encryptionType;

    String publicKey;

    private HashMap map;

    /**
     * Constructor with both encryption type and public key
     *
     * @param encryptionType
     * @param pub
     *            key used for encryption
     */
    public PayloadGenerator(EncryptionType encryptionType, String pub) {
        this.encryptionType = encryptionType;
        this.publicKey = pub;
    }

    /**
     * The HashMap's iteration order sets the order of JSON keys, so that order is not fixed. An
     * empty map gives "{}". Example: {a="1"} gives {"a":"1"}.
     */
    private String getPreEncrptionString(HashMap<String, String> params) {
        JSONObject jo = new JSONObject();

        for (String key : params.keySet()) {
            try {
                jo.put(key, params.get(key));
            } catch (Exception e) {

            }
        }
        return jo.toString();
    }

    /**
     * Generate encrypted string with pre encryption string.
     *
     * @param params
     * @return pay payload
     */
    public String generatePayload(HashMap<String, String> params) {
        // A null map is rejected here rather than failing later inside the key loop.
        if (params == null) {
            throw new RuntimeException();
        }
        String preEncrptionStr = getPreEncrptionString(params);
        // A null encryptionType throws NullPointerException at this switch.
        switch (encryptionType) {
            case RSA_ECB_OAEPWithSHA1AndMGF1Padding:
                // A new cipher is built on each call, so the public key is parsed each time.
                // Encryption needs no private key, hence the null.
                return new RSACipher(RSACipher.RSAAlgorithm.RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING, this.publicKey, null).encryptStr(preEncrptionStr);

            default:
                throw new RuntimeException();

        }
    }
}

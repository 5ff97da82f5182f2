/*
 * Builds a request hash by sorting the parameter keys, concatenating their values in that order,
 * and hashing the result with the given hash code and salt via `MpayHash`.
 */
package com.solsanor.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MpayUtil {

    private static String TAG = "MpayUtil";

    public static String genHash(Map<String, String> params, String hashCode, String salt) {
        List<String> keyList = new ArrayList<String>(params.keySet());
        // Sorting fixes the order whatever the map's iteration order. For example, {b:"2", a:"1"}
        // gives field "ab" and plain text "12". Values are joined with no separator.
        Collections.sort(keyList);
        String field = "";
        String plainText = "";
        for (String key : keyList) {
            String value = params.get(key);
            field += key;
            plainText += value;
        }

        String hash = new MpayHash().hash(plainText, hashCode, salt);
        // only the field names are logged: the values hold the card number
        Log.d(TAG, "genHash field:" + field);
        return hash;
    }

}

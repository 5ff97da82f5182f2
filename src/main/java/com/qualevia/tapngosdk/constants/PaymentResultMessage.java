/*
 * Turns result codes into message text taken from the app's string resources. The code-to-text map
 * is built lazily on the first getMessage call, using that call's Context. Later calls reuse the
 * stored map and ignore their Context, so the text keeps whatever resource configuration the first
 * Context resolved.
 */
package com.qualevia.tapngosdk.constants;

import android.content.Context;

import com.qualevia.tapngosdk.R;

import java.util.HashMap;
import java.util.Map;

public class PaymentResultMessage {
    /**
     * Null until the first getMessage call; after that it holds the 23 codes loaded by
     * setupMessage.
     */
    private static Map<String, String> paymentResultMessageMap;

    /**
     * Builds the map only when it is still null, then looks the code up. A code that setupMessage
     * never put in, such as "XX000", returns null rather than a default message.
     */
    public static String getMessage(String code, Context context) {
        if (paymentResultMessageMap == null) setupMessage(context);
        return paymentResultMessageMap.get(code);
    }
    /**
     * Resolves the id through the given Context's resources, so the language follows that
     * Context's configuration at build time.
     */
    private static String getStringFromResource(int resourceId, Context context) {
        return context.getResources().getString(resourceId);
    }
    /**
     * Creates a fresh map and loads 23 entries. Each key is spelled the same as its string
     * resource name, so a new code needs both a string resource and a matching put here.
     */
    private static void setupMessage(Context context) {
        paymentResultMessageMap = new HashMap<String, String>();

        paymentResultMessageMap.put("SS100",
                getStringFromResource(R.string.SS100, context));
        paymentResultMessageMap.put("SS101",
                getStringFromResource(R.string.SS101, context));
        paymentResultMessageMap.put("SS102",
                getStringFromResource(R.string.SS102, context));
        paymentResultMessageMap.put("SS103",
                getStringFromResource(R.string.SS103, context));
        paymentResultMessageMap.put("SS104",
                getStringFromResource(R.string.SS104, context));
        paymentResultMessageMap.put("SS105",
                getStringFromResource(R.string.SS105, context));
        paymentResultMessageMap.put("SS106",
                getStringFromResource(R.string.SS106, context));
        paymentResultMessageMap.put("SS107",
                getStringFromResource(R.string.SS107, context));
        paymentResultMessageMap.put("SS108",
                getStringFromResource(R.string.SS108, context));
        paymentResultMessageMap.put("SS109",
                getStringFromResource(R.string.SS109, context));
        paymentResultMessageMap.put("SS200",
                getStringFromResource(R.string.SS200, context));
        paymentResultMessageMap.put("SS300",
                getStringFromResource(R.string.SS300, context));
        paymentResultMessageMap.put("SS301",
                getStringFromResource(R.string.SS301, context));
        paymentResultMessageMap.put("SS400",
                getStringFromResource(R.string.SS400, context));
        paymentResultMessageMap.put("SS999",
                getStringFromResource(R.string.SS999, context));
        paymentResultMessageMap.put("SM100",
                getStringFromResource(R.string.SM100, context));
        paymentResultMessageMap.put("SM101",
                getStringFromResource(R.string.SM101, context));
        paymentResultMessageMap.put("SM102",
                getStringFromResource(R.string.SM102, context));
        paymentResultMessageMap.put("SM103",
                getStringFromResource(R.string.SM103, context));
        paymentResultMessageMap.put("SM999",
                getStringFromResource(R.string.SM999, context));
        paymentResultMessageMap.put("SA998",
                getStringFromResource(R.string.SA998, context));
        paymentResultMessageMap.put("SA999",
                getStringFromResource(R.string.SA999, context));
        paymentResultMessageMap.put("SP999",
                getStringFromResource(R.string.SP999, context));
    }
}

/*
 * Holds the SDK's fixed values: error codes, the sandbox and production payment authorization
 * endpoints, the intent action and wallet app identifiers. It also offers helpers that report the
 * OS release, the SDK version string and a two-value language code.
 */
package com.qualevia.tapngosdk.constants;

import android.os.Build;

import java.util.Locale;

public class Constants {
    public static final String LOG_TAG = "testing";
    public static final String API_ERRORCODE_TIMEOUT = "API998";
    public static final String API_ERRORCODE_SIGNATURE = "API997";
    public static final String API_ERRORCODE_UNKNOWN = "API999";
    public static final String PAYMENT_AUTH_API_ERRORCODE_TIME_NOT_ALLOW = "461";
    public static final String PAYMENT_AUTH_API_SANDBOX_URL = "https://gateway.sandbox.tapngo.com.hk/paymentApi/payment/payAuth";
    public static final String PAYMENT_AUTH_API_PROD_URL = "https://gateway.tapngo.com.hk/paymentApi/payment/payAuth";
    public static final String PAYMENT_INTENT_ACTION = "com.qualevia.action.TAP_N_GO_PAY";
    public static final String WALLET_PACKAGE_NAME = "com.qualevia.tapngo";
    public static final String WALLET_AUTH_CLASS_NAME = "com.pccwmobile.tapandgo.activity.ptom.MerchantPaymentActivity";
    public static final String OS = "A";
    public static final String PAY_INITIATOR = "APP";
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
    /**
     * Returns a fixed string that PayStatement passes into every authorization request.
     */
    public static String getSDKVersion() {return "1.0.0"; }
    /**
     * Reduces the default locale to either "zh" or "en"; the payload builders send this as "lang".
     */
    public static String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        String topLanguage = locale.getLanguage();
        // Any language code starting with "zh" maps to "zh". For example, "zh" gives "zh", while
        // "fr" or "ja" falls through to "en".
        if(topLanguage.startsWith("zh"))
            return "zh";
        return "en";
    }
}

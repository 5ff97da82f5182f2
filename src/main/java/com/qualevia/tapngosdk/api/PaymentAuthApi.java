/*
 * Sends a signed pay-auth request with Volley and turns the gateway's answer into a
 * PaymentAuthResponse. The URL comes from the system property when it is set, otherwise from the
 * sandbox flag. A JSON reply is accepted only if its sign matches an HMAC-SHA512 over its other
 * fields, keyed with the request's apiKey. Network errors and sign mismatches become responses
 * with responseSuccess false and an API_ERRORCODE_* result code.
 */
package com.qualevia.tapngosdk.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.qualevia.tapngosdk.api.request.PaymentAuthApiRequest;
import com.qualevia.tapngosdk.api.response.IApiResponseListener;
import com.qualevia.tapngosdk.api.response.PaymentAuthResponse;
import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.security.SignGenerator;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Posts a PaymentAuthApiRequest to the pay-auth gateway. The listener always gets a
 * PaymentAuthResponse, on the main looper.
 */
public class PaymentAuthApi {
    /**
     * Set by the mPay SDK's Tap &amp; Go service in its testing environment.
     */
    public static boolean sandbox = false;
    /**
     * A system property that, when set, overrides both gateway URLs.
     */
    public static final String URL_PROPERTY = "tapngo.payAuthUrl";

    /**
     * Receives the outcome of each call(), from either the reply path or the error path.
     */
    private final IApiResponseListener listener;
    private final Context context;

    public PaymentAuthApi(IApiResponseListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Example: with sandbox true and no property this gives the sandbox URL; once the property is
     * set, it gives the property's value whatever sandbox is.
     */
    static String getUrl() {
        return System.getProperty(URL_PROPERTY,
                sandbox ? Constants.PAYMENT_AUTH_API_SANDBOX_URL : Constants.PAYMENT_AUTH_API_PROD_URL);
    }

    public void call(final PaymentAuthApiRequest request) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, getUrl(),
                new JSONObject(request.params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject reply) {
                        // The sign is checked with the apiKey the request was signed with; no key
                        // is ever read from the reply.
                        listener.onResponse(readReply(reply, request.apiKey));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // TimeoutError maps to the timeout code. Every other Volley error,
                        // including HTTP error statuses, maps to the unknown code.
                        listener.onResponse(failure(error instanceof TimeoutError
                                ? Constants.API_ERRORCODE_TIMEOUT : Constants.API_ERRORCODE_UNKNOWN));
                    }
                });
        Volley.newRequestQueue(context).add(jsonRequest);
    }

    /**
     * The reply's sign is the HMAC of all its other fields, keyed with the merchant's apiKey.
     */
    static PaymentAuthResponse readReply(JSONObject reply, String apiKey) {
        HashMap<String, String> fields = new HashMap<String, String>();
        Iterator<String> keys = reply.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns every value into a string, so numbers are signed in their JSON text
            // form.
            if (!key.equals("sign")) fields.put(key, reply.optString(key));
        }
        String sign = new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, apiKey)
                .generateSignature(fields);
        // On a mismatch, none of the reply's fields are passed on.
        if (!sign.equals(reply.optString("sign"))) {
            return failure(Constants.API_ERRORCODE_SIGNATURE);
        }
        // Fields the reply lacks stay null here, because they are read from the map, not through
        // optString.
        PaymentAuthResponse response = new PaymentAuthResponse();
        response.responseSuccess = true;
        response.resultCode = fields.get("resultCode");
        response.messageEn = fields.get("messageEn");
        response.messageZh = fields.get("messageZh");
        response.paymentInfoId = fields.get("paymentInfoId");
        response.appId = fields.get("appId");
        response.merTradeNo = fields.get("merTradeNo");
        return response;
    }

    /**
     * responseSuccess stays false and no message is set, so listeners learn the cause from
     * resultCode alone.
     */
    private static PaymentAuthResponse failure(String resultCode) {
        PaymentAuthResponse response = new PaymentAuthResponse();
        response.resultCode = resultCode;
        return response;
    }
}

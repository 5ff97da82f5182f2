package com.qualevia.tapngosdk.api.request;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.SignGenerator;

import java.util.HashMap;

/**
 * The pay-auth request. params holds every field that is sent, null ones left out, and its sign:
 * HMAC-SHA512 keyed with the apiKey, which itself is never sent.
 */
public class PaymentAuthApiRequest {
    public final String apiKey;
    public final String merTradeNo;
    public final HashMap<String, String> params = new HashMap<String, String>();

    public PaymentAuthApiRequest(String appId, String apiKey, String merTradeNo, String payload,
                                 PaymentType paymentType, String extra, String sdkVersion) {
        this.apiKey = apiKey;
        this.merTradeNo = merTradeNo;
        put("appId", appId);
        put("merTradeNo", merTradeNo);
        put("payload", payload);
        put("paymentType", paymentType == null ? null : paymentType.name());
        put("extra", extra);
        put("sdkVersion", sdkVersion);
        put("os", Constants.OS);
        put("osVersion", Constants.getOSVersion());
        put("payInitiator", Constants.PAY_INITIATOR);
        params.put("sign", new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, apiKey)
                .generateSignature(params));
    }

    private void put(String key, String value) {
        if (value != null) params.put(key, value);
    }
}

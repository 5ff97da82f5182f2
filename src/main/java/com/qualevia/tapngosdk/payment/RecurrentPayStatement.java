/*
 * A statement that carries a currency but no price or notify URL. Its payload holds only the trade
 * number, currency, remark and language. validPayState runs the base checks first and then the
 * currency check.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.PayloadGenerator;

import java.util.HashMap;

public class RecurrentPayStatement extends PayStatement implements IPayStatement {
    private String currency;

    public RecurrentPayStatement(String appId, String apiKey, String publicKey,
                                 String merTradeNo, PaymentType paymentType, String extra, String remark, String currency) {
        super(appId, apiKey, publicKey, merTradeNo, paymentType, extra, remark);
        // Uppercasing means "hkd" is stored as "HKD". A null currency throws NullPointerException
        // here, before any validation runs.
        this.currency = currency.toUpperCase();
    }

    @Override
    public void authPayment(IAuthPaymentListener authPaymentListener, Context context) {
        super.authPayment(authPaymentListener, context);
    }

    @Override
    public String getPayload() {
        // The payload map is encrypted with the statement's public key using RSA/ECB with OAEP
        // SHA-1 and MGF1 padding.
        PayloadGenerator payloadGenerator = new PayloadGenerator(PayloadGenerator.EncryptionType.RSA_ECB_OAEPWithSHA1AndMGF1Padding, publicKey);
        HashMap<String, String> payloadDataMap = new HashMap<String, String>();
        payloadDataMap.put("merTradeNo", merTradeNo);
        payloadDataMap.put("currency", currency);
        payloadDataMap.put("remark", remark);
        // The language is read from the device locale each time the payload is built, not when the
        // statement is constructed.
        payloadDataMap.put("lang", Constants.getSystemLanguage());
        try {
            return payloadGenerator.generatePayload(payloadDataMap);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public PayStateValidationResult validPayState() {
        // A base failure is returned unchanged, so its result takes precedence over the currency
        // check.
        PayStateValidationResult result = super.validatePayState();
        if(result != PayStateValidationResult.VALID) return result;
        // Only the length is checked: "HKD" passes and "HK" gives INVALID_CURRENCY.
        if(currency == null || currency.length() != 3) return PayStateValidationResult.INVALID_CURRENCY;
        return PayStateValidationResult.VALID;
    }
}

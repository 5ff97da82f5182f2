/*
 * A statement carrying a total price, currency and optional notify URL beside the base fields,
 * with the same payload keys as SingleAndRecurrentPayStatement. getPayload encrypts the trade
 * number, formatted price, currency, notify URL, remark and language with the public key.
 * validPayState runs the base checks first and then checks price, currency and notify URL in that
 * order.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.PayloadGenerator;
import com.qualevia.tapngosdk.utils.NumberFormatUtils;

import java.util.HashMap;

public class SinglePayStatement extends PayStatement implements IPayStatement {
    /**
     * Stored as a double and turned into text only when the payload is built.
     */
    private double totalPrice;
    private String currency;
    private String notifyUrl;
    public SinglePayStatement(
            String appId,
            String apiKey,
            String publicKey,
            String merTradeNo,
            PaymentType paymentType,
            String extra,
            String remark,
            double totalPrice,
            String currency,
            String notifyUrl) {
        super(appId, apiKey, publicKey, merTradeNo, paymentType, extra, remark);
        this.totalPrice = totalPrice;
        // Uppercased here, so "usd" is stored as "USD". A null currency throws
        // NullPointerException before validation.
        this.currency = currency.toUpperCase();
        this.notifyUrl = notifyUrl;
    }

    @Override
    public void authPayment(IAuthPaymentListener authPaymentListener, Context context) {
        super.authPayment(authPaymentListener, context);
    }

    @Override
    public String getPayload() {
        PayloadGenerator payloadGenerator = new PayloadGenerator(PayloadGenerator.EncryptionType.RSA_ECB_OAEPWithSHA1AndMGF1Padding, publicKey);
        HashMap<String, String> payloadDataMap = new HashMap<String, String>();
        payloadDataMap.put("merTradeNo", merTradeNo);
        // NumberFormatUtils formats the price into the string that goes into the payload.
        payloadDataMap.put("totalPrice", NumberFormatUtils.formatDoubleTo2DecimalString(totalPrice));
        payloadDataMap.put("currency", currency);
        // A null notifyUrl is put into the map as a null value.
        payloadDataMap.put("notifyUrl", notifyUrl);
        payloadDataMap.put("remark", remark);
        // The language comes from the device locale when the payload is built.
        payloadDataMap.put("lang", Constants.getSystemLanguage());
        try {
            return payloadGenerator.generatePayload(payloadDataMap);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public PayStateValidationResult validPayState() {
        PayStateValidationResult result = super.validatePayState();
        // Base checks win: their failure is returned before any field of this class is looked at.
        if(result != PayStateValidationResult.VALID) return result;
        // Amounts of 0 or less and above 99999999.99 are rejected here. For example,
        // 100000000.00 fails and 99999999.99 passes.
        if(totalPrice <= 0 || totalPrice > 99999999.99) return PayStateValidationResult.INVALID_TOTAL_PRICE;
        // Only the length is checked, so any three-letter code passes.
        if(currency == null || currency.length() != 3) return PayStateValidationResult.INVALID_CURRENCY;
        // The notify URL is optional: null passes, while 81 or more characters gives
        // INVALID_NOTIFYURL.
        if(notifyUrl != null && notifyUrl.length() > 80) return PayStateValidationResult.INVALID_NOTIFYURL;
        return PayStateValidationResult.VALID;
    }
}

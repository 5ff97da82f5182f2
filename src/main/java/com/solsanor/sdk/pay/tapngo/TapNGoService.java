/*
 * Maps the mPay server's reply fields onto a SinglePayStatement, validates it and authorizes it,
 * then reduces the outcome to an mPay response code. A statement that fails validation never
 * reaches the gateway and yields CA01 with the failing check's name. Authorization success yields
 * 100, and failure yields CA02 with the English message.
 */
package com.solsanor.sdk.pay.tapngo;

import android.app.Activity;

import com.qualevia.tapngosdk.api.PaymentAuthApi;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.payment.IAuthPaymentListener;
import com.qualevia.tapngosdk.payment.SinglePayStatement;
import com.solsanor.sdk.MpayPay;
import com.solsanor.sdk.PaymentService;

import java.util.Map;

/**
 * Pays with this project's payment-statement SDK: one single statement, authorized through the
 * pay-auth gateway.
 */
public class TapNGoService implements PaymentService {

    @Override
    public void pay(Activity activity, Map<String, String> params, final MpayPay.Callback callback) {
        // totalPrice must be present and numeric: parseDouble throws for null or unparsable text
        // before any callback is made.
        SinglePayStatement statement = new SinglePayStatement(params.get("appId"), params.get("apiKey"),
                params.get("publicKey"), params.get("merTradeNo"), PaymentType.SINGLE, params.get("extra"),
                params.get("remark"), Double.parseDouble(params.get("totalPrice")), params.get("currency"),
                params.get("notifyUrl"));
        PayStateValidationResult result = statement.validPayState();
        if (result != PayStateValidationResult.VALID) {
            // Example: a bad appId gives rspCode CA01 and errorMessage INVALID_APP_ID.
            callback.onResponse(response("CA01", result.name()));
            return;
        }
        statement.authPayment(new IAuthPaymentListener() {
            @Override
            public void authPaymentSuccess(String resultCode, String messageEn, String messageZh,
                                           String paymentInfoId, String appId, String merTradeNo) {
                // The gateway's result code and ids are not carried into the mPay response.
                callback.onResponse(response("100", null));
            }

            @Override
            public void authPaymentFail(String resultCode, String messageEn, String messageZh, String merTradeNo) {
                callback.onResponse(response("CA02", messageEn));
            }
        }, activity);
    }

    private static MpayPay.Response response(String code, String errorMessage) {
        MpayPay.Response response = new MpayPay.Response();
        response.setRspCode(code);
        response.setErrorMessage(errorMessage);
        return response;
    }

    @Override
    public void setEnv(boolean isTesting) {
        // A static flag, so it switches the gateway URL for every PaymentAuthApi in the process
        // unless the URL property is set.
        PaymentAuthApi.sandbox = isTesting;
    }
}

/*
 * Base for the payment statements: it stores merchant credentials and trade fields, checks them,
 * and sends an authorization request. authPayment hands off to callAuthPaymentAPI, which builds a
 * PaymentAuthApiRequest from these fields, the subclass payload and the SDK version. It sends the
 * request through PaymentAuthApi and routes the reply to the listener's success or failure
 * callback. Subclasses supply getPayload and add their own checks after validatePayState.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.api.PaymentAuthApi;
import com.qualevia.tapngosdk.api.request.PaymentAuthApiRequest;
import com.qualevia.tapngosdk.api.response.ApiResponse;
import com.qualevia.tapngosdk.api.response.IApiResponseListener;
import com.qualevia.tapngosdk.api.response.PaymentAuthResponse;
import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.utils.TextFormatUtils;

abstract public class PayStatement {
    public String appId;
    public String apiKey;
    public String publicKey;
    public String merTradeNo;
    public PaymentType paymentType;
    public String extra;
    public String remark;

    public PayStatement(String appId, String apiKey, String publicKey,
                 String merTradeNo, PaymentType paymentType, String extra, String remark) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.publicKey = publicKey;
        this.merTradeNo = merTradeNo;
        this.paymentType = paymentType;
        this.extra = extra;
        // The remark is trimmed here, so the 80-character limit in validatePayState applies to the
        // trimmed text.
        this.remark = TextFormatUtils.trimLeadingAndTrailingWhiteSpaceAndNewlineCharacters(remark);
    }

    private void callAuthPaymentAPI(final IAuthPaymentListener authPaymentListener, Context context) {
        // getPayload runs synchronously while the request is being built, before any
        // PaymentAuthApi object exists.
        PaymentAuthApiRequest request = new PaymentAuthApiRequest(appId, apiKey,
                merTradeNo, getPayload(), paymentType, extra, Constants.getSDKVersion());
        new PaymentAuthApi(new IApiResponseListener() {
            @Override
            public void onResponse(ApiResponse apiResponse) {
                // The cast relies on PaymentAuthApi delivering a PaymentAuthResponse to this
                // listener.
                PaymentAuthResponse response = (PaymentAuthResponse) apiResponse;
                // Success needs both a successful response flag and a result code of exactly "0".
                // Because of the short-circuit, resultCode is only compared when responseSuccess
                // is true.
                if(response.responseSuccess && response.resultCode.equals("0")) {
                    authPaymentListener.authPaymentSuccess(response.resultCode, response.messageEn, response.messageZh, response.paymentInfoId, response.appId, response.merTradeNo);
                } else {
                    // The failure callback reports this statement's own merTradeNo rather than the
                    // response's, so the caller still gets its trade number when the reply carries
                    // none.
                    authPaymentListener.authPaymentFail(response.resultCode, response.messageEn, response.messageZh, PayStatement.this.merTradeNo);
                }
            }
        },  context).call(request);
    }

    /**
     * The subclasses shown throw, with the cause, when building the payload fails, so no request
     * is sent.
     */
    abstract String getPayload();

    /**
     * Sends the request directly without calling validatePayState, so callers must check validity
     * first.
     */
    protected void authPayment(IAuthPaymentListener authPaymentListener, Context context) {
        callAuthPaymentAPI(authPaymentListener, context);
    }

    /**
     * Runs the checks in a fixed order and returns the first failure. For example, a 10-character
     * appId and an 88-character apiKey with a 735-character publicKey give INVALID_PUBLIC_KEY,
     * even if merTradeNo is also empty. merTradeNo must be 1 to 64 characters. A null extra or
     * remark passes.
     */
    protected PayStateValidationResult validatePayState() {
        if(appId == null || appId.length() != 10) return PayStateValidationResult.INVALID_APP_ID;
        if(apiKey == null || apiKey.length() != 88) return PayStateValidationResult.INVALID_API_KEY;
        if(publicKey == null || publicKey.length() != 736) return PayStateValidationResult.INVALID_PUBLIC_KEY;
        if(merTradeNo == null || merTradeNo.length() == 0 || merTradeNo.length() > 64) return PayStateValidationResult.INVALID_MERTRADE_NO;
        if(paymentType == null) return PayStateValidationResult.INVALID_PAYMENT_TYPE;
        if(extra != null && extra.length() > 4000) return PayStateValidationResult.INVALID_EXTRA;
        if(remark != null && remark.length() > 80) return PayStateValidationResult.INVALID_REMARK;
        return PayStateValidationResult.VALID;
    }
}

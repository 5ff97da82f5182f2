package com.qualevia.tapngosdk.payment;

/**
 * Gets the outcome of authPayment: success only for result code "0".
 */
public interface IAuthPaymentListener {
    void authPaymentSuccess(String resultCode, String messageEn, String messageZh,
                            String paymentInfoId, String appId, String merTradeNo);

    void authPaymentFail(String resultCode, String messageEn, String messageZh, String merTradeNo);
}

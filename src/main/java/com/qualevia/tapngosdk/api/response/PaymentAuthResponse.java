/*
 * Adds the authorized payment's identifiers, read from the gateway's signed reply.
 */
package com.qualevia.tapngosdk.api.response;

public class PaymentAuthResponse extends ApiResponse {
    public String paymentInfoId;
    public String appId;
    public String merTradeNo;
}

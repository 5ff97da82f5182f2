/*
 * Receives the outcome of each PaymentAuthApi call, success or failure alike.
 */
package com.qualevia.tapngosdk.api.response;

public interface IApiResponseListener {
    void onResponse(ApiResponse apiResponse);
}

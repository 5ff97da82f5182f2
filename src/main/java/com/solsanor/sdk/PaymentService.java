package com.solsanor.sdk;

import android.app.Activity;

import java.util.Map;

/**
 * One payment method: pays with the fields of the mPay server's reply and reports to the callback.
 */
public interface PaymentService {
    void pay(Activity activity, Map<String, String> params, MpayPay.Callback callback);

    void setEnv(boolean isTesting);
}

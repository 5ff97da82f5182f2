/*
 * Starts an Atome payment by giving the `appPaymentUrl` from the mPay reply to a lazily created,
 * shared `AtomeSDK`. The caller's callback goes into a static field. The result arrives later
 * through the static `onResponse`, which `AtomePaymentActivity` calls; success becomes 100,
 * anything else CA02. Because the callback is static, only the most recent payment's callback gets
 * the result.
 */
package com.solsanor.sdk.pay.atome;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.atome.sdk.AtomeSDK;
import com.solsanor.sdk.MpayPay;
import com.solsanor.sdk.PaymentService;

import java.util.Map;

public class AtomeService implements PaymentService {

    private static final String TAG = AtomeService.class.getSimpleName();
    /**
     * Shared by all instances and created once per process, on the first payment, from the
     * activity's application.
     */
    private static AtomeSDK atomeSDK;
    private static MpayPay.Callback callback;

    private void initSdk(Application application) {
        AtomeSDK sdk = new AtomeSDK();
        sdk.init(application);
        atomeSDK = sdk;
    }

    @Override
    public void pay(Activity activity, Map<String, String> params, MpayPay.Callback callback) {
        if (atomeSDK == null) {
            initSdk(activity.getApplication());
        }
        String merchantReferenceId = params.get("merchantReferenceId");
        String appPaymentUrl = params.get("appPaymentUrl");
        Log.d(TAG, "\n merchantReferenceId:" + merchantReferenceId + ",\n appPaymentUrl:" + appPaymentUrl);
        // Stored before the URL check, so even a failed attempt replaces the previous callback.
        AtomeService.callback = callback;

        // A missing or blank URL is reported at once as CA01 without touching the SDK.
        if (appPaymentUrl == null || appPaymentUrl.trim().isEmpty()) {
            Log.d(TAG, "No Atome app payment url");
            MpayPay.Response response = new MpayPay.Response();
            response.setRspCode("CA01");
            response.setErrorMessage("No Atome app payment url");
            callback.onResponse(response);
            return;
        }
        // `pay` returns without calling the callback; the result comes later through `onResponse`.
        atomeSDK.setPaymentUrl(appPaymentUrl);
    }

    @Override
    public void setEnv(boolean isTesting) {
    }

    //call from AtomePaymentActivity
    public static void onResponse(boolean success) {
        // Ignored if no payment has stored a callback. The callback is not cleared, so a later
        // call reports to the same one again.
        Log.d(TAG, "onResponse success:" + success);
        if (callback != null) {
            String code = success ? "100" : "CA02";

            MpayPay.Response response = new MpayPay.Response();
            response.setRspCode(code);
            callback.onResponse(response);
        }
    }
}

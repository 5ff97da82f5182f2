/*
 * Turns the mPay reply's fields into a WeChat PayReq and sends it through the WeChat SDK. The
 * outcome comes back later through the static onResponse, which is why the callback is kept in a
 * static field.
 */
package com.solsanor.sdk.pay.wechatpay;

import android.app.Activity;
import android.util.Log;

import com.solsanor.sdk.MpayPay;
import com.solsanor.sdk.PaymentService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

public class WechatPayService implements PaymentService {

    private static final String TAG = "WechatPayService";
    /**
     * Static because onResponse is static and is called from outside any instance; each later
     * pay() replaces it.
     */
    private static MpayPay.Callback callback;

    @Override
    public void pay(Activity activity, Map<String, String> params, MpayPay.Callback callback) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, params.get("appid"));
        PayReq req = new PayReq();
        req.appId = params.get("appid");
        req.partnerId = params.get("partnerid");
        req.prepayId = params.get("prepayid");
        req.packageValue = params.get("package");
        req.nonceStr = params.get("noncestr");
        req.timeStamp = params.get("timestamp");
        req.sign = params.get("sign");
        WechatPayService.callback = callback;

        // When sendReq returns false the request never went out, so the failure is reported at
        // once as CA02.
        if (!api.sendReq(req)) {
            Log.d(TAG, "WeChat pay request refused");
            onResponse(false);
        }
    }

    @Override
    public void setEnv(boolean isTesting) {
    }

    //call from the app's WXPayEntryActivity
    public static void onResponse(boolean success) {
        Log.d(TAG, "onResponse success:" + success);
        // With no stored callback the response is dropped. Success maps to 100 and failure to
        // CA02.
        if (callback != null) {
            MpayPay.Response response = new MpayPay.Response();
            response.setRspCode(success ? "100" : "CA02");
            callback.onResponse(response);
        }
    }
}

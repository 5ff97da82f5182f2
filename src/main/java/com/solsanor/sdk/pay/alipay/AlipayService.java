/*
 * Runs an Alipay payment with the `orderInfo` string from the mPay reply. It maps Alipay's result
 * status to mPay codes: 9000 becomes 100, 6001 (user cancelled) becomes CA03, and anything else
 * becomes CA02.
 */
package com.solsanor.sdk.pay.alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.solsanor.sdk.MpayPay;
import com.solsanor.sdk.PaymentService;

import java.util.Map;

public class AlipayService implements PaymentService {

    private static final String TAG = AlipayService.class.getSimpleName();

    @Override
    public void pay(Activity activity, Map<String, String> params, MpayPay.Callback callback) {
        String payInfo = params.get("orderInfo");
        PayTask task = new PayTask(activity);
        // Blocks until the user finishes in Alipay, so this must run off the main thread, as
        // `MpayService.pay` does.
        Map<String, String> result = task.payV2(payInfo, true);
        PayResult payResult = new PayResult(result);
        String resultInfo = payResult.getResult();
        String resultStatus = payResult.getResultStatus();
        // 判断resultStatus 为9000则代表支付成功
        String resultCode;
        if (TextUtils.equals(resultStatus, "9000")) {
            resultCode = "100";
        } else if(TextUtils.equals(resultStatus, "6001")) {
            // 判断resultStatus 为非9000则代表可能支付失败
            // 6001代表用户取消支付
            resultCode = "CA03";
        } else {
            resultCode = "CA02";
        }
        MpayPay.Response response = new MpayPay.Response();
        response.setRspCode(resultCode);
        // The raw result map's text is kept as the remark for diagnosis, whatever the code.
        response.setRemark(result.toString());
        if (callback != null) {
            callback.onResponse(response);
        }
    }

    @Override
    public void setEnv(boolean isTesting) {
        if (isTesting) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }
    }
}

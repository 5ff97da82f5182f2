/*
 * Starts an Octopus payment from the `octopusappurl` in the mPay reply. It checks the installed
 * packages for the Octopus app and opens `OctopusPaymentActivity` with that URL if the app is
 * present. Otherwise it reports CA02; a missing URL gives CA01. The callback is kept in a public
 * static field, which the static `onResponse` uses when the activity reports back: success becomes
 * 100, failure CA02.
 */
package com.solsanor.sdk.pay.octopus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solsanor.sdk.MpayPay;
import com.solsanor.sdk.PaymentService;

import java.util.List;
import java.util.Map;

public class OctopusService implements PaymentService {

    private static final String TAG = "OctopusService";
    /**
     * One callback per process; each `pay` overwrites the previous one.
     */
    public static MpayPay.Callback callback;

    @Override
    public void pay(Activity activity, Map<String, String> params, MpayPay.Callback callback) {
        String octopusAppUrl = params.get("octopusappurl");
        Log.d(TAG, "octopusAppUrl:" + octopusAppUrl);
        // Stored before validation, so even a rejected attempt replaces the earlier callback.
        OctopusService.callback = callback;

        if (octopusAppUrl == null || octopusAppUrl.trim().isEmpty()) {
            Log.d(TAG, "No Octopus payment url");
            MpayPay.Response response = new MpayPay.Response();
            response.setRspCode("CA01");
            callback.onResponse(response);
            return;
        }
        //检查八达通App是否安装
        PackageManager pManager = activity.getPackageManager();
        // Flag 0 asks for basic package information only; the list can include only packages
        // visible to this app.
        List<PackageInfo> aList = pManager.getInstalledPackages(0);
        boolean installedOctopusApp = false;
        for (int i = 0; i < aList.size(); i++) {
            // Uses `contains`, so any package whose name includes this text counts as the app.
            if (aList.get(i).packageName.contains("com.octopuscards.nfc_reader")) {
                installedOctopusApp = true;
            }
        }
        if (installedOctopusApp) {
            //启动八达通App
            Intent intent = new Intent(activity, OctopusPaymentActivity.class);
            intent.putExtra("octopusuri", octopusAppUrl);
            activity.startActivity(intent);
        } else {
            Log.d(TAG, "Octopus App not installed");
            MpayPay.Response response = new MpayPay.Response();
            response.setRspCode("CA02");
            callback.onResponse(response);
        }
    }

    @Override
    public void setEnv(boolean isTesting) {
    }

    //call from OctopusPaymentActivity
    public static void onResponse(boolean success) {
        // Ignored if no callback is stored; the callback is not cleared after use.
        Log.d(TAG, "onResponse success:" + success);
        if (callback != null) {
            String code = success ? "100" : "CA02";

            MpayPay.Response response = new MpayPay.Response();
            response.setRspCode(code);
            callback.onResponse(response);
        }
    }
}

/*
 * A short-lived, invisible activity that receives the return from Atome and reports it to
 * `AtomeService`. When launched with a data URI, it closes itself and reports success only if the
 * URI's `rspcode` parameter is "100". A missing URI reports failure. A result for request code
 * 58000 reports success whatever its result code.
 */
package com.solsanor.sdk.pay.atome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import java.util.List;
import java.util.Set;

public class AtomePaymentActivity extends Activity {

    private static final String TAG = "AtomePaymentActivity";

    /**
     * Results with any other request code are logged and otherwise ignored.
     */
    public static final int ATOME_APP_REQUEST_CODE = 58000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + (data == null ? "" :  data.toString()));

        if (requestCode == ATOME_APP_REQUEST_CODE) {
            finish();

            try {
                // Only the request code is checked; `resultCode` and `data` do not change the
                // outcome.
                AtomeService.onResponse(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window takes neither focus nor touches, so the screen beneath stays usable while
        // this activity briefly exists.
        int flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        getWindow().addFlags(flag);

        try {
            Intent intent = getIntent();
            // Without data the URI is null and `getHost` throws, which the outer catch reports as
            // failure.
            Uri uri = intent.getData();

            Log.d(TAG, "uri:" + uri);
            String host = uri.getHost();
            String path = uri.getPath();
            List<String> paths = uri.getPathSegments();
            String query = uri.getQuery();
            String scheme = intent.getScheme();
            Set<String> paramSet = uri.getQueryParameterNames();
            for (String paramName : paramSet) {
                String paramValue = uri.getQueryParameter(paramName);
            }

            // Finished before reporting so the activity is already closing when the callback runs.
            finish();

            // The inner catch keeps an exception thrown from the callback out of the outer catch,
            // so one result is never reported twice.
            try {
                // The return link carries the payment's response code; only 100 is paid.
                AtomeService.onResponse("100".equals(uri.getQueryParameter("rspcode")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Reached when the URI is missing or unreadable; reports CA02 through
            // `onResponse(false)`.
            e.printStackTrace();

            finish();

            AtomeService.onResponse(false);
        }
    }
}

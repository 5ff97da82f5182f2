/*
 * An invisible activity that opens the Octopus app with the URI from the "octopusuri" extra and
 * reports back to `OctopusService`. It finishes and reports success when any result for request
 * code 27000 returns. If the launch throws, for example because the extra is missing or no app
 * handles the URI, it finishes and reports failure.
 */
package com.solsanor.sdk.pay.octopus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class OctopusPaymentActivity extends Activity {

    private static final String TAG = "OctopusPaymentActivity";

    public static final int OCTOPUS_APP_REQUEST_CODE = 27000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + (data == null ? "" :  data.toString()));

        // Only the request code is checked; `resultCode` and `data` do not affect the outcome.
        if (requestCode == OCTOPUS_APP_REQUEST_CODE) {
            finish();

            try {
                // An exception from the callback is only printed.
                OctopusService.onResponse(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window takes neither focus nor touches, so the screen beneath stays usable.
        int flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        getWindow().addFlags(flag);

        try {
            Intent intent = getIntent();
            String octopusUri = intent.getStringExtra("octopusuri");

            // A null extra makes `Uri.parse` throw, and a URI no app can open makes the launch
            // throw; both reach the catch below.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(octopusUri)), OCTOPUS_APP_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();

            finish();

            OctopusService.onResponse(false);
        }
    }
}

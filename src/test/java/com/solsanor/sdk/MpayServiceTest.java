/*
 * Tests MpayService and the services for each pay method, all through one callback that stores the
 * last response. request() builds a request whose hash is MpayUtil.genHash over the seventeen
 * named fields and the salt. pay() runs a payment against a local server and waits on the main
 * looper for the callback. It returns the code plus any error message. payWith() calls a service
 * directly and returns the code only if the callback has already run; otherwise it returns null.
 */
package com.solsanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.solsanor.sdk.pay.alipay.AlipayService;
import com.solsanor.sdk.pay.atome.AtomePaymentActivity;
import com.solsanor.sdk.pay.atome.AtomeService;
import com.solsanor.sdk.pay.octopus.OctopusPaymentActivity;
import com.solsanor.sdk.pay.octopus.OctopusService;
import com.solsanor.sdk.pay.tapngo.TapNGoService;
import com.solsanor.sdk.pay.wechatpay.WechatPayService;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.LocalServer;
import server.MpayServer;
import support.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MpayServiceTest {
    /**
     * Matches the value array in request() index by index, so both must keep the same order and
     * length.
     */
    static final String[] FIELDS = {"version", "merchantid", "merchant_tid", "ordernum", "datetime", "amt", "currency",
            "paymethod", "customizeddata", "returnurl", "notifyurl", "locale", "storeid", "cardnum",
            "extrafield1", "extrafield2", "extrafield3"};
    MpayPay.Response response;
    /**
     * Robolectric builds and sets up a real Activity for the services to start other activities
     * from.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final MpayPay.Callback record = new MpayPay.Callback() {
        @Override
        public void onResponse(MpayPay.Response paymentResponse) {
            response = paymentResponse;
        }
    };

    static MpayPay.Request request(String payMethod, String hashCode) {
        // Index 7 is the pay method and index 13 the card number. The hashCode argument lets a
        // test sign with a code the server does not have.
        String[] v = {"1", "M1", "T1", "O1", "20260101000000", "1.00", "HKD", payMethod, "", "", "", "en", "", "4111111111111111", "", "", ""};
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < FIELDS.length; i++) fields.put(FIELDS[i], v[i]);
        // The hash covers the same values passed to the constructor; changing one but not the
        // other would break the signature.
        return new MpayPay.Request(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12],
                v[13], v[14], v[15], v[16], "salt", MpayUtil.genHash(fields, hashCode, "salt"));
    }

    String pay(String domainUrl, MpayPay.Request request) throws InterruptedException {
        response = null;
        new MpayService(domainUrl).pay(activity, request, record);
        MainLooper.runUntil(() -> response != null, 30);
        // Gives for example "CA01" alone, or "CA01" then a space and the error message.
        return response.getRspCode() + (response.getErrorMessage() == null ? "" : " " + response.getErrorMessage());
    }

    String payWith(PaymentService service, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        response = null;
        service.pay(activity, params, record);
        // null means the service has not answered yet, as when it starts another activity and
        // waits for its return.
        return response == null ? null : response.getRspCode();
    }

    @Test
    public void paysWithTheMethodOfTheServersReply() throws Exception {
        MpayServer server = new MpayServer();
        server.addMerchant("M1", "hash-code", null, null, null);
        try {
            MpayPay.Request alipay = request("23", "hash-code");
            // The server's reply picks the service that pays. The test expects CA03 for method 23
            // and CA02 for method 42.
            assertEquals("CA03", pay(server.domainUrl(), alipay));
            assertEquals("CA02", pay(server.domainUrl(), request("42", "hash-code")));
            // No log line may hold the card number or the request's hash.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, item.msg.contains("4111111111111111") || item.msg.contains(alipay.getHash()));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresBeforePayingAreCA01() throws Exception {
        MpayServer server = new MpayServer();
        server.addMerchant("M1", "hash-code", null, null, null);
        // Answers the pay request path with HTML, so the reply cannot be read as JSON.
        LocalServer notJson = new LocalServer(0, "/MPayMobi/PayRequest.jsp") {
            @Override
            protected String answer(HttpExchange exchange, String body) {
                return "<html>maintenance</html>";
            }
        };
        try {
            assertEquals("CA01 Unsupported pay method:99", pay(server.domainUrl(), request("99", "hash-code")));
            // Signing with a hash code the server does not have gives the connection error
            // message.
            assertEquals("CA01 Can't connection to mPay payment", pay(server.domainUrl(), request("23", "other-code")));
            // Only the first four characters, the code, are compared.
            assertEquals("CA01", pay("http://127.0.0.1:" + notJson.port(), request("23", "hash-code")).substring(0, 4));
        } finally {
            server.stop();
            notJson.stop();
        }
    }

    @Test
    public void hashIsSha256OfSaltValuesInKeyOrderAndHashCode() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("C", "3");
        // Worked example: salt S, then the values in plain key order (C, a, b gives 3, 1, 2), then
        // hash code H. The result is SHA-256 of that text as 64 lowercase hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("S312H".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new BigInteger(1, digest)), MpayUtil.genHash(params, "H", "S"));
    }

    @Test
    public void alipayStatusesMapToCodes() {
        try {
            // The next result status is set first. The test expects 9000 to give 100 and 4000 to
            // give CA02.
            PayTask.setResultStatus("9000");
            assertEquals("100", payWith(new AlipayService(), "orderInfo", "o"));
            PayTask.setResultStatus("4000");
            assertEquals("CA02", payWith(new AlipayService(), "orderInfo", "o"));
        } finally {
            // Reset in finally, so the status goes back to 6001 even after a failed assertion; the
            // line below expects 6001 to give CA03.
            PayTask.setResultStatus("6001");
        }
        assertEquals("CA03", payWith(new AlipayService(), "orderInfo", "o"));
    }

    @Test
    public void octopusPaysThroughItsAppAndReportsTheReturn() {
        // A blank app URL is refused at once with CA01. A real URL gives CA02 while the package
        // below is not installed.
        assertEquals("CA01", payWith(new OctopusService(), "octopusappurl", " "));
        assertEquals("CA02", payWith(new OctopusService(), "octopusappurl", "octopus://pay"));
        PackageInfo app = new PackageInfo();
        app.packageName = "com.octopuscards.nfc_reader";
        // With the package installed, the service starts OctopusPaymentActivity instead of
        // answering, so payWith returns null.
        shadowOf(activity.getPackageManager()).installPackage(app);
        assertEquals(null, payWith(new OctopusService(), "octopusappurl", "octopus://pay?o=1"));
        // The activity is built from the intent the service started, and it in turn starts the app
        // with the given URL as data.
        OctopusPaymentActivity octopus = Robolectric.buildActivity(OctopusPaymentActivity.class,
                shadowOf(activity).getNextStartedActivity()).create().get();
        Intent appIntent = shadowOf(octopus).getNextStartedActivity();
        assertEquals(Uri.parse("octopus://pay?o=1"), appIntent.getData());
        // Even RESULT_CANCELED from the app is reported as 100.
        shadowOf(octopus).receiveResult(appIntent, Activity.RESULT_CANCELED, null);
        assertEquals("100", response.getRspCode());
        // Creating the activity with an empty intent reports CA02.
        Robolectric.buildActivity(OctopusPaymentActivity.class, new Intent()).create();
        assertEquals("CA02", response.getRspCode());
    }

    @Test
    public void atomeReportsItsReturnLink() {
        // Without appPaymentUrl the service answers CA01 at once. With it, nothing is answered
        // until the return link opens AtomePaymentActivity.
        assertEquals("CA01", payWith(new AtomeService(), "merchantReferenceId", "O1"));
        assertEquals(null, payWith(new AtomeService(), "appPaymentUrl", "https://atome.invalid/p"));
        // The test expects rspcode 100 from the link to be passed on, but CA03 to be reported as
        // CA02.
        Robolectric.buildActivity(AtomePaymentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("shop://atome?rspcode=100"))).create();
        assertEquals("100", response.getRspCode());
        Robolectric.buildActivity(AtomePaymentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("shop://atome?rspcode=CA03"))).create();
        assertEquals("CA02", response.getRspCode());
        // Cleared so the next assertion proves a new callback ran for the empty intent.
        response = null;
        Robolectric.buildActivity(AtomePaymentActivity.class, new Intent()).create();
        assertEquals("CA02", response.getRspCode());
    }

    @Test
    public void tapNGoRefusesAnInvalidStatementAndWechatARefusedRequest() {
        // The statement is checked before any request; the error message carries the validation
        // result's name.
        assertEquals("CA01", payWith(new TapNGoService(), "appId", "A", "totalPrice", "1", "currency", "HKD"));
        assertEquals("INVALID_APP_ID", response.getErrorMessage());
        // A request with only appid comes back as CA02.
        assertEquals("CA02", payWith(new WechatPayService(), "appid", "wx1"));
    }
}

/*
 * Drives one payment per method code through MpayService inside Robolectric and prints each reply.
 * run() first creates one RSA key pair and one random apiKey, registers the merchant with the
 * pay-auth gateway (private key) and the mPay server (public key), and points PaymentAuthApi at
 * the gateway. pay() builds and hashes the request and starts service.pay. When a payer step is
 * given, it then plays the payer's part in the opened app. Finally pay() pumps the main looper
 * until the callback fills the shared response field. Payments must run one after another, because
 * each pay() resets and reads that field in turn.
 */
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.atome.sdk.AtomeSDK;
import com.qualevia.tapngosdk.api.PaymentAuthApi;
import com.solsanor.sdk.MpayPay;
import com.solsanor.sdk.MpayService;
import com.solsanor.sdk.MpayUtil;
import com.solsanor.sdk.pay.atome.AtomePaymentActivity;
import com.solsanor.sdk.pay.octopus.OctopusPaymentActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import server.MpayServer;
import server.PayAuthGateway;
import support.MainLooper;

/**
 * A merchant app paying through each method of the mPay SDK, against the mPay server and pay-auth
 * gateway stand-ins. Run: mvn -q test -Dtest=MpayExample
 */
@RunWith(RobolectricTestRunner.class)
public class MpayExample {
    /**
     * Field names in the same order as the values array in pay(): index i of one matches index i
     * of the other, and the map built from them is what the hash covers.
     */
    static final String[] FIELDS = {"version", "merchantid", "merchant_tid", "ordernum", "datetime", "amt",
            "currency", "paymethod", "customizeddata", "returnurl", "notifyurl", "locale", "storeid", "cardnum",
            "extrafield1", "extrafield2", "extrafield3"};
    /**
     * Written by the payment callback and polled by pay(). One field serves all payments, so pay()
     * clears it before each one.
     */
    private MpayPay.Response response;

    @Test
    public void run() throws Exception {
        // The private half goes to the gateway and the Base64 public half to the mPay server, so
        // the two servers hold matching halves of one key pair.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(4096);
        KeyPair keys = generator.generateKeyPair();
        // 64 random bytes, Base64-encoded, become the apiKey that both servers are given for the
        // merchant.
        byte[] secret = new byte[64];
        new SecureRandom().nextBytes(secret);
        String apiKey = Base64.getEncoder().encodeToString(secret);
        PayAuthGateway gateway = new PayAuthGateway();
        gateway.addMerchant("TAPNGO0001", apiKey, Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        // The property outranks the sandbox flag in PaymentAuthApi.getUrl(), so every pay-auth
        // request in this run reaches the local gateway.
        System.setProperty(PaymentAuthApi.URL_PROPERTY, gateway.url());
        MpayServer mpay = new MpayServer();
        mpay.addMerchant("M001", "merchant-hash-code", "TAPNGO0001", apiKey,
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        MpayService service = new MpayService(mpay.domainUrl(), MpayService.Env.TESTING);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("Alipay: " + pay(service, activity, "23", null));

        PackageInfo octopusApp = new PackageInfo();
        octopusApp.packageName = "com.octopuscards.nfc_reader";
        // Registers a package under that name with the shadow package manager, so the package
        // manager reports that app as installed.
        shadowOf(activity.getPackageManager()).installPackage(octopusApp);
        System.out.println("Octopus: " + pay(service, activity, "27", () -> {
            // Waits for the SDK to start its payment activity. It then builds that activity from
            // the recorded intent and answers the app launch it makes with RESULT_OK.
            MainLooper.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30);
            OctopusPaymentActivity octopus = Robolectric.buildActivity(OctopusPaymentActivity.class,
                    shadowOf(activity).getNextStartedActivity()).create().get();
            Intent octopusAppIntent = shadowOf(octopus).getNextStartedActivity();
            System.out.println("  opened " + octopusAppIntent.getData());
            shadowOf(octopus).receiveResult(octopusAppIntent, Activity.RESULT_OK, new Intent());
        }));

        System.out.println("Tap & Go: " + pay(service, activity, "61", null));

        System.out.println("Atome: " + pay(service, activity, "58", () -> {
            // Waits until a payment URL has been handed over, then opens the return activity with
            // a deep link carrying rspcode=100.
            MainLooper.runUntil(() -> AtomeSDK.getPaymentUrl() != null, 30);
            System.out.println("  handed to Atome: " + AtomeSDK.getPaymentUrl());
            Robolectric.buildActivity(AtomePaymentActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("shopapp://atome/return?rspcode=100"))).create();
        }));

        System.out.println("WeChat Pay: " + pay(service, activity, "42", null));
        // Prints whatever reply the service gives for a method code not used above.
        System.out.println("unknown method 99: " + pay(service, activity, "99", null));
        mpay.stop();
        gateway.stop();
    }

    interface PayerStep {
        void run() throws Exception;
    }

    /**
     * Pays for one order with the given method; payer, when given, is what the payer does in the
     * payment app.
     */
    private MpayPay.Response pay(MpayService service, Activity activity, String payMethod, PayerStep payer)
            throws Exception {
        // Values line up with FIELDS by index. The order number embeds the method code, e.g.
        // ORDER27, so each payment has its own.
        String[] values = {"1", "M001", "T01", "ORDER" + payMethod, "20261216120000", "88.00", "HKD", payMethod,
                "table 7", "https://shop.example/return", "https://shop.example/notify", "en", "S1", "", "", "", ""};
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < FIELDS.length; i++) fields.put(FIELDS[i], values[i]);
        // The salt also differs per method and is passed both in the request and to the hash.
        String salt = "salt" + payMethod;
        MpayPay.Request request = new MpayPay.Request(values[0], values[1], values[2], values[3], values[4],
                values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12],
                values[13], values[14], values[15], values[16], salt,
                MpayUtil.genHash(fields, "merchant-hash-code", salt));
        // Cleared so that a reply from the previous payment cannot end this wait early.
        response = null;
        service.pay(activity, request, new MpayPay.Callback() {
            @Override
            public void onResponse(MpayPay.Response paymentResponse) {
                response = paymentResponse;
            }
        });
        // The payer step runs only after service.pay has started, because it waits for what that
        // call opens.
        if (payer != null) payer.run();
        MainLooper.runUntil(() -> response != null, 30);
        return response;
    }
}

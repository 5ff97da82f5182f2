/*
 * Tests the pay statements: the order and bounds of validation, the encrypted payload, and a full
 * authorization against a local gateway. makeKeys() makes one RSA pair per class and stores both
 * keys as Base64 of their encoded form, so statements encrypt with one and the test or gateway
 * decrypts with the other. authorize() clears outcome and passes a listener that records success
 * or failure as a three-string array. It then waits on the main looper until outcome is set.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.api.PaymentAuthApi;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.cipher.spi.RSACipher;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PayAuthGateway;
import support.MainLooper;

import static com.qualevia.tapngosdk.elements.PayStateValidationResult.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayStatementTest {
    static final String APP_ID = "MERCHANT01";
    /**
     * An 88-character key passes validation in these tests, while "short" fails.
     */
    static final String API_KEY = "k".repeat(88);
    static String publicKey;
    static String privateKey;
    String[] outcome;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Made once in @BeforeClass, since a 4096-bit pair is slow to generate.
        generator.initialize(4096);
        KeyPair keys = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
    }

    /**
     * Every statement built here shares the valid keys, order ORDER-1 and type SINGLE, so only the
     * probed fields vary.
     */
    static SinglePayStatement single(String appId, String extra, String remark, double price, String currency, String notifyUrl) {
        return new SinglePayStatement(appId, API_KEY, publicKey, "ORDER-1", PaymentType.SINGLE, extra, remark, price, currency, notifyUrl);
    }

    @Test
    public void validatesEachKindOfStatement() {
        // Lowercase hkd is accepted; the payload test shows it sent as HKD.
        assertEquals(VALID, single(APP_ID, null, null, 1, "hkd", null).validPayState());
        assertEquals(VALID, new RecurrentPayStatement(APP_ID, API_KEY, publicKey, "R", PaymentType.RECURRENT, null, null, "HKD").validPayState());
        assertEquals(VALID, new SingleAndRecurrentPayStatement(APP_ID, API_KEY, publicKey, "S", PaymentType.SINGLE_AND_RECURRENT, null, null, 1, "HKD", null).validPayState());
    }

    @Test
    public void checksRunInOrderWithTheirBounds() {
        // Each line makes the check reported on the line before pass and leaves the later fields
        // bad, so the results show the order of the checks. Here MERCHANT1 has nine characters
        // against MERCHANT01's ten, and the app ID wins over the bad API key.
        assertEquals(INVALID_APP_ID, new SinglePayStatement("MERCHANT1", "short", publicKey, "", null, null, null, 0, "X", null).validPayState());
        assertEquals(INVALID_API_KEY, new SinglePayStatement(APP_ID, "short", "short", "", null, null, null, 0, "X", null).validPayState());
        assertEquals(INVALID_PUBLIC_KEY, new SinglePayStatement(APP_ID, API_KEY, "short", "", null, null, null, 0, "X", null).validPayState());
        assertEquals(INVALID_MERTRADE_NO, new SinglePayStatement(APP_ID, API_KEY, publicKey, "", null, null, null, 0, "X", null).validPayState());
        // A 65-character trade number fails. 64 passes, so the next line reaches the null payment
        // type.
        assertEquals(INVALID_MERTRADE_NO, new SinglePayStatement(APP_ID, API_KEY, publicKey, "x".repeat(65), PaymentType.SINGLE, null, null, 1, "HKD", null).validPayState());
        assertEquals(INVALID_PAYMENT_TYPE, new SinglePayStatement(APP_ID, API_KEY, publicKey, "x".repeat(64), null, null, null, 0, "X", null).validPayState());
        // Extra of 4001 characters fails. 4000 passes, so the next line reaches the remark, where
        // 81 characters fail.
        assertEquals(INVALID_EXTRA, single(APP_ID, "e".repeat(4001), null, 0, "X", null).validPayState());
        assertEquals(INVALID_REMARK, single(APP_ID, "e".repeat(4000), "r".repeat(81), 0, "X", null).validPayState());
        // The remark is trimmed before its length is checked: 80 characters wrapped in spaces and
        // a newline pass, so the zero price is reported.
        assertEquals(INVALID_TOTAL_PRICE, single(APP_ID, null, "  " + "r".repeat(80) + "\n", 0, "X", null).validPayState());
        // 100000000.00 is over the limit. 99999999.99 passes, and the next line fails on the
        // two-letter currency instead.
        assertEquals(INVALID_TOTAL_PRICE, single(APP_ID, null, null, 100000000.00, "HKD", null).validPayState());
        assertEquals(INVALID_CURRENCY, single(APP_ID, null, null, 99999999.99, "HK", null).validPayState());
        // A notify URL of 81 characters fails.
        assertEquals(INVALID_NOTIFYURL, single(APP_ID, null, null, 5, "HKD", "u".repeat(81)).validPayState());
        // Four letters fail the currency check just as two do.
        assertEquals(INVALID_CURRENCY, new RecurrentPayStatement(APP_ID, API_KEY, publicKey, "R", PaymentType.RECURRENT, null, null, "HKDX").validPayState());
    }

    @Test
    public void payloadDecryptsToTheStatementFields() throws Exception {
        Locale previous = Locale.getDefault();
        // Under a German default locale, comma decimals are usual, so this checks that totalPrice
        // still comes out as 1234.50 and lang as en.
        Locale.setDefault(Locale.GERMANY);
        try {
            String payload = single(APP_ID, null, " gift ", 1234.5, "hkd", "https://shop/notify").getPayload();
            // The MIME decoder also accepts the payload if it is wrapped into lines. Decrypting
            // with the private key, using the same OAEP setting, recovers the JSON.
            byte[] plain = new RSACipher(RSACipher.RSAAlgorithm.RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING, null, privateKey)
                    .decrypt(Base64.getMimeDecoder().decode(payload));
            JSONObject json = new JSONObject(new String(plain, "UTF-8"));
            assertEquals("ORDER-1", json.getString("merTradeNo"));
            // 1234.5 is written with two decimals.
            assertEquals("1234.50", json.getString("totalPrice"));
            assertEquals("HKD", json.getString("currency"));
            // The remark " gift " is sent trimmed.
            assertEquals("gift", json.getString("remark"));
            assertEquals("en", json.getString("lang"));
            // A public key made of one repeated character is no valid key encoding. getPayload
            // must throw a RuntimeException whose cause's cause is InvalidKeyException.
            SinglePayStatement malformedKey = new SinglePayStatement(APP_ID, API_KEY, "A".repeat(736), "ORDER-1", PaymentType.SINGLE, null, null, 1, "HKD", null);
            assertTrue(assertThrows(RuntimeException.class, malformedKey::getPayload).getCause().getCause() instanceof InvalidKeyException);
        } finally {
            // Restored in finally, so a failed assertion leaves no other test with the German
            // locale.
            Locale.setDefault(previous);
        }
    }

    @Test
    public void authorizesThroughTheGateway() throws Exception {
        PayAuthGateway gateway = new PayAuthGateway();
        // The gateway gets the merchant's API key and the private key matching the public key the
        // statements encrypt with.
        gateway.addMerchant(APP_ID, API_KEY, privateKey);
        System.setProperty(PaymentAuthApi.URL_PROPERTY, gateway.url());
        try {
            // A success records its result code and the paymentInfoId the gateway returns.
            authorize(single(APP_ID, "x", null, 10, "HKD", null));
            assertEquals("success", outcome[0]);
            assertEquals("0", outcome[1]);
            assertNotNull(outcome[2]);
            // A different 88-character API key still passes local validation, so the request
            // reaches the gateway. The failure callback then reports ORDER-2.
            authorize(new SinglePayStatement(APP_ID, "w".repeat(88), publicKey, "ORDER-2", PaymentType.SINGLE, null, null, 10, "HKD", null));
            assertEquals("fail", outcome[0]);
            assertEquals("ORDER-2", outcome[2]);
        } finally {
            // Stopped and cleared in finally, so no server or URL property outlives this test.
            gateway.stop();
            System.clearProperty(PaymentAuthApi.URL_PROPERTY);
        }
    }

    void authorize(IPayStatement statement) throws InterruptedException {
        outcome = null;
        Context context = RuntimeEnvironment.getApplication();
        statement.authPayment(new IAuthPaymentListener() {
            @Override
            public void authPaymentSuccess(String resultCode, String messageEn, String messageZh, String paymentInfoId, String appId, String merTradeNo) {
                outcome = new String[]{"success", resultCode, paymentInfoId};
            }

            @Override
            public void authPaymentFail(String resultCode, String messageEn, String messageZh, String merTradeNo) {
                outcome = new String[]{"fail", resultCode, merTradeNo};
            }
        }, context);
        MainLooper.runUntil(() -> outcome != null, 30);
    }
}

/*
 * Tests the payment-authorization client: how the request is signed, how a reply's signature
 * decides its result code, how the URL is picked, and the codes for network failures. The network
 * tests point the client at a loopback socket through the URL system property. They then wait with
 * MainLooper.runUntil until the listener has set response. clear() drops the property and the
 * sandbox flag after each test, so one test's settings never reach the next.
 */
package com.qualevia.tapngosdk.api;

import com.qualevia.tapngosdk.api.request.PaymentAuthApiRequest;
import com.qualevia.tapngosdk.api.response.ApiResponse;
import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.SignGenerator;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.MainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentAuthApiTest {
    static final String KEY = "secret-api-key";
    ApiResponse response;

    @After
    public void clear() {
        System.clearProperty(PaymentAuthApi.URL_PROPERTY);
        PaymentAuthApi.sandbox = false;
    }

    @Test
    public void requestSignsEverySentFieldSortedWithoutTheApiKey() {
        PaymentAuthApiRequest request = new PaymentAuthApiRequest("APP", KEY, "T1", "P", PaymentType.SINGLE, "ex", "1.0.0");
        HashMap<String, String> params = request.params;
        assertFalse(params.containsValue(KEY));
        // The expected text holds the sent fields sorted by key and joined as key=value with &. It
        // leaves out the API key and sign itself; appId appears again as payInitiator.
        String expected = "appId=APP&extra=ex&merTradeNo=T1&os=A&osVersion=" + Constants.getOSVersion()
                + "&payInitiator=APP&payload=P&paymentType=SINGLE&sdkVersion=1.0.0";
        assertEquals(new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, KEY).generateSignatureForString(expected),
                params.get("sign"));
        // A null extra is left out of params, not sent empty.
        assertFalse(new PaymentAuthApiRequest("APP", KEY, "T1", null, PaymentType.SINGLE, null, "1").params.containsKey("extra"));
    }

    @Test
    public void replySignDecidesBetweenGatewayCodeAndSignatureError() throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("resultCode", "0");
        fields.put("paymentInfoId", "P9");
        fields.put("merTradeNo", "T1");
        JSONObject reply = new JSONObject(fields);
        // The sign is computed over the three fields before it is put in, so the reply verifies
        // under KEY.
        reply.put("sign", new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, KEY).generateSignature(fields));
        ApiResponse good = PaymentAuthApi.readReply(reply, KEY);
        assertTrue(good.responseSuccess);
        assertEquals("0", good.resultCode);
        assertEquals("P9", ((com.qualevia.tapngosdk.api.response.PaymentAuthResponse) good).paymentInfoId);
        // Changing a signed field afterwards breaks verification, and the reply's own resultCode
        // must then give way to the signature error code.
        reply.put("resultCode", "1");
        ApiResponse tampered = PaymentAuthApi.readReply(reply, KEY);
        assertFalse(tampered.responseSuccess);
        assertEquals(Constants.API_ERRORCODE_SIGNATURE, tampered.resultCode);
    }

    @Test
    public void urlIsProductionSandboxOrTheProperty() {
        assertEquals(Constants.PAYMENT_AUTH_API_PROD_URL, PaymentAuthApi.getUrl());
        PaymentAuthApi.sandbox = true;
        assertEquals(Constants.PAYMENT_AUTH_API_SANDBOX_URL, PaymentAuthApi.getUrl());
        // sandbox is still true here, so the property overrides both fixed URLs.
        System.setProperty(PaymentAuthApi.URL_PROPERTY, "http://127.0.0.1:1/x");
        assertEquals("http://127.0.0.1:1/x", PaymentAuthApi.getUrl());
    }

    @Test
    public void silentServerIsATimeoutAndAClosedPortUnknown() throws Exception {
        // On loopback with a backlog of 5, the connection completes but nothing ever answers, so
        // the call has to end in the timeout code.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            assertEquals(Constants.API_ERRORCODE_TIMEOUT, call("http://127.0.0.1:" + silent.getLocalPort() + "/").resultCode);
        }
        int closedPort;
        // Closing the socket at the end of the block frees the port, so the next call is refused;
        // the test expects the unknown code and no English message.
        try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ApiResponse unknown = call("http://127.0.0.1:" + closedPort + "/");
        assertEquals(Constants.API_ERRORCODE_UNKNOWN, unknown.resultCode);
        assertNull(unknown.messageEn);
    }

    ApiResponse call(String url) throws InterruptedException {
        System.setProperty(PaymentAuthApi.URL_PROPERTY, url);
        response = null;
        // The listener stores the reply in response, which runUntil polls for.
        new PaymentAuthApi(r -> response = r, RuntimeEnvironment.getApplication())
                .call(new PaymentAuthApiRequest("APP", KEY, "T1", "P", PaymentType.SINGLE, null, "1"));
        MainLooper.runUntil(() -> response != null, 30);
        return response;
    }
}

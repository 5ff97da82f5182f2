/*
 * Sends an mPay payment request and passes the reply to the matching wallet service. `pay` starts
 * a background thread and looks up a `PaymentService` in a static map by pay method code. It then
 * posts the request fields as a form to the domain's `PayRequest.jsp` and flattens the JSON reply
 * into a string map for the chosen service. The `Env` given at construction becomes that service's
 * testing flag before each payment. Any failure before or during the hand-off comes back to the
 * callback as a CA01 response.
 */
package com.solsanor.sdk;

import android.app.Activity;
import android.util.Log;

import com.solsanor.sdk.pay.alipay.AlipayService;
import com.solsanor.sdk.pay.atome.AtomeService;
import com.solsanor.sdk.pay.octopus.OctopusService;
import com.solsanor.sdk.pay.tapngo.TapNGoService;
import com.solsanor.sdk.pay.wechatpay.WechatPayService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MpayService {

    private static final String TAG = "mPay Service";

    /**
     * TESTING makes `pay` call `setEnv(true)` on the wallet service; PRODUCTION passes false and
     * is the default.
     */
    public static enum Env {
        TESTING,
        PRODUCTION
    }

    /**
     * Joined directly to "/MPayMobi/PayRequest.jsp", so a trailing slash here gives a double slash
     * in the request URL.
     */
    private String domainUrl;
    private Env env = Env.PRODUCTION;

    /**
     * Static, so every `MpayService` shares these service objects and each is reused for every
     * payment with its code. Codes 23 and 36 both go to Alipay, through separate instances. Any
     * other code is rejected in `pay` before a network call.
     */
    private static Map<String, PaymentService> paymentServiceMap = new HashMap<String, PaymentService>();

    static {
        paymentServiceMap.put("42", new WechatPayService());
        paymentServiceMap.put("23", new AlipayService());
        paymentServiceMap.put("36", new AlipayService());
        paymentServiceMap.put("27", new OctopusService());
        paymentServiceMap.put("61", new TapNGoService());
        paymentServiceMap.put("58", new AtomeService()); //Atome
    }

    /**
     * Defaults to production.
     */
    public MpayService(String domainUrl) {
        this(domainUrl, Env.PRODUCTION);
    }

    public MpayService(String domainUrl, Env env) {
        this.domainUrl = domainUrl;
        this.env = env;
    }

    /**
     * Posts every request field, under its lowercase wire name, as a URL-encoded form and returns
     * the raw response body. A non-200 status throws `IOException`. The response and client are
     * closed in `finally` on every path, including failures.
     */
    private String doMPayPaymentRequest(MpayPay.Request payRequest) throws IOException, ParseException {
        String version = payRequest.getVersion();
        String merchantId = payRequest.getMerchantId();
        String merchantTId = payRequest.getMerchantTId();
        String orderNum = payRequest.getOrderNum();
        String datetime = payRequest.getDatetime();
        String amt = payRequest.getAmt();
        String currency = payRequest.getCurrency();
        String payMethod = payRequest.getPayMethod();
        String cardNum = payRequest.getCardNum();
        String locale = payRequest.getLocale();
        String returnUrl = payRequest.getReturnUrl();
        String notifyUrl = payRequest.getNotifyUrl();
        String customizedData = payRequest.getCustomizedData();
        String storeId = payRequest.getStoreId();
        String extraField1 = payRequest.getExtraField1();
        String extraField2 = payRequest.getExtraField2();
        String extraField3 = payRequest.getExtraField3();
        String salt = payRequest.getSalt();
        String hash = payRequest.getHash();

        String payRequestUrl = this.domainUrl + "/MPayMobi/PayRequest.jsp";
        Log.d(TAG, "mPay pay request URL:" + payRequestUrl);
        // A new client per call that is closed afterwards, so connections are not reused between
        // payments.
        CloseableHttpClient client = HttpClients.createDefault();
        HttpUriRequestBase request = new HttpPost(payRequestUrl);
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("version", version));
        formParams.add(new BasicNameValuePair("merchantid", merchantId));
        formParams.add(new BasicNameValuePair("merchant_tid", merchantTId));
        formParams.add(new BasicNameValuePair("ordernum", orderNum));
        formParams.add(new BasicNameValuePair("datetime", datetime));
        formParams.add(new BasicNameValuePair("amt", amt));
        formParams.add(new BasicNameValuePair("currency", currency));
        formParams.add(new BasicNameValuePair("paymethod", payMethod));
        formParams.add(new BasicNameValuePair("customizeddata", customizedData));
        formParams.add(new BasicNameValuePair("returnurl", returnUrl));
        formParams.add(new BasicNameValuePair("notifyurl", notifyUrl));
        formParams.add(new BasicNameValuePair("locale", locale));
        formParams.add(new BasicNameValuePair("storeid", storeId));
        formParams.add(new BasicNameValuePair("cardnum", cardNum));
        formParams.add(new BasicNameValuePair("extrafield1", extraField1));
        formParams.add(new BasicNameValuePair("extrafield2", extraField2));
        formParams.add(new BasicNameValuePair("extrafield3", extraField3));
        formParams.add(new BasicNameValuePair("salt", salt));
        formParams.add(new BasicNameValuePair("hash", hash));
        request.setEntity(new UrlEncodedFormEntity(formParams));

        // The card number, salt and hash are masked below; every other field is logged in plain
        // text.
        Log.d(TAG, "mPay pay request paramters:");
        for (NameValuePair formParam : formParams) {
            // the card number, salt and hash stay out of the log
            boolean secret = Arrays.asList("cardnum", "salt", "hash").contains(formParam.getName());
            Log.d(TAG, formParam.getName() + ":" + (secret ? "***" : formParam.getValue()));
        }
        // Starts as null so `finally` closes the response only if `execute` returned one.
        CloseableHttpResponse response = null;
        try {
            response = client.execute(request);
            Log.d(TAG, "mPay pay response status code:" + response.getCode());
            // Only exactly 200 counts as success; any other status, including other 2xx codes, is
            // treated as a failure to connect.
            if (response.getCode() != 200) {
                throw new IOException("Can't connection to mPay payment");
            }
            String payResponse = EntityUtils.toString(response.getEntity());
            Log.d(TAG, "mPay pay response:" + payResponse);
            return payResponse;
        } finally {
            if (response != null) {
                response.close();
            }
            client.close();
        }
    }

    /**
     * Returns at once and does all the work on a new thread, so the callback never runs on the UI
     * thread here. Callers must switch threads before touching views.
     */
    public void pay(final Activity activity, final MpayPay.Request request, final MpayPay.Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String payMethod = request.getPayMethod();
                    // Checked before the HTTP request, so an unsupported method costs no network
                    // call; the thrown `RuntimeException` is caught below and becomes CA01.
                    PaymentService paymentService = paymentServiceMap.get(payMethod);
                    if (paymentService == null) {
                        throw new RuntimeException("Unsupported pay method:" + payMethod);
                    }
                    String payResponse = doMPayPaymentRequest(request);
                    JSONObject jsonObject = new JSONObject(payResponse);
                    Map<String, String> params = new HashMap<String, String>();
                    // Copies each top-level key; `getString` turns non-string values, such as
                    // numbers or nested objects, into their string form.
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        params.put(key, jsonObject.getString(key));
                    }

                    // Set on every payment because the service instance is shared by all
                    // `MpayService` objects.
                    paymentService.setEnv(env == Env.TESTING);

                    // Forwards the wallet's response to the caller unchanged. Some services report
                    // later, from another component, through this same callback.
                    paymentService.pay(activity, params, new MpayPay.Callback() {
                        @Override
                        public void onResponse(MpayPay.Response response) {
                            callback.onResponse(response);
                        }
                    });
                } catch (IOException | ParseException | JSONException | RuntimeException e) {
                    e.printStackTrace();
                    // With no callback the failure is only printed.
                    if (callback != null) {
                        MpayPay.Response response = new MpayPay.Response();
                        // CA01 marks failures before the wallet takes over; the message is the
                        // exception's and may be null.
                        response.setRspCode("CA01");
                        response.setErrorMessage(e.getMessage());
                        callback.onResponse(response);
                    }
                }
            }
        }).start();
    }

}

package com.solsanor.sdk;

import ab.y_2;

import android.app.Activity;
import android.util.Log;

import cc.m_2;

import com.solsanor.sdk.pay.alipay.AlipayService;
import com.solsanor.sdk.pay.atome.AtomeService;
import com.solsanor.sdk.pay.octopus.OctopusService;
import com.solsanor.sdk.pay.tapngo.TapNGoService;
import com.solsanor.sdk.pay.wechatpay.WechatPayService;

import fb.b_2;
import fb.d_2;
import fb.h_2;

import hc.g_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vb.e_2;
import vb.k_2;

public class MpayService {

    private static final String TAG = "mPay Service";

    public static enum Env {
        TESTING,
        PRODUCTION
    }

    private String domainUrl;
    private Env env = Env.PRODUCTION;

    private static Map<String, PaymentService> paymentServiceMap = new HashMap<String, PaymentService>();

    static {
        paymentServiceMap.put("42", new WechatPayService());
        paymentServiceMap.put("23", new AlipayService());
        paymentServiceMap.put("36", new AlipayService());
        paymentServiceMap.put("27", new OctopusService());
        paymentServiceMap.put("61", new TapNGoService());
        paymentServiceMap.put("58", new AtomeService()); //Atome
    }

    public MpayService(String domainUrl) {
        this(domainUrl, Env.PRODUCTION);
    }

    public MpayService(String domainUrl, Env env) {
        this.domainUrl = domainUrl;
        this.env = env;
    }

    private String doMPayPaymentRequest(MpayPay.Request payRequest) throws IOException {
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
        e_2 client = k_2.a();
        d_2 request = new h_2(payRequestUrl);
        List<y_2> formParams = new ArrayList<y_2>();
        formParams.add(new m_2("version", version));
        formParams.add(new m_2("merchantid", merchantId));
        formParams.add(new m_2("merchant_tid", merchantTId));
        formParams.add(new m_2("ordernum", orderNum));
        formParams.add(new m_2("datetime", datetime));
        formParams.add(new m_2("amt", amt));
        formParams.add(new m_2("currency", currency));
        formParams.add(new m_2("paymethod", payMethod));
        formParams.add(new m_2("customizeddata", customizedData));
        formParams.add(new m_2("returnurl", returnUrl));
        formParams.add(new m_2("notifyurl", notifyUrl));
        formParams.add(new m_2("locale", locale));
        formParams.add(new m_2("storeid", storeId));
        formParams.add(new m_2("cardnum", cardNum));
        formParams.add(new m_2("extrafield1", extraField1));
        formParams.add(new m_2("extrafield2", extraField2));
        formParams.add(new m_2("extrafield3", extraField3));
        formParams.add(new m_2("salt", salt));
        formParams.add(new m_2("hash", hash));
        request.o(new eb.e_2(formParams));

        Log.d(TAG, "mPay pay request paramters:");
        for (y_2 formParam : formParams) {
            Log.d(TAG, formParam.getName() + ":" + formParam.getValue());
        }
        b_2 response = client.d(request);
        Log.d(TAG, "mPay pay response status code:" + response.W().c());
        if (response.W().c() != 200) {
            response.close();
            client.close();
            throw new IOException("Can't connection to mPay payment");
        }
        String payResponse = g_2.c(response.j());
        Log.d(TAG, "mPay pay response:" + payResponse);
        response.close();
        client.close();
        return payResponse;
    }

    public void pay(final Activity activity, final MpayPay.Request request, final MpayPay.Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String payMethod = request.getPayMethod();
                    PaymentService paymentService = paymentServiceMap.get(payMethod);
                    if (paymentService == null) {
                        throw new RuntimeException("Unsupported pay method:" + payMethod);
                    }
                    String payResponse = doMPayPaymentRequest(request);
                    JSONObject jsonObject = new JSONObject(payResponse);
                    Map<String, String> params = new HashMap<String, String>();
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        params.put(key, jsonObject.getString(key));
                    }

                    paymentService.setEnv(env == Env.TESTING);

                    paymentService.pay(activity, params, new MpayPay.Callback() {
                        @Override
                        public void onResponse(MpayPay.Response response) {
                            callback.onResponse(response);
                        }
                    });
                } catch (IOException | JSONException | RuntimeException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        MpayPay.Response response = new MpayPay.Response();
                        response.setRspCode("CA01");
                        response.setErrorMessage(e.getMessage());
                        callback.onResponse(response);
                    }
                }
            }
        }).start();
    }

}

package com.atome.sdk;

import android.app.Application;

/**
 * Stand-in for the Atome SDK: the Atome app is a payment app that can't be had here, so
 * setPaymentUrl opens nothing and the payment stays unpaid until the app's return link, with
 * rspcode=100, is opened.
 * It keeps the last URL that it was handed, for the host to see that the payment was handed on.
 */
public class AtomeSDK {
    private static String paymentUrl;

    public void init(Application application) {
    }

    public void setPaymentUrl(String url) {
        paymentUrl = url;
    }

    public static String getPaymentUrl() {
        return paymentUrl;
    }
}

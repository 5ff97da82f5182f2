package com.atome.sdk;

import android.app.Application;

/**
 * Stand-in for the Atome SDK: the Atome app is a payment app that can't be had here, so
 * setPaymentUrl opens nothing and the payment stays unpaid until the app's return link is opened.
 */
public class AtomeSDK {
    public void init(Application application) {
    }

    public void setPaymentUrl(String url) {
    }
}

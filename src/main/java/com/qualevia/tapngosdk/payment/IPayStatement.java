package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.elements.PayStateValidationResult;

/**
 * What a merchant app calls on a statement: check it, build its encrypted payload, and authorize
 * the payment.
 */
public interface IPayStatement {
    void authPayment(IAuthPaymentListener authPaymentListener, Context context);

    String getPayload();

    PayStateValidationResult validPayState();
}

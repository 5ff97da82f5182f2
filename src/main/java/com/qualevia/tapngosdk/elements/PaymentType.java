package com.qualevia.tapngosdk.elements;

/**
 * The kind of a statement. Its name is sent as the request's paymentType.
 */
public enum PaymentType {
    SINGLE,
    RECURRENT,
    SINGLE_AND_RECURRENT
}

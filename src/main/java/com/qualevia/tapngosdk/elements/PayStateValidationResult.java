package com.qualevia.tapngosdk.elements;

/**
 * The outcome of a statement's validPayState(): VALID, or the first check that failed.
 */
public enum PayStateValidationResult {
    VALID,
    INVALID_APP_ID,
    INVALID_API_KEY,
    INVALID_PUBLIC_KEY,
    INVALID_MERTRADE_NO,
    INVALID_PAYMENT_TYPE,
    INVALID_EXTRA,
    INVALID_REMARK,
    INVALID_TOTAL_PRICE,
    INVALID_CURRENCY,
    INVALID_NOTIFYURL
}

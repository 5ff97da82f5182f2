/*
 * Groups the data types for a payment exchange: a mutable Request that holds every outgoing field
 * as a String, a Response with the fields that come back, and an abstract Callback through which a
 * Response reaches the caller. These classes only store and print values. Nothing here validates,
 * formats, signs or sends them, so any required field, format or hash must be set by the code that
 * fills a Request. Both nested data classes are static, so they are created without an MpayPay
 * instance, as in new MpayPay.Request().
 */
package com.solsanor.sdk;

public class MpayPay {

    /**
     * Subclass it, often anonymously, and implement onResponse; because it is an abstract class
     * rather than an interface, it cannot be written as a lambda, and a subclass cannot extend any
     * other class.
     */
    public static abstract class Callback {
        public abstract void onResponse(Response paymentResponse);
    }

    /**
     * Plain holder for the payment parameters: each field starts null and keeps whatever a setter
     * or the full constructor gives it, null or empty strings included.
     */
    public static class Request {
        /**
         * Every field is a String, amt and datetime included, so each value is passed on exactly
         * as given, with no parsing or range check.
         */
        private String version;
        private String merchantId;
        private String merchantTId;

        private String orderNum;
        private String datetime;
        private String amt;
        private String currency;
        private String payMethod;

        private String customizedData;
        private String returnUrl;
        private String notifyUrl;
        private String locale;
        private String storeId;

        private String cardNum;
        private String extraField1;
        private String extraField2;
        private String extraField3;

        /**
         * salt and hash are stored like any other field; nothing in this class computes or checks
         * them.
         */
        private String salt;
        private String hash;

        /**
         * Leaves every field null so the object can be filled through the setters one at a time.
         */
        public Request() {
        }

        /**
         * Takes all nineteen fields by position, in the same order as the declarations; since
         * every parameter is a String, swapping two arguments still compiles and stores the values
         * in the wrong fields.
         */
        public Request(String version, String merchantId, String merchantTId, String orderNum, String datetime, String amt, String currency, String payMethod, String customizedData, String returnUrl, String notifyUrl, String locale, String storeId, String cardNum, String extraField1, String extraField2, String extraField3, String salt, String hash) {
            this.version = version;
            this.merchantId = merchantId;
            this.merchantTId = merchantTId;
            this.orderNum = orderNum;
            this.datetime = datetime;
            this.amt = amt;
            this.currency = currency;
            this.payMethod = payMethod;
            this.customizedData = customizedData;
            this.returnUrl = returnUrl;
            this.notifyUrl = notifyUrl;
            this.locale = locale;
            this.storeId = storeId;
            this.cardNum = cardNum;
            this.extraField1 = extraField1;
            this.extraField2 = extraField2;
            this.extraField3 = extraField3;
            this.salt = salt;
            this.hash = hash;
        }

        /**
         * Getters return the stored reference unchanged, so a field that was never set reads as
         * null.
         */
        public String getAmt() {
            return amt;
        }

        public String getCardNum() {
            return cardNum;
        }

        public String getCurrency() {
            return currency;
        }

        public String getCustomizedData() {
            return customizedData;
        }

        public String getDatetime() {
            return datetime;
        }

        public String getExtraField1() {
            return extraField1;
        }

        public String getExtraField2() {
            return extraField2;
        }

        public String getExtraField3() {
            return extraField3;
        }

        public String getHash() {
            return hash;
        }

        public String getLocale() {
            return locale;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getMerchantTId() {
            return merchantTId;
        }

        public String getNotifyUrl() {
            return notifyUrl;
        }

        public String getOrderNum() {
            return orderNum;
        }

        public String getPayMethod() {
            return payMethod;
        }

        public String getReturnUrl() {
            return returnUrl;
        }

        public String getSalt() {
            return salt;
        }

        public String getStoreId() {
            return storeId;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Setters overwrite without any check, so passing null clears a field and the last call
         * wins.
         */
        public void setAmt(String amt) {
            this.amt = amt;
        }

        public void setCardNum(String cardNum) {
            this.cardNum = cardNum;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setCustomizedData(String customizedData) {
            this.customizedData = customizedData;
        }

        public void setDatetime(String datetime) {
            this.datetime = datetime;
        }

        public void setExtraField1(String extraField1) {
            this.extraField1 = extraField1;
        }

        public void setExtraField2(String extraField2) {
            this.extraField2 = extraField2;
        }

        public void setExtraField3(String extraField3) {
            this.extraField3 = extraField3;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setMerchantTId(String merchantTId) {
            this.merchantTId = merchantTId;
        }

        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }

        public void setOrderNum(String orderNum) {
            this.orderNum = orderNum;
        }

        public void setPayMethod(String payMethod) {
            this.payMethod = payMethod;
        }

        public void setReturnUrl(String returnUrl) {
            this.returnUrl = returnUrl;
        }

        public void setSalt(String salt) {
            this.salt = salt;
        }

        public void setStoreId(String storeId) {
            this.storeId = storeId;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Lists all nineteen fields in declaration order, each in single quotes; string
         * concatenation prints an unset field as the text null, so a Request with only version "1"
         * set begins Request{version='1', merchantId='null', and so on.
         */
        @Override
        public String toString() {
            return "Request{" +
                    "version='" + version + '\'' +
                    ", merchantId='" + merchantId + '\'' +
                    ", merchantTId='" + merchantTId + '\'' +
                    ", orderNum='" + orderNum + '\'' +
                    ", datetime='" + datetime + '\'' +
                    ", amt='" + amt + '\'' +
                    ", currency='" + currency + '\'' +
                    ", payMethod='" + payMethod + '\'' +
                    ", customizedData='" + customizedData + '\'' +
                    ", returnUrl='" + returnUrl + '\'' +
                    ", notifyUrl='" + notifyUrl + '\'' +
                    ", locale='" + locale + '\'' +
                    ", storeId='" + storeId + '\'' +
                    ", cardNum='" + cardNum + '\'' +
                    ", extraField1='" + extraField1 + '\'' +
                    ", extraField2='" + extraField2 + '\'' +
                    ", extraField3='" + extraField3 + '\'' +
                    ", salt='" + salt + '\'' +
                    ", hash='" + hash + '\'' +
                    '}';
        }
    }

    /**
     * Holder for a payment result with only the implicit no-argument constructor, so it is filled
     * one field at a time through setters. Compared with Request it drops the merchant fields and
     * adds fields such as rspCode, status, remark and errorMessage.
     */
    public static class Response {
        /**
         * All seventeen fields are Strings that start null and stay null unless a setter assigns
         * them.
         */
        private String orderNum;
        private String sysDatetime;
        private String ref;
        private String amt;
        private String currency;
        private String settleDate;
        private String rspCode;
        private String customizedData;
        private String authCode;
        private String fiPostDt;
        private String payMethod;
        private String depositAmt;
        private String salt;
        private String hash;
        private String status;
        private String remark;
        /**
         * errorMessage and authCode are the only fields here that MpayQuery.Response lacks; the
         * other fifteen match it.
         */
        private String errorMessage;

        /**
         * Getters hand back the raw stored strings; values such as amt are not parsed, so
         * comparing or adding them is left to the caller.
         */
        public String getAmt() {
            return amt;
        }

        public String getAuthCode() {
            return authCode;
        }

        public String getCurrency() {
            return currency;
        }

        public String getCustomizedData() {
            return customizedData;
        }

        public String getDepositAmt() {
            return depositAmt;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getFiPostDt() {
            return fiPostDt;
        }

        public String getHash() {
            return hash;
        }

        public String getOrderNum() {
            return orderNum;
        }

        public String getPayMethod() {
            return payMethod;
        }

        public String getRef() {
            return ref;
        }

        public String getRemark() {
            return remark;
        }

        public String getRspCode() {
            return rspCode;
        }

        public String getSalt() {
            return salt;
        }

        public String getSettleDate() {
            return settleDate;
        }

        public String getStatus() {
            return status;
        }

        public String getSysDatetime() {
            return sysDatetime;
        }

        /**
         * Setters store values without validation; a hash or salt set here is kept as given and
         * not checked against the other fields.
         */
        public void setAmt(String amt) {
            this.amt = amt;
        }

        public void setAuthCode(String authCode) {
            this.authCode = authCode;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setCustomizedData(String customizedData) {
            this.customizedData = customizedData;
        }

        public void setDepositAmt(String depositAmt) {
            this.depositAmt = depositAmt;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void setFiPostDt(String fiPostDt) {
            this.fiPostDt = fiPostDt;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setOrderNum(String orderNum) {
            this.orderNum = orderNum;
        }

        public void setPayMethod(String payMethod) {
            this.payMethod = payMethod;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setRspCode(String rspCode) {
            this.rspCode = rspCode;
        }

        public void setSalt(String salt) {
            this.salt = salt;
        }

        public void setSettleDate(String settleDate) {
            this.settleDate = settleDate;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setSysDatetime(String sysDatetime) {
            this.sysDatetime = sysDatetime;
        }

        /**
         * Prints all seventeen fields in declaration order, quoted the same way as in Request, so
         * null shows as 'null' and an empty string as ''.
         */
        @Override
        public String toString() {
            return "Response{" +
                    "orderNum='" + orderNum + '\'' +
                    ", sysDatetime='" + sysDatetime + '\'' +
                    ", ref='" + ref + '\'' +
                    ", amt='" + amt + '\'' +
                    ", currency='" + currency + '\'' +
                    ", settleDate='" + settleDate + '\'' +
                    ", rspCode='" + rspCode + '\'' +
                    ", customizedData='" + customizedData + '\'' +
                    ", authCode='" + authCode + '\'' +
                    ", fiPostDt='" + fiPostDt + '\'' +
                    ", payMethod='" + payMethod + '\'' +
                    ", depositAmt='" + depositAmt + '\'' +
                    ", salt='" + salt + '\'' +
                    ", hash='" + hash + '\'' +
                    ", status='" + status + '\'' +
                    ", remark='" + remark + '\'' +
                    ", errorMessage='" + errorMessage + '\'' +
                    '}';
        }
    }
}

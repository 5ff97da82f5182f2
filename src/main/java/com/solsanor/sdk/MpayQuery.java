/*
 * Groups the data types for an order query: a Request with the eight fields sent for a lookup, a
 * Response with the fields returned, and an abstract Callback that receives that Response. Like
 * the payment types, they only hold and print String values and contain no validation, signing or
 * network code. The Response has the same fields as MpayPay.Response minus authCode and
 * errorMessage, so the two classes are not interchangeable.
 */
package com.solsanor.sdk;

public class MpayQuery {

    /**
     * Implement onResponse in a subclass to receive the query result; this type is separate from
     * MpayPay.Callback and takes MpayQuery.Response, so one callback type cannot serve both flows.
     */
    public static abstract class Callback {
        public abstract void onResponse(Response queryResponse);
    }

    /**
     * Mutable holder whose fields begin null; it shares version, merchantId, merchantTId,
     * orderNum, payMethod, salt and hash with MpayPay.Request and adds clientResp.
     */
    public static class Request {
        private String version;
        private String merchantId;
        private String merchantTId;
        private String orderNum;
        private String payMethod;

        /**
         * clientResp is a String like the rest and is stored without parsing.
         */
        private String clientResp;
        private String salt;
        private String hash;

        /**
         * Leaves all eight fields null so they can be filled through the setters.
         */
        public Request() {
        }

        /**
         * Takes the eight fields by position, in declaration order; since all are Strings,
         * arguments in the wrong order compile without error.
         */
        public Request(String version, String merchantId, String merchantTId, String orderNum, String payMethod, String clientResp, String salt, String hash) {
            this.version = version;
            this.merchantId = merchantId;
            this.merchantTId = merchantTId;
            this.orderNum = orderNum;
            this.payMethod = payMethod;
            this.clientResp = clientResp;
            this.salt = salt;
            this.hash = hash;
        }

        /**
         * Getters return the stored reference, which is null if the field was never assigned.
         */
        public String getClientResp() {
            return clientResp;
        }

        public String getHash() {
            return hash;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getMerchantTId() {
            return merchantTId;
        }

        public String getOrderNum() {
            return orderNum;
        }

        public String getPayMethod() {
            return payMethod;
        }

        public String getSalt() {
            return salt;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Setters overwrite without checks, so null clears a field.
         */
        public void setClientResp(String clientResp) {
            this.clientResp = clientResp;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setMerchantTId(String merchantTId) {
            this.merchantTId = merchantTId;
        }

        public void setOrderNum(String orderNum) {
            this.orderNum = orderNum;
        }

        public void setPayMethod(String payMethod) {
            this.payMethod = payMethod;
        }

        public void setSalt(String salt) {
            this.salt = salt;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Prints the eight fields in declaration order inside single quotes; an unset field prints
         * as 'null', so a new Request() gives Request{version='null', merchantId='null', and so
         * on.
         */
        @Override
        public String toString() {
            return "Request{" +
                    "version='" + version + '\'' +
                    ", merchantId='" + merchantId + '\'' +
                    ", merchantTId='" + merchantTId + '\'' +
                    ", orderNum='" + orderNum + '\'' +
                    ", payMethod='" + payMethod + '\'' +
                    ", clientResp='" + clientResp + '\'' +
                    ", salt='" + salt + '\'' +
                    ", hash='" + hash + '\'' +
                    '}';
        }
    }

    /**
     * Result holder with only the implicit default constructor; its fifteen String fields start
     * null and are set one at a time.
     */
    public static class Response {
        private String orderNum;
        private String sysDatetime;
        private String ref;
        private String amt;
        private String currency;
        private String settleDate;
        private String rspCode;
        private String customizedData;
        private String fiPostDt;
        private String payMethod;
        private String depositAmt;
        private String salt;
        private String hash;
        private String status;
        private String remark;

        /**
         * Getters return the raw strings; no field is converted, so amt and depositAmt stay text.
         */
        public String getAmt() {
            return amt;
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
         * Setters assign without validation; the last value set is what the getters and toString
         * report.
         */
        public void setAmt(String amt) {
            this.amt = amt;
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
         * Prints the fifteen fields in declaration order, quoted as in the other toString methods,
         * with null fields shown as 'null'.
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
                    ", fiPostDt='" + fiPostDt + '\'' +
                    ", payMethod='" + payMethod + '\'' +
                    ", depositAmt='" + depositAmt + '\'' +
                    ", salt='" + salt + '\'' +
                    ", hash='" + hash + '\'' +
                    ", status='" + status + '\'' +
                    ", remark='" + remark + '\'' +
                    '}';
        }
    }
}

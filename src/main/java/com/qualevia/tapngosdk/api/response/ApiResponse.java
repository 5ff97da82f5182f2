package com.qualevia.tapngosdk.api.response;

/**
 * responseSuccess is true when the gateway answered with a valid sign; resultCode is then the
 * gateway's, else one of the Constants.API_ERRORCODE_* codes.
 */
public class ApiResponse {
    public boolean responseSuccess;
    public String resultCode;
    public String messageEn;
    public String messageZh;
}

package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat Open SDK's request base type.
 */
public abstract class BaseReq {
}

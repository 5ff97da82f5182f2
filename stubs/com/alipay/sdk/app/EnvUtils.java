package com.alipay.sdk.app;

/**
 * Stand-in for the Alipay SDK's environment switch: it only remembers the environment.
 */
public class EnvUtils {
    public enum EnvEnum {
        SANDBOX
    }

    private static EnvEnum env;

    public static void setEnv(EnvEnum value) {
        env = value;
    }
}

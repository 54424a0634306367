/*
 * Supplies fixed OAuth client settings for three environments, plus the app symbol. Each getter
 * returns the same shared object on every call.
 */
package com.pelbelor.unipluginZHLAndroid.data;

/**
 * 三套 OAuth 客户端配置（开发、预发布、正式）与应用标识
 */
public class ConfigKey {

    /**
     * The fields are public and mutable and the instances are shared, so a change made by one
     * caller is seen by all callers.
     */
    public static class ClientConfig {
        public String ClientId;
        public String Scope;

        public ClientConfig(String clientId, String scope) {
            ClientId = clientId;
            Scope = scope;
        }
    }

    private static final ClientConfig DEV = new ClientConfig("zhl_android_dev", "openid profile dev");
    private static final ClientConfig PREVIEW = new ClientConfig("zhl_android_preview", "openid profile preview");
    private static final ClientConfig PROD = new ClientConfig("zhl_android", "openid profile");

    public static ClientConfig getDevClientConfig() {
        return DEV;
    }

    public static ClientConfig getPreviewClientConfig() {
        return PREVIEW;
    }

    public static ClientConfig getProdClientConfig() {
        return PROD;
    }

    public static String getAppSymbol() {
        return "zhlai";
    }
}

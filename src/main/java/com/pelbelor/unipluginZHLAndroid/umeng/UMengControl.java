/*
 * Starts the analytics SDK with the OauthApplicationLike context, a fixed app key and a fixed
 * channel.
 */
package com.pelbelor.unipluginZHLAndroid.umeng;

import com.umeng.commonsdk.UMConfigure;

import zhl.common.oauth.OauthApplicationLike;

/**
 * 统计：以应用上下文启动统计 SDK
 */
public class UMengControl {
    private static final String APP_KEY = "zhlai_android";
    private static final String CHANNEL = "zhlai";

    public static void initUMeng() {
        UMConfigure.init(OauthApplicationLike.getOauthApplicationContext(), APP_KEY, CHANNEL);
    }
}

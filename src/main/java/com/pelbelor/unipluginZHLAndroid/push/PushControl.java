/*
 * Wraps push-SDK setup and alias binding. init sets debug mode and starts the SDK with the
 * Application. setAlias binds OauthApplicationLike.user_id as text, and deleteAlias removes the
 * alias.
 */
package com.pelbelor.unipluginZHLAndroid.push;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;
import zhl.common.oauth.OauthApplicationLike;

/**
 * 推送：注册，并以登录用户的 id 绑定 / 解绑别名
 */
public class PushControl {
    /**
     * The same sequence number is passed to both set and delete.
     */
    private static final int ALIAS_SEQUENCE = 1;

    public static void init(boolean debug, Application application) {
        JPushInterface.setDebugMode(debug);
        JPushInterface.init(application);
    }

    public static void setAlias() {
        JPushInterface.setAlias(OauthApplicationLike.getOauthApplicationContext(), ALIAS_SEQUENCE, String.valueOf(OauthApplicationLike.user_id));
    }

    public static void deleteAlias() {
        JPushInterface.deleteAlias(OauthApplicationLike.getOauthApplicationContext(), ALIAS_SEQUENCE);
    }
}

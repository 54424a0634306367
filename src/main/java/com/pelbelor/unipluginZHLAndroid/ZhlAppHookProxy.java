/*
 * Starts the plug-in's application-level setup. Each onCreate builds a new PluginApplicationLike,
 * gives it the Application, then runs its onCreate, in that order.
 */
package com.pelbelor.unipluginZHLAndroid;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * 插件的应用级启动：uni-app 按 package.json 的 hooksClass 创建本类并传入 Application
 */
public class ZhlAppHookProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        PluginApplicationLike applicationLike = new PluginApplicationLike();
        applicationLike.setApplication(application);
        applicationLike.onCreate();
    }
}

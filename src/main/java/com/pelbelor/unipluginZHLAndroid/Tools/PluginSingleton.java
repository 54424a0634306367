/*
 * Keeps one shared instance, created by class initialization on the first getInstance call.
 * Callers set and read its public context field.
 */
package com.pelbelor.unipluginZHLAndroid.Tools;

import android.content.Context;

public class PluginSingleton {
    public Context context;

    private PluginSingleton() {
    }

    public static PluginSingleton getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        private static final PluginSingleton INSTANCE = new PluginSingleton();
    }
}

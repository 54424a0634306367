/*
 * Holds, in public fields set once through the constructor, the values passed to a page: client
 * settings, debug flag, app symbol, platform name and version code.
 */
package com.pelbelor.unipluginZHLAndroid.entity;

/**
 * getNativeConfig 返回给页面的原生配置
 */
public class NativeConfig {
    public ClientList clientList;
    public boolean isDebug;
    public String appSymbol;
    public String platform;
    public int versionCode;

    public NativeConfig(ClientList clientList, boolean isDebug, String appSymbol, String platform, int versionCode) {
        this.clientList = clientList;
        this.isDebug = isDebug;
        this.appSymbol = appSymbol;
        this.platform = platform;
        this.versionCode = versionCode;
    }
}

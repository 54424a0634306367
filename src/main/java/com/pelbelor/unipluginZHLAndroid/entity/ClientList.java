/*
 * Groups the dev, preview and prod client settings into one object. It holds references only; the
 * caller chooses which ClientConfig fills each slot.
 */
package com.pelbelor.unipluginZHLAndroid.entity;

import com.pelbelor.unipluginZHLAndroid.data.ConfigKey;

/**
 * 开发、预发布、正式三套客户端配置
 */
public class ClientList {
    public ConfigKey.ClientConfig dev;
    public ConfigKey.ClientConfig preview;
    public ConfigKey.ClientConfig prod;

    public ClientList(ConfigKey.ClientConfig dev, ConfigKey.ClientConfig preview, ConfigKey.ClientConfig prod) {
        this.dev = dev;
        this.preview = preview;
        this.prod = prod;
    }
}

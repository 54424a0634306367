/*
 * Carries one flag; the page receives it as {"state":true} or {"state":false}.
 */
package com.pelbelor.unipluginZHLAndroid.entity;

/**
 * 保存到媒体库后回调给页面的结果
 */
public class SaveToGallaryCBEntity {
    public boolean state;

    public SaveToGallaryCBEntity(boolean state) {
        this.state = state;
    }
}

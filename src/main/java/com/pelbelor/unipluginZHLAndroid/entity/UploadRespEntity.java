/*
 * ReqUploadFile treats a reply whose url stays null as a failed upload.
 */
package com.pelbelor.unipluginZHLAndroid.entity;

/**
 * 上传结果：文件地址
 */
public class UploadRespEntity {
    public String url;
}

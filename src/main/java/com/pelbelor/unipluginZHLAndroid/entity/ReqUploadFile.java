/*
 * Sends one file as a multipart POST along with the token and file type, and turns the JSON reply
 * into a result.
 */
package com.pelbelor.unipluginZHLAndroid.entity;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import zhl.common.oauth.OauthApplicationLike;
import zhl.common.request.AbsResult;
import zhl.common.request.ZHLRequest;
import zhl.common.utils.DebugUrl;

/**
 * 上传文件（请求 1001）：文件及其类型带着 token 提交到 DebugUrl.REQUEST_URL_UPLOAD，
 * 返回的 url 解析为 UploadRespEntity
 */
public class ReqUploadFile extends ZHLRequest {
    public String fileType;
    public File file;

    public ReqUploadFile(String fileType, File file) {
        this.fileType = fileType;
        this.file = file;
    }

    @Override
    public AbsResult execute() throws Exception {
        // A LinkedHashMap keeps the form fields in insertion order, token first.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("token", String.valueOf(OauthApplicationLike.token));
        fields.put("fileType", fileType);
        UploadRespEntity resp = JSON.parseObject(postMultipart(DebugUrl.REQUEST_URL_UPLOAD, fields, "file", file), UploadRespEntity.class);
        // Success needs both a parsed reply and a non-null url; the reply object is attached
        // either way.
        return new AbsResult(resp != null && resp.url != null, resp);
    }
}

/*
 * Builds absolute paths for downloaded files under one zhlai folder on the SD root, one subfolder
 * per kind of file. Each per-id method appends the id to its folder; the masterpiece folder and
 * the fix package path do not depend on any id.
 */
package com.pelbelor.unipluginZHLAndroid.Tools;

import zhl.common.utils.Tools;

/**
 * 下载文件的存放位置：SD 根目录下 zhlai 里每类文件一个文件夹，文件名为 id
 * （id 为 0 时 DownloadBook 在其后接上 url 的 MD5）
 */
public class ConfigKey {

    private static String getDir(String folder) {
        // The result always ends in a slash so a name can be appended; e.g. folder "image" and id
        // 42 give `<sd>/zhlai/image/42`.
        return Tools.getSDPath() + "/zhlai/" + folder + "/";
    }

    public static String getImageSdCName(long id) {
        return getDir("image") + id;
    }

    public static String getAudioSdCName(long id) {
        return getDir("audio") + id;
    }

    public static String getVideoSdCName(long id) {
        return getDir("video") + id;
    }

    public static String getPPTVideoSdCName(long id) {
        return getDir("pptvideo") + id;
    }

    public static String getSrtDir(long id) {
        return getDir("srt") + id;
    }

    public static String getABCTimeZipFileSdCName(long id) {
        return getDir("abctime") + id;
    }

    public static String getJsonFileSdCName(long id) {
        return getDir("json") + id;
    }

    public static String getPKRecordSdCname(long id) {
        return getDir("pkrecord") + id;
    }

    public static String getMasterpieceReadDir() {
        return getDir("masterpiece");
    }

    public static String getFixPackagePath() {
        return getDir("fix") + "patch.zip";
    }
}

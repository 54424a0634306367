/*
 * Application hook whose onCreate only runs the parent's setup. Third-party setup waits until
 * initThird is called, which starts PushControl and UMengControl and then sets the video recording
 * cache path before initializing JianXiCamera.
 */
package com.pelbelor.unipluginZHLAndroid;

import android.os.Environment;

import com.mabeijianxi.smallvideorecord2.JianXiCamera;
import com.pelbelor.unipluginZHLAndroid.Tools.LogUtil;
import com.pelbelor.unipluginZHLAndroid.push.PushControl;
import com.pelbelor.unipluginZHLAndroid.umeng.UMengControl;

import java.io.File;

import zhl.common.oauth.OauthApplicationLike;
import zhl.common.utils.DeviceUtils;

public class PluginApplicationLike extends OauthApplicationLike {

    private boolean isThirdSDKInit = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initThird() {
        PushControl.init(false, getApplication());
        UMengControl.initUMeng();
        LogUtil.eLog("初始化跟踪-第三方初始化完成");
        initVedioCompress();
    }

    private void initVedioCompress() {
        File rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // The fallback changes only a path containing the literal segment /sdcard/. For example,
        // /sdcard/DCIM becomes /sdcard-ext/DCIM, while other paths pass through unchanged; every
        // branch appends the same subfolder.
        if (DeviceUtils.isZte()) {
            if (rootPath.exists()) {
                JianXiCamera.setVideoCachePath(rootPath + "/zhlxxxx/");
            } else {
                String path = rootPath.getPath();
                path = path.replace("/sdcard/", "/sdcard-ext/");
                JianXiCamera.setVideoCachePath(path + "/zhlxxxx/");
            }
        } else {
            JianXiCamera.setVideoCachePath(rootPath + "/zhlxxxx/");
        }

        JianXiCamera.initialize(false, null);
    }
}

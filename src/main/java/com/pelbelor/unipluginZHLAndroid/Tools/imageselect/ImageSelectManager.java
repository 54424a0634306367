/*
 * Collects picker settings on one shared instance through chained setters, then opens the picker.
 * Only the three counts are stored; showWechat reads them to choose the media type and the
 * selection limit.
 */
package com.pelbelor.unipluginZHLAndroid.Tools.imageselect;

import android.app.Activity;
import android.content.Context;

import com.luck.picture.lib.PictureSelector;
import com.pelbelor.unipluginZHLAndroid.ZhlAndroidPlugin;

/**
 * 图片 / 视频选择器的设置；选择结果以请求码 ZhlAndroidPlugin.CHOOSE_REQUEST 返回。
 * 系统选择器只按数量与类型选择：大小、时长、裁剪、混选与相机的设置不起作用
 */
public class ImageSelectManager {
    /**
     * Settings stay on the singleton between uses, so a value set for one picker carries over
     * unless it is set again.
     */
    private int maxSelectNum;
    private int photoMaxNum;
    private int vedioMaxNum;

    private ImageSelectManager() {
    }

    public static ImageSelectManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        private static final ImageSelectManager INSTANCE = new ImageSelectManager();
    }

    public ImageSelectManager setPhotoMaxSize(int photoMaxSize) {
        return this;
    }

    public ImageSelectManager setMaxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public ImageSelectManager setPhotoMaxNum(int photoMaxNum) {
        this.photoMaxNum = photoMaxNum;
        return this;
    }

    public ImageSelectManager setVedioMaxNum(int vedioMaxNum) {
        this.vedioMaxNum = vedioMaxNum;
        return this;
    }

    public ImageSelectManager setVedioMaxSize(int vedioMaxSize) {
        return this;
    }

    public ImageSelectManager setVedioTimeMax(int vedioTimeMax) {
        return this;
    }

    public ImageSelectManager setCanCrop(boolean canCrop) {
        return this;
    }

    public ImageSelectManager setMuitype(boolean muitype) {
        return this;
    }

    public ImageSelectManager setCanOpenCamra(boolean canOpenCamra) {
        return this;
    }

    /**
     * 打开选择器：设置了视频数量且图片数量为 0 时选一个视频，否则选图片
     */
    public void showWechat(Context context) {
        boolean video = vedioMaxNum > 0 && photoMaxNum == 0;
        // The context is cast to Activity, so it must be one.
        PictureSelector.create((Activity) context).openGallery(video ? "video/*" : "image/*", video ? 1 : maxSelectNum, ZhlAndroidPlugin.CHOOSE_REQUEST);
    }
}

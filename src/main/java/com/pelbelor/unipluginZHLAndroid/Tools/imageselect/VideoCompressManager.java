/*
 * Compresses one picked video off the main thread and reports back on the main thread. The
 * listener gets start synchronously. After compression it gets either onSuccess, with the media's
 * compress path set, or onFail, and finish follows in both cases.
 */
package com.pelbelor.unipluginZHLAndroid.Tools.imageselect;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.entity.LocalMedia;
import com.mabeijianxi.smallvideorecord2.LocalMediaCompress;

/**
 * 用小视频库压缩视频到其缓存目录，结果在主线程回调
 */
public class VideoCompressManager {

    public interface OnCompressListener {
        void start();

        void onSuccess(LocalMedia localMedia);

        void onFail();

        void finish();
    }

    private VideoCompressManager() {
    }

    public static VideoCompressManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        private static final VideoCompressManager INSTANCE = new VideoCompressManager();
    }

    public void compressVedio(final LocalMedia localMedia, final OnCompressListener listener) {
        listener.start();
        // The handler is bound to the main looper, so callbacks land there whichever thread
        // called.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread; calls are not queued.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Above API 28 the source comes from getAndroidQToPath; otherwise it comes from
                // getPath.
                String source = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? localMedia.getAndroidQToPath() : localMedia.getPath();
                final String compressPath = new LocalMediaCompress(source).startCompress();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result from startCompress counts as failure.
                        if (compressPath != null) {
                            localMedia.setCompressPath(compressPath);
                            listener.onSuccess(localMedia);
                        } else {
                            listener.onFail();
                        }
                        listener.finish();
                    }
                });
            }
        }).start();
    }
}

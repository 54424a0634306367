// Plain stand-in for the small-video library (not served): it only keeps the video cache folder
// that the plug-in sets and that the compression writes into.
package com.mabeijianxi.smallvideorecord2;

public class JianXiCamera {
    private static String videoCachePath;

    public static void setVideoCachePath(String path) {
        videoCachePath = path;
    }

    public static String getVideoCachePath() {
        return videoCachePath;
    }

    public static void initialize(boolean debug, String logPath) {
        if (videoCachePath != null) {
            new java.io.File(videoCachePath).mkdirs();
        }
    }
}

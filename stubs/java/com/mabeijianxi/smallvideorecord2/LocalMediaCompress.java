// Plain stand-in for the small-video library's compression (not served): it writes the video
// unchanged (no re-encoding) into JianXiCamera's cache folder and returns that path, or null
// when it cannot.
package com.mabeijianxi.smallvideorecord2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LocalMediaCompress {
    private final String videoPath;

    public LocalMediaCompress(String videoPath) {
        this.videoPath = videoPath;
    }

    public String startCompress() {
        try {
            File out = new File(JianXiCamera.getVideoCachePath(), System.currentTimeMillis() + ".mp4");
            out.getParentFile().mkdirs();
            Files.copy(new File(videoPath).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}

// Plain stand-in for the picture selector library (version 2 is not served): opening it starts
// the system picker for result, and its answer (file URIs) is turned into LocalMedia.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** mimeType "image/*" or "video/*"; several may be picked when maxSelectNum is over 1. */
    public void openGallery(String mimeType, int maxSelectNum, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
        activity.startActivityForResult(intent, requestCode);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                result.add(toMedia(clip.getItemAt(i).getUri()));
            }
        } else if (data.getData() != null) {
            result.add(toMedia(data.getData()));
        }
        return result;
    }

    private static LocalMedia toMedia(Uri uri) {
        File file = new File(uri.getPath());
        return new LocalMedia(file.getAbsolutePath(), file.length());
    }
}

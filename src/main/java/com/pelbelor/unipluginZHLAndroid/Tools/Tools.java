/*
 * Static helpers: pixel conversion, version lookup, the shared SD root, copying a picked document
 * into the cache, rendering PDF pages to image files, and comparing a permission request's origin
 * with the page URL.
 */
package com.pelbelor.unipluginZHLAndroid.Tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Tools {

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel; e.g. 1 dip
        // at density 1.5 gives 1.5 + 0.5 = 2.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields 0 instead of an exception.
            return 0;
        }
    }

    /**
     * 与 zhl.common.utils.Tools 相同的 SD 根目录，分享与保存时在这里找 DownloadBook 下载的文件
     */
    public static String getSDPath() {
        return zhl.common.utils.Tools.getSDPath();
    }

    /**
     * 将选择的文件以其显示名复制到缓存目录
     */
    public static File copyUriToCacheFile(Uri uri, Context context, boolean isPdf) throws IOException {
        String name = null;
        // Only the display-name column is queried, and try-with-resources closes the cursor. A
        // null cursor or an empty result leaves name null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        if (name == null) {
            // Falls back to the last segment of the URI's path.
            name = new File(uri.getPath()).getName();
        }
        // The check ignores case, so "Scan.PDF" stays as it is and "scan" becomes "scan.pdf".
        if (isPdf && !name.toLowerCase().endsWith(".pdf")) {
            name = name + ".pdf";
        }
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // REPLACE_EXISTING lets a later pick with the same name overwrite the earlier copy.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * PDF 每页渲染为一张图片（按页序），scale 为相对页面尺寸的缩放
     */
    public static List<File> convertPdfToImages(Context context, File pdf, File dir, int scale, Bitmap.CompressFormat format, int quality) throws IOException {
        List<File> images = new ArrayList<>();
        // Strips only the last extension: "a.b.pdf" gives "a.b", and a name with no dot stays
        // whole.
        String baseName = pdf.getName().replaceFirst("\\.[^.]*$", "");
        // Every format other than PNG gets the .jpg suffix.
        String suffix = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The bitmap size is the page size times scale; e.g. a 612x792 page at scale 2
                    // becomes a 1224x1584 ARGB_8888 bitmap.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * scale, page.getHeight() * scale, Bitmap.Config.ARGB_8888);
                    // The renderer draws over the existing pixels, so this fill gives each page a
                    // white background instead of a transparent one.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // Pages are numbered from 1 in page order, e.g. report_1.jpg, report_2.jpg.
                    File image = new File(dir, baseName + "_" + (i + 1) + suffix);
                    try (OutputStream out = new FileOutputStream(image)) {
                        bitmap.compress(format, quality, out);
                    }
                    // The bitmap is recycled after each page, so only one page bitmap is held at a
                    // time.
                    bitmap.recycle();
                    images.add(image);
                }
            }
        }
        return images;
    }

    /**
     * PDF 转换出的图片存放目录
     */
    public static File getDownloadDir(Context context) {
        File dir = new File(context.getExternalCacheDir(), "pdfImages");
        // Creates the folder if needed; the same File is returned whether or not it already
        // existed.
        dir.mkdirs();
        return dir;
    }

    /**
     * 网页权限请求的源是否与打开的页面同源（协议与主机端口都相同）
     */
    public static boolean isSameOrigin(String pageUrl, Uri origin) {
        Uri page = Uri.parse(pageUrl);
        return TextUtils.equals(page.getScheme(), origin.getScheme()) && TextUtils.equals(page.getAuthority(), origin.getAuthority());
    }
}

/*
 * Drives the plug-in's pickers end to end under Robolectric. Each test starts a picker through
 * uniToNative or the page's bridge, then reads the picker Intent the activity was asked to start.
 * It feeds a made-up result back through onActivityResult and checks what the callback or WebView
 * received, along with the bytes the local upload server stored. Rendering and uploading finish on
 * background threads, so most tests poll with waitFor until an answer shows up. Helpers build
 * input files in the activity's files directory and pull URL lists out of the plug-in's
 * javascript: calls.
 */
package com.pelbelor.unipluginZHLAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import stubs.ShadowPdfRenderer;

/**
 * The PDF renderer and its page are replaced by the stub shadows named here, and the PDF tests
 * depend on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PickerTest extends PluginTestBase {
    // Set by page() to the WebView of the window it opened; tests read its last loaded URL to see
    // what the plug-in handed to the page.
    private WebView web;

    @Test
    public void openFilePickerCopiesTheFileIntoTheCacheAndAnswersItsPath() throws Exception {
        // openFilePicker is sent without a param key, so the request is built here rather than
        // through uniToNative.
        Answers answers = new Answers();
        plugin.uniToNative(JSONObject.parseObject("{\"method\":\"openFilePicker\"}"), answers);
        // picker() takes the next started activity and asserts its action and MIME type, so each
        // call consumes one started intent.
        ShadowActivity.IntentForResult started = picker(Intent.ACTION_OPEN_DOCUMENT, "*/*");

        // The result carries the request code of the started picker, which is how the plug-in
        // matches the answer to the request.
        plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, document("notes.txt", "my notes".getBytes(StandardCharsets.UTF_8)));

        // The copy keeps the picked file's name inside the cache directory, and the single answer
        // is its absolute path.
        File copy = new File(activity.getCacheDir(), "notes.txt");
        assertEquals(Arrays.asList(copy.getAbsolutePath()), answers.values);
        assertEquals("my notes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void onlyPdfUploadsEachPageInOrderAndAnswersTheirUrls() throws Exception {
        // Signing in sets a token and points uploads at the local server; with a null token every
        // upload is refused.
        signIn("token-5", 5);
        Answers answers = uniToNative("showAlert", "{\"only_pdf\":true}");
        ShadowActivity.IntentForResult started = picker(Intent.ACTION_OPEN_DOCUMENT, "application/pdf");

        // pdf(200, 300, 100, 50) builds a two-page document, 200x300 then 100x50, which
        // assertPages expects.
        plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, document("book.pdf", pdf(200, 300, 100, 50)));
        // The PDF is rendered and uploaded off the main thread, so the answer only arrives after
        // waitFor has idled the looper enough times.
        waitFor(() -> !answers.values.isEmpty());

        // The answer is one String holding a JSON array of page URLs.
        assertPages("book", JSON.parseArray((String) answers.values.get(0), String.class));
    }

    @Test
    public void pagePickPdfHandsThePageUrlsToItsCallback() throws Exception {
        signIn("token-5", 5);
        // toPickPDF takes the name of a page function, and the plug-in later calls it through a
        // typeof-guarded javascript: URL.
        page().toPickPDF("pdfPicked");
        // The bridge call posts its work to the main looper, which must run before a picker intent
        // exists to read.
        idle();
        ShadowActivity.IntentForResult started = picker(Intent.ACTION_OPEN_DOCUMENT, "application/pdf");

        plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, document("paper.pdf", pdf(200, 300, 100, 50)));
        // Wait until the guarded call to pdfPicked has been loaded into the page.
        waitFor(() -> lastLoadedUrl(web).contains("pdfPicked('"));

        String url = lastLoadedUrl(web);
        assertTrue(url, url.startsWith("javascript:if(typeof(pdfPicked)=='function'){pdfPicked('"));
        assertPages("paper", urls(url));
    }

    @Test
    public void cancelAndNoActivityAreAnswered() {
        // With these permissions granted, openImagePicker opens the picker at once instead of
        // first showing the permission dialog.
        grantMediaPermissions();
        page().toPickPDF("pdfPicked"); // the page's PDF picker and the video picker, cancelled, leave the page waiting
        idle();
        // A cancelled result comes with null data.
        plugin.onActivityResult(picker(Intent.ACTION_OPEN_DOCUMENT, "application/pdf").requestCode, Activity.RESULT_CANCELED, null);
        page().openImagePicker("{\"choose_video\":true}", "videoPicked");
        idle();
        plugin.onActivityResult(picker(Intent.ACTION_GET_CONTENT, "video/*").requestCode, Activity.RESULT_CANCELED, null);
        // The page still shows its opening URL, so neither cancelled picker loaded a javascript:
        // call into it.
        assertEquals("https://page.test/", lastLoadedUrl(web));

        Answers answers = uniToNative("openFilePicker", "{}");
        plugin.onActivityResult(picker(Intent.ACTION_OPEN_DOCUMENT, "*/*").requestCode, Activity.RESULT_CANCELED, null);
        // The cancelled file picker answers its callback with exactly one fixed message.
        assertEquals(Arrays.asList("取消选择"), answers.values);

        // An instance built on the Application instead of an Activity makes openFilePicker answer
        // with a different message and start nothing.
        plugin.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("没有找到Activity实例"), uniToNative("openFilePicker", "{}").values);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickedImagesAreCompressedUploadedAndTheirUrlsHandedToThePage() throws Exception {
        signIn("token-5", 5);
        grantMediaPermissions();
        // A count of 2 makes the picker allow multiple selection, which the next assertion checks.
        page().openImagePicker("{\"count\":2}", "imagesPicked");
        idle();
        ShadowActivity.IntentForResult started = picker(Intent.ACTION_GET_CONTENT, "image/*");
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picked images arrive as ClipData, one item per file, with no data URI set.
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri(null, Uri.fromFile(image("first.png", 2600, 1300))));
        result.getClipData().addItem(new ClipData.Item(Uri.fromFile(image("second.png", 300, 600))));

        plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, result);
        waitFor(() -> lastLoadedUrl(web).startsWith("javascript:imagesPicked("));

        List<String> urls = urls(lastLoadedUrl(web));
        assertEquals(2, urls.size());
        int pixels = 0;
        for (String url : urls) {
            byte[] uploaded = uploaded(url);
            Bitmap bitmap = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
            // Every uploaded name ends in .jpg even though both picked files are PNGs.
            assertTrue(url, url.endsWith(".jpg"));
            pixels += bitmap.getWidth() * bitmap.getHeight();
        }
        // The 2600x1300 image comes back as 650x325, a quarter of each side, while 300x600 keeps
        // its size. Summing the pixels checks both without depending on the order of the URLs.
        assertEquals(650 * 325 + 300 * 600, pixels);
    }

    @Test
    public void failedUploadsAndCompressionsStillAnswerWithTheUrlsThatWereUploaded() throws Exception {
        // A null token is sent as JSON null in syncUserInfo.
        signIn(null, 5); // signed out: the server refuses every upload
        Answers answers = uniToNative("showAlert", "{\"only_pdf\":true}");
        plugin.onActivityResult(picker(Intent.ACTION_OPEN_DOCUMENT, "application/pdf").requestCode, Activity.RESULT_OK, document("book.pdf", pdf(200, 300)));
        waitFor(() -> !answers.values.isEmpty());
        // The refused upload of the single page still leaves one entry in the array, an empty
        // string.
        assertEquals(Arrays.asList("[\"\"]"), answers.values);

        grantMediaPermissions();
        page().openImagePicker("{\"count\":2}", "imagesPicked");
        idle();
        File broken = new File(activity.getFilesDir(), "broken.png");
        // broken.png holds text, so decoding it as an image fails.
        Files.write(broken.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        Intent result = new Intent();
        // first.png is a valid image, but its upload is still refused because the session is
        // signed out.
        result.setClipData(ClipData.newRawUri(null, Uri.fromFile(image("first.png", 30, 30))));
        result.getClipData().addItem(new ClipData.Item(Uri.fromFile(broken)));
        plugin.onActivityResult(picker(Intent.ACTION_GET_CONTENT, "image/*").requestCode, Activity.RESULT_OK, result);
        waitFor(() -> lastLoadedUrl(web).startsWith("javascript:imagesPicked("));
        // Neither image produced a URL, so the list is empty, unlike the PDF case, which kept an
        // empty string per page.
        assertEquals("javascript:imagesPicked('[]')", lastLoadedUrl(web));
    }

    @Test
    public void pickedVideoIsUploadedCompressedFirstWhenOver80MbAndItsUrlHandedToThePage() throws Exception {
        signIn("token-5", 5);
        grantMediaPermissions();
        // agreePrivacy sets up the video library's cache directory, which SessionTest checks.
        plugin.agreePrivacy();
        // The two sizes sit on either side of the threshold: 12 bytes, and 80*1024*1024+1 =
        // 83,886,081 bytes.
        for (long size : new long[]{12, 80 * 1024 * 1024 + 1}) {
            page().openImagePicker("{\"choose_video\":true}", "videoPicked");
            idle();
            ShadowActivity.IntentForResult started = picker(Intent.ACTION_GET_CONTENT, "video/*");
            File video = new File(activity.getFilesDir(), "clip" + size + ".mp4");
            // setLength gives the file exactly that many bytes without writing any content.
            try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
                file.setLength(size);
            }

            // A single video comes back as the Intent's data URI, not as ClipData.
            plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
            waitFor(() -> lastLoadedUrl(web).startsWith("javascript:videoPicked("));

            List<String> urls = urls(lastLoadedUrl(web));
            assertEquals(1, urls.size());
            // In both cases the server holds the same number of bytes as the picked file.
            assertEquals(size, uploaded(urls.get(0)).length);
            // over 80 MB the compressed copy in the video library's cache is uploaded, else the picked file
            assertEquals(size == 12, urls.get(0).endsWith("_" + video.getName()));
        }
    }

    @Test
    public void imagePickerAsksForMediaPermissionsFirstAndOpensOnTheirResult() throws Exception {
        // No media permission is granted in this test, so opening the image picker starts with the
        // permission request.
        page().openImagePicker("{\"count\":1}", "imagesPicked");
        idle();

        assertEquals(11114, shadowOf(activity).getNextStartedActivityForResult().requestCode); // the permission dialog
        // Only the permission dialog was started; the picker waits for the answer.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), Arrays.asList(request.requestedPermissions));

        // Results of -1 deny all three permissions, and no picker opens.
        plugin.onRequestPermissionsResult(11114, request.requestedPermissions, new int[]{-1, -1, -1});
        assertNull(shadowOf(activity).getNextStartedActivityForResult()); // denied: no picker
        // Granting only the third permission (0 means granted) is enough to open the image picker
        // under CHOOSE_REQUEST.
        plugin.onRequestPermissionsResult(11114, request.requestedPermissions, new int[]{-1, -1, 0});
        assertEquals(ZhlAndroidPlugin.CHOOSE_REQUEST, picker(Intent.ACTION_GET_CONTENT, "image/*").requestCode);
    }

    /** Opens the page's window and gives its zhlWebView object. */
    private ZhlAndroidPlugin.JSObject page() {
        uniToNative("openWebview", "{\"url\":\"https://page.test/\"}");
        // Advancing the clock 700 ms lets the window's opening animation finish before the WebView
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        web = webView();
        return (ZhlAndroidPlugin.JSObject) bridge(web);
    }

    private void grantMediaPermissions() {
        // Video is not in this grant, yet the video picker opens in the tests that call this
        // helper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    private ShadowActivity.IntentForResult picker(String action, String type) {
        // If nothing was started this is null, and the next line fails with a NullPointerException
        // instead of an assertion message.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(type, started.intent.getType());
        return started;
    }

    /** The document picker's answer: the picked file's URI. */
    private Intent document(String name, byte[] content) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        // The file lives in the files directory, and the Intent carries it as a file: URI in
        // setData.
        Files.write(file.toPath(), content);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** A PDF with a page of each width and height given, the page objects written last page first. */
    private static byte[] pdf(int... sizes) {
        // Integer division means a trailing odd value is ignored; page i is object 3+i, after the
        // catalog (object 1) and the page tree (object 2).
        int pages = sizes.length / 2;
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = pages - 1; i >= 0; i--) {
            // The loop runs from the last page back to the first, so inserting at the front keeps
            // Kids in page order. For pdf(200, 300, 100, 50) Kids reads "3 0 R 4 0 R " while
            // object 4 (100x50) is written before object 3 (200x300).
            kids.insert(0, (3 + i) + " 0 R ");
            objects.append(3 + i).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(sizes[2 * i])
                    .append(' ').append(sizes[2 * i + 1]).append("] >>\nendobj\n");
        }
        // Encoding as ISO-8859-1 maps each character of this ASCII text to one byte.
        return ("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [" + kids
                + "] /Count " + pages + " >>\nendobj\n" + objects + "trailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The pages of the 200x300, 100x50 PDF NAME.pdf: uploaded as page images in page order. */
    private void assertPages(String name, List<String> urls) throws IOException {
        assertEquals(2, urls.size());
        for (int i = 0; i < 2; i++) {
            byte[] uploaded = uploaded(urls.get(i));
            Bitmap page = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
            // Page names end with an underscore, the PDF's base name, an underscore, the page
            // number counted from 1, and .png, for example _book_1.png.
            assertTrue(urls.get(i), urls.get(i).endsWith("_" + name + "_" + (i + 1) + ".png"));
            // The first page must render at 200x300 and the second at 100x50.
            assertEquals(i == 0 ? 200 : 100, page.getWidth());
            assertEquals(i == 0 ? 300 : 50, page.getHeight());
        }
    }

    private File image(String name, int width, int height) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is written as a PNG, a lossless format that ignores the quality value.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The URL list that the plug-in's javascript: call hands to the page. */
    private static List<String> urls(String javascript) {
        // Takes the text between the first "('" and the last "')". In the guarded pdfPicked form,
        // the first "('" is the one after pdfPicked, because typeof( is followed by a name, not a
        // quote.
        return JSON.parseArray(javascript.substring(javascript.indexOf("('") + 2, javascript.lastIndexOf("')")), String.class);
    }

    private byte[] uploaded(String url) throws IOException {
        // The server keys stored files by the last path segment of their URL.
        return server.get(url.substring(url.lastIndexOf('/') + 1));
    }
}

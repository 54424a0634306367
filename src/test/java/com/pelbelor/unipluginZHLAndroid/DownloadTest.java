/*
 * Checks sharing, saving to the media library, and DownloadBook's batch behaviour through a page
 * opened in the plug-in's WebView, against the base class's local server. Each DownEvent is
 * captured from the default EventBus as its state plus the watched id's progress, so tests compare
 * whole event sequences. DownloadBook state is released before every test.
 */
package com.pelbelor.unipluginZHLAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.pelbelor.unipluginZHLAndroid.Tools.ConfigKey;
import com.pelbelor.unipluginZHLAndroid.download.CurrentDownState;
import com.pelbelor.unipluginZHLAndroid.download.DownloadBook;
import com.pelbelor.unipluginZHLAndroid.entity.ResourceFileEn;
import com.pelbelor.unipluginZHLAndroid.eventbus.DownEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends PluginTestBase {
    /**
     * The script URL the WebView is expected to load once a share is done.
     */
    private static final String COMPLETE_STATE = "javascript:if(typeof(completeState)=='function'){completeState();}";
    /**
     * Filled on whatever thread posts the event, because onEvent runs on the posting thread.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The id whose progress is appended to each recorded event; it is set before the download
     * under test starts.
     */
    private int watchedId;

    @Before
    public void registerMediaStoreAndEvents() {
        // Registers the media-store provider under the "media" authority, so saving to the library
        // has a provider to write through.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Called before each test, so every test starts from DownloadBook's released state.
        DownloadBook.releaseBookDownload();
        EventBus.getDefault().register(this);
    }

    @After
    public void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }

    /** Records each DownEvent with the watched id's progress at that moment. */
    public void onEvent(DownEvent event) {
        CurrentDownState state = CurrentDownState.getByBookId(watchedId);
        // E.g. "LOADING 40", or just "FAILURE" when no state exists for the watched id.
        events.add(event.state + (state == null ? "" : " " + state.getProgress()));
    }

    @Test
    public void toShareFileWithUrlTypeSharesTheLinkAsText() {
        ZhlAndroidPlugin.JSObject page = openPage();
        String link = server.baseUrl() + "/article";

        // With type "url" the link itself is shared as text, so no download happens.
        page.toShareFile(link, "article", "url");
        idle();

        Intent send = sharedIntent();
        assertEquals("text/plain", send.getType());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(COMPLETE_STATE, lastLoadedUrl(webView()));
    }

    @Test
    public void toShareFileDownloadsRenamesAndSharesTheFileThroughTheFileProvider() throws Exception {
        ZhlAndroidPlugin.JSObject page = openPage();

        // Type "pdf" and type ".png" both end up as a single extension on the saved name.
        assertSharesFile(page, "report", "pdf", "report.pdf", "application/*");
        assertSharesFile(page, "photo", ".png", "photo.png", "image/*");
    }

    @Test
    public void toShareFileSharesNothingWhenTheDownloadFails() throws Exception {
        ZhlAndroidPlugin.JSObject page = openPage();

        page.toShareFile(server.baseUrl() + "/files/missing", "missing", "pdf");
        // Waits for the download to fail before checking that nothing was shared.
        waitForLast(DownEvent.EventType.FAILURE);
        idle();

        // A single missing file is requested once, with no retry.
        assertEquals(1, server.gets("missing"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The page is not told of completion, so its last URL is still the page itself.
        assertEquals(server.baseUrl() + "/page", lastLoadedUrl(webView()));
        // No share file is left behind.
        assertFalse(shareFile("missing.pdf").exists());
    }

    @Test
    public void saveResourceToLibraryWritesTheImageIntoTheMediaStoreOrAnswersFalse() throws Exception {
        ZhlAndroidPlugin.JSObject page = openPage();
        byte[] image = "image bytes".getBytes();
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);

        // The URL returned by server.put is handed to the page as the resource to save.
        page.saveResourceToLibrary(server.put("picture", image), false, "image", "saved");
        waitFor(() -> lastLoadedUrl(webView()).contains("saved('"));

        // The named page callback receives {"state":true}.
        assertEquals(galleryCallback("saved", true), lastLoadedUrl(webView()));
        File[] saved = pictures.listFiles();
        // Exactly one file, named with the image_ prefix and holding the served bytes.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("image_"));
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));

        // A URL the server does not serve must answer false and add no file.
        page.saveResourceToLibrary(server.baseUrl() + "/files/absent", false, "image", "failed");
        waitFor(() -> lastLoadedUrl(webView()).contains("failed('"));

        assertEquals(galleryCallback("failed", false), lastLoadedUrl(webView()));
        assertEquals(1, pictures.listFiles().length);
    }

    @Test
    public void downloadBookRunsThreeRequestsAtOnceAndResumesWhatWasInFlightAfterPause() throws Exception {
        watchedId = 4101;
        List<ResourceFileEn> videos = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            videos.add(resource(3, 4110 + i, server.put("video" + i, ("video " + i).getBytes())));
        }
        // Holds responses so requests stay in flight.
        server.hold();
        DownloadBook book = DownloadBook.getInstance(watchedId);
        book.startDown(videos, activity);
        // Three of the five requests start at once.
        waitFor(() -> gets("video", 5) == 3);
        // The extra wait shows that a fourth request does not start while three are pending.
        Thread.sleep(300);
        assertEquals(3, gets("video", 5));

        // Pauses with three requests in flight. The next startDown resumes the paused batch
        // instead of taking the new list.
        book.pause();
        boolean[] finished = {false};
        ResourceFileEn ignored = resource(3, 4199, server.put("ignored", new byte[1]));
        // The new list is never fetched, so its count stays 0. The callback sets finished once the
        // resumed batch is done.
        book.startDown(Collections.singletonList(ignored), activity, () -> finished[0] = true);
        server.release();
        waitFor(() -> finished[0]);

        for (int i = 0; i < 5; i++) {
            // The three that were in flight are requested again after the pause, so twice each;
            // the other two are requested once.
            assertEquals(i < 3 ? 2 : 1, server.gets("video" + i));
            assertArrayEquals(("video " + i).getBytes(), read(DownloadBook.getDownloadPath(3, 4110 + i, videos.get(i).url)));
        }
        assertEquals(0, server.gets("ignored"));
        // With five files, each finished file adds 20. Progress is 0 at start, at pause, and on
        // resume before any file completes.
        assertEquals(Arrays.asList("LOADING 0", "PAUSE 0", "LOADING 0", "LOADING 20", "LOADING 40", "LOADING 60",
                "LOADING 80", "LOADING 100", "SUCCESS 100"), events);
    }

    @Test
    public void downloadBookCountsPresentFilesAsDoneDropsDuplicatesAndCountsProgressByFiles() throws Exception {
        watchedId = 4201;
        List<ResourceFileEn> images = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Image 0 has id 0, so its path follows the id-0 rule of the path scheme.
            images.add(resource(1, i == 0 ? 0 : 4210 + i, server.put("image" + i, ("image " + i).getBytes())));
        }
        // The first two files already exist on disk, so they count as done without a request.
        for (int i = 0; i < 2; i++) {
            File present = new File(DownloadBook.getDownloadPath(1, images.get(i).id, images.get(i).url));
            present.getParentFile().mkdirs();
            Files.write(present.toPath(), new byte[1]);
        }
        // Same type, id and url as image 3, so it equals that entry and is dropped.
        images.add(resource(1, 4213, images.get(3).url));

        DownloadBook.getInstance(watchedId).startDown(images, activity);
        waitForLast(DownEvent.EventType.SUCCESS);

        // Four unique files with two already present start at 50, then add 25 per fetched file.
        assertEquals(Arrays.asList("LOADING 50", "LOADING 75", "LOADING 100", "SUCCESS 100"), events);
        assertEquals(Arrays.asList(0, 0, 1, 1), Arrays.asList(server.gets("image0"), server.gets("image1"),
                server.gets("image2"), server.gets("image3")));
        assertArrayEquals("image 3".getBytes(), read(DownloadBook.getDownloadPath(1, 4213, images.get(3).url)));
        // The temporary download path is gone once the file is in place.
        assertFalse(new File(DownloadBook.getTempDownloadPath(1, 4213, images.get(3).url)).exists());
    }

    @Test
    public void downloadBookFailsASingleFileAtOnceAndAListAfterMoreThanTwentyFailuresInARow() throws Exception {
        watchedId = 4301;
        String late = server.baseUrl() + "/files/late";
        DownloadBook single = DownloadBook.getInstance(watchedId).useDefaultDownloadImpl();
        single.startDown(Collections.singletonList(resource(6, 4310, late)), activity);
        waitForLast(DownEvent.EventType.FAILURE);

        // A single-file list fails after one request.
        assertEquals(1, server.gets("late"));
        // The failure released this id's state.
        assertNull(CurrentDownState.getByBookId(watchedId));
        server.put("late", "{}".getBytes());
        // retry fetches again, now that the server has the file.
        single.retry();
        waitForLast(DownEvent.EventType.SUCCESS);
        assertArrayEquals("{}".getBytes(), read(DownloadBook.getDownloadPath(6, 4310, late)));

        watchedId = 4302;
        events.clear();
        ResourceFileEn present = resource(6, 4320, server.baseUrl() + "/files/present");
        File presentFile = new File(DownloadBook.getDownloadPath(6, 4320, present.url));
        // The present file counts as half of the two-file list.
        Files.write(presentFile.toPath(), new byte[1]);
        DownloadBook.getInstance(watchedId).startDown(Arrays.asList(present, resource(6, 4321, server.baseUrl() + "/files/never")), activity);
        waitForLast(DownEvent.EventType.FAILURE);
        // The pause and idle let any late request or event arrive before the counts are read.
        Thread.sleep(300);
        idle();

        // The missing file is requested 21 times, one past twenty failures in a row, before the
        // list fails.
        assertEquals(21, server.gets("never"));
        // Progress stays at 50 through the failure.
        assertEquals(Arrays.asList("LOADING 50", "FAILURE 50"), events);

        watchedId = 4303; // after a single file failed, the same id takes a list and ends only when all are fetched
        events.clear();
        DownloadBook again = DownloadBook.getInstance(watchedId);
        again.startDown(Collections.singletonList(resource(7, 4330, server.baseUrl() + "/files/gone")), activity);
        waitForLast(DownEvent.EventType.FAILURE);
        List<ResourceFileEn> books = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            books.add(resource(7, 4331 + i, server.put("book" + i, ("book " + i).getBytes())));
        }
        again.startDown(books, activity);
        waitForLast(DownEvent.EventType.SUCCESS);
        for (int i = 0; i < 5; i++) {
            String path = DownloadBook.getDownloadPath(7, 4331 + i, books.get(i).url);
            // Type 7 files go under the masterpiece folder.
            assertTrue(path, path.startsWith(ConfigKey.getMasterpieceReadDir()));
            assertArrayEquals(("book " + i).getBytes(), read(path));
        }
    }

    private ZhlAndroidPlugin.JSObject openPage() {
        // Opens the local /page in the plug-in's WebView and returns the page's bridge object,
        // cast to ZhlAndroidPlugin.JSObject.
        uniToNative("openWebview", "{\"url\":\"" + server.baseUrl() + "/page\"}");
        // 700 ms of simulated main-looper time lets the WebView appear before its bridge is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return (ZhlAndroidPlugin.JSObject) bridge(webView());
    }

    /**
     * Shares a served file, then checks the copy on disk, the intent's MIME type, the FileProvider
     * URI and the bytes read back through it.
     */
    private void assertSharesFile(ZhlAndroidPlugin.JSObject page, String name, String type, String fileName, String mimeType) throws Exception {
        byte[] content = (name + " content").getBytes();
        page.toShareFile(server.put(name + "-download", content), name, type);
        // Polls until an activity start is recorded, since the download finishes asynchronously.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertArrayEquals(content, read(shareFile(fileName).getPath()));
        Intent send = sharedIntent();
        assertEquals(mimeType, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // E.g. name "report" with type "pdf" gives .../share_file/report.pdf.
        assertEquals("content://com.pelbelor.unipluginZHLAndroid.fileprovider/share_file/" + fileName, uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        assertEquals(COMPLETE_STATE, lastLoadedUrl(webView()));
    }

    /** The ACTION_SEND intent inside the chooser that the page's share started. */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private void waitForLast(DownEvent.EventType state) throws Exception {
        // Matches only the state name at the start of the last recorded event.
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith(state.name()));
    }

    /**
     * Sums request counts for names prefix0 through prefix(count-1); e.g. ("video", 5) adds video0
     * to video4.
     */
    private int gets(String prefix, int count) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += server.gets(prefix + i);
        }
        return total;
    }

    private static ResourceFileEn resource(int type, long id, String url) {
        ResourceFileEn resource = new ResourceFileEn();
        resource.type = type;
        resource.id = id;
        resource.url = url;
        return resource;
    }

    private static File shareFile(String name) {
        // Where shared files are expected: zhlai/file/ShareFile under external storage.
        return new File(Environment.getExternalStorageDirectory(), "zhlai/file/ShareFile/" + name);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static String galleryCallback(String name, boolean state) {
        // E.g. "saved" and true give
        // javascript:if(typeof(saved)=='function'){saved('{"state":true}');}
        return "javascript:if(typeof(" + name + ")=='function'){" + name + "('{\"state\":" + state + "}');}";
    }
}

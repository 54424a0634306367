/*
 * Checks the session and upload paths of the module. signIn fills the static fields of
 * OauthApplicationLike and the upload address, and stores a jpush alias that loginOut removes.
 * agreePrivacy writes push and analytics preferences and creates the video cache directory.
 * upload() runs request 1001 through plugin.execute and waits until its listener has recorded a
 * failure message or a result.
 */
package com.pelbelor.unipluginZHLAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.mabeijianxi.smallvideorecord2.JianXiCamera;
import com.pelbelor.unipluginZHLAndroid.entity.ReqUploadFile;
import com.pelbelor.unipluginZHLAndroid.entity.UploadRespEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zhl.common.oauth.OauthApplicationLike;
import zhl.common.request.AbsResult;
import zhl.common.request.BaseRequest;
import zhl.common.request.RequestListener;
import zhl.common.request.ZHLRequest;
import zhl.common.utils.DebugUrl;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends PluginTestBase {

    /**
     * Reads back the named SharedPreferences file the plug-in writes, in private mode on the
     * application context.
     */
    private SharedPreferences prefs(String name) {
        return activity.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void syncUserInfoStoresTheSessionAndBindsTheAliasThatLoginOutRemoves() {
        signIn("token-1", 42);

        // The session lives in static fields of OauthApplicationLike, so these reads see what
        // syncUserInfo stored.
        assertEquals("token-1", OauthApplicationLike.token);
        assertEquals(42, OauthApplicationLike.user_id);
        assertEquals(server.uploadUrl(), DebugUrl.REQUEST_URL_UPLOAD);
        // The alias is the user id as a string: 42 becomes "42".
        assertEquals("42", prefs("jpush").getString("alias", null));

        plugin.loginOut();

        assertNull(prefs("jpush").getString("alias", null));
    }

    @Test
    public void agreePrivacyStartsPushAnalyticsAndTheVideoCache() {
        plugin.agreePrivacy();

        assertTrue(prefs("jpush").getBoolean("registered", false));
        assertEquals("zhlai", prefs("umeng").getString("channel", null));
        // The video cache path ends with the directory name and a slash, and the directory exists
        // once agreePrivacy returns.
        assertTrue(JianXiCamera.getVideoCachePath().endsWith("/zhlxxxx/"));
        assertTrue(new File(JianXiCamera.getVideoCachePath()).isDirectory());
    }

    /** Runs upload request 1001 through the module and returns what its listener got. */
    private Object[] upload(File file) throws Exception {
        // A one-element array lets the anonymous listener store its outcome, and waitFor stops
        // once either callback has filled it.
        final Object[] outcome = new Object[1];
        // The request carries the file type "txt" and the file to send.
        plugin.execute(BaseRequest.getRequest(1001, new ReqUploadFile("txt", file)), new RequestListener() {
            @Override
            public void onFailure(ZHLRequest request, String message) {
                outcome[0] = message;
            }

            @Override
            public void onSuccess(ZHLRequest request, AbsResult result) {
                outcome[0] = result;
            }
        });
        waitFor(() -> outcome[0] != null);
        return outcome;
    }

    @Test
    public void uploadStoresTheFileAndAnswersItsUrl() throws Exception {
        signIn("token-1", 42);
        File file = new File(activity.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hello upload".getBytes(StandardCharsets.UTF_8));

        AbsResult result = (AbsResult) upload(file)[0];

        // getR is true on success, and getT holds the response whose url field points at the copy
        // stored on the local server.
        assertTrue(result.getR());
        try (InputStream in = new URL(((UploadRespEntity) result.getT()).url).openStream()) {
            // One read of up to 64 bytes covers the 12 bytes written.
            byte[] stored = new byte[64];
            int n = in.read(stored);
            assertArrayEquals("hello upload".getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOf(stored, n));
        }
    }

    @Test
    public void uploadWithoutATokenIsRefused() throws Exception {
        signIn(null, 42);
        File file = new File(activity.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));

        Object outcome = upload(file)[0];

        // Without a token the listener gets a failure message beginning with HTTP 401; the outcome
        // is shown as the assertion message if the check fails.
        assertTrue(String.valueOf(outcome), outcome instanceof String && ((String) outcome).startsWith("HTTP 401"));
    }
}

package com.pelbelor.unipluginZHLAndroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import stubs.UploadServer;

/** Starts the plug-in as the uni-app runtime does: hooks class, then the module on an Activity. */
public abstract class PluginTestBase {
    /**
     * A fresh local upload server for each test, stopped in stopServer.
     */
    protected UploadServer server;
    protected Activity activity;
    protected ZhlAndroidPlugin plugin;

    @Before
    public void startPlugin() throws Exception {
        server = new UploadServer();
        // The hooks class starts on the application before any Activity exists, which is the order
        // the runtime uses.
        new ZhlAppHookProxy().onCreate(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new ZhlAndroidPlugin();
        // The module reaches its Activity through this instance. Tests replace it to take the
        // Activity away.
        plugin.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** The page's syncUserInfo: signs in with the local server as the upload address. */
    protected void signIn(String token, long userId) {
        // A null token is sent as JSON null, and the server then refuses uploads as signed out.
        plugin.syncUserInfo(JSONObject.parseObject("{\"token\":" + (token == null ? "null" : "\"" + token + "\"")
                + ",\"userInfo\":{\"user_id\":" + userId + "},\"apiUrl\":{\"uploadFileUrl\":\"" + server.uploadUrl() + "\"}}"));
    }

    /** uniToNative {"method": method, "param": param} with a callback that records its answers. */
    protected Answers uniToNative(String method, String param) {
        Answers answers = new Answers();
        plugin.uniToNative(JSONObject.parseObject("{\"method\":\"" + method + "\",\"param\":" + param + "}"), answers);
        return answers;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads post to it), 10 s at most. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s wall-clock limit. The check runs right after each idle, so a condition that
        // already holds returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time to post before the next idle.
            Thread.sleep(20);
        }
    }

    /** The views of the windows that the plug-in added, in the order they were added. */
    protected List<View> windows() {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // Removes the Activity's own window, so index 0 is the plug-in's first window.
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    /** The WebView of the first window that has one, or null. */
    protected WebView webView() {
        for (View window : windows()) {
            View web = window.findViewById(R.id.web_view);
            if (web != null) {
                return (WebView) web;
            }
        }
        return null;
    }

    protected String lastLoadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page's zhlWebView bridge object of that WebView. */
    protected Object bridge(WebView webView) {
        return shadowOf(webView).getJavascriptInterface("zhlWebView");
    }

    /**
     * Records every answer. keptAliveAnswers overrides invoke to tell the two kinds apart.
     */
    public static class Answers implements UniJSCallback {
        public final List<Object> values = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }
    }
}

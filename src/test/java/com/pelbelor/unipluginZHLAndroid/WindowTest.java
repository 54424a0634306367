/*
 * Exercises the plug-in's floating windows. openWebview adds a big page window and then a mini
 * window, slides them by animation, and every close route removes both and destroys the WebView.
 * operateCustomWebView opens, moves and closes a separate audio window, and that page talks back
 * through its own bridge. Tests read window order from windows(), positions from each window's
 * LayoutParams, and what reached the page from the WebView's last loaded URL. Bridge calls run
 * through fromPage on a background thread, as a WebView makes them, and then idle the main looper.
 */
package com.pelbelor.unipluginZHLAndroid;

import static android.view.HapticFeedbackConstants.CLOCK_TICK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IVibratorManagerService;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class WindowTest extends PluginTestBase {
    /**
     * Bounds are given in dp; under xhdpi they become 20, 40, 200 and 100 pixels.
     */
    private static final String AUDIO = "{\"url\":\"http://127.0.0.1/audio\",\"left\":10,\"top\":20,\"width\":100,\"height\":50}";
    /**
     * The plug-in calls keyboardHeight with the height in pixels, followed by ");}".
     */
    private static final String KEYBOARD = "javascript:if(typeof(keyboardHeight)=='function'){keyboardHeight(";

    @After
    public void closeSingletonWindows() {
        // Both windows are singletons, so they are dismissed after each test and none carries over
        // to the next.
        AudioWindow.getInstance().dismiss();
        MiniWindow.getInstance().dismiss();
    }

    @Test
    public void openWebviewSlidesTheWindowInAndParksTheMiniWindowWithTheAgent() throws Exception {
        // server.put stores the icon bytes and returns the URL they are served from.
        String icon = server.put("icon.png", Files.readAllBytes(Paths.get("src/main/res/drawable/to_large_icon.png")));
        uniToNative("openWebview", "{\"url\":\"http://127.0.0.1/a\",\"agent_name\":\"Agent\",\"agent_icon\":\"" + icon + "\"}");
        // The window starts off screen by its own width (x = -width) and reaches 0 once the
        // animation ends.
        assertEquals(-params(0).width, params(0).x);
        animate();
        assertEquals(0, params(0).x);
        assertEquals("http://127.0.0.1/a", lastLoadedUrl(webView()));
        assertOnlyThePageGetsDevicesAndNoMixedScripts(webView(), "http://127.0.0.1/");
        assertNotNull(page(webView()));
        // The WebView's first child is its progress bar.
        assertTrue(webView().getChildAt(0) instanceof ProgressBar);
        View mini = windows().get(1);
        // The mini window is created with the big one but parked off screen at x = -10000.
        assertEquals(-10000, params(1).x);
        assertEquals("Agent", ((TextView) mini.findViewById(R.id.tv_agent_name)).getText().toString());
        // The agent icon is fetched from the server asynchronously, so the test waits until a
        // drawable is set.
        waitFor(() -> ((ImageView) mini.findViewById(R.id.iv_agent_icon)).getDrawable() != null);
    }

    @Test
    public void phoneWindowGoesToMiniAndBackHidesTheMenuAndClosesOnTheBackKey() {
        WebView web = open();
        View big = windows().get(0);
        // With the default phone qualifiers the menu is hidden.
        assertEquals(View.GONE, big.findViewById(R.id.ll_menu).getVisibility());
        click(0, R.id.switch_view);
        animate();
        // switch_view slides the big window out to -width and brings the mini window in at 0.
        assertEquals(Arrays.asList(-params(0).width, 0), xs());
        click(1, R.id.iv_to_large);
        animate();
        // iv_to_large reverses this: the big window returns to 0, and the mini window moves to
        // minus its measured width.
        assertEquals(Arrays.asList(0, -windows().get(1).getMeasuredWidth()), xs());
        click(0, R.id.switch_view);
        animate();
        // A second openWebview while a window exists reuses the same WebView, loads the new URL
        // and brings the big window back to 0.
        uniToNative("openWebview", "{\"url\":\"http://127.0.0.1/b\"}");
        animate();
        assertEquals("http://127.0.0.1/b", lastLoadedUrl(web));
        assertEquals(0, params(0).x);
        // On a phone the back key is handled, and it closes both windows.
        assertTrue(backKey(big));
        animate();
        assertTrue(windows().isEmpty());
    }

    @Test
    @Config(qualifiers = "large")
    public void padWindowShowsTheMenuKeepsTheBackKeyAndDragsWithinTheScreen() {
        open();
        View big = windows().get(0), drag = big.findViewById(R.id.drag_view), cover = big.findViewById(R.id.web_cover);
        assertEquals(View.VISIBLE, big.findViewById(R.id.ll_menu).getVisibility());
        assertFalse(backKey(big));
        // Clicking the drag view turns drag mode on: the cover appears and the drag view switches
        // to its active drawable.
        drag.performClick();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(R.drawable.to_drag_active, shadowOf(drag.getBackground()).getCreatedFromResId());
        // right is the largest x that keeps the window inside the decor view.
        int right = activity.getWindow().getDecorView().getWidth() - params(0).width;
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        // After the press at 300, a move to 250 puts the window at 50, a move to -1000 stops at
        // right, and a move to 1000 stops at 0, so x stays between 0 and right.
        for (int[] move : new int[][]{{250, 50}, {-1000, right}, {1000, 0}}) {
            cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, move[0], 10, 0));
            assertEquals(move[1], params(0).x);
        }
        drag.performClick();
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(R.drawable.to_drag_normal, shadowOf(drag.getBackground()).getCreatedFromResId());
        // The third click turns drag mode on again; a press and release with no movement on the
        // cover then ends it.
        drag.performClick();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300, 10, 0));
        }
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(R.drawable.to_drag_normal, shadowOf(drag.getBackground()).getCreatedFromResId());
    }

    @Test
    public void everyWayOfClosingRemovesBothWindowsAndDestroysTheWebView() throws Exception {
        // Eight close routes. Each runs on a freshly opened window, and its index in the list
        // names the route in the failure message.
        List<Callable<?>> closers = Arrays.asList(
                () -> click(0, R.id.close_view),
                () -> uniToNative("closeWebview", "{}"),
                () -> uniToNative("clearWebview", "{}"),
                () -> click(1, R.id.iv_to_close),
                () -> {
                    // Switches to the mini window first, so closeWebview is tested from the mini
                    // state.
                    click(0, R.id.switch_view);
                    animate();
                    return uniToNative("closeWebview", "{}");
                },
                () -> fromPage(page(webView())::closeWebView),
                () -> fromPage(page(webView())::getReturn),
                () -> fromPage(page(webView())::goBackThenReturn));
        for (Callable<?> close : closers) {
            WebView web = open();
            close.call();
            animate();
            assertEquals("" + closers.indexOf(close), 0, windows().size());
            // Closing must destroy the WebView as well as remove both windows.
            assertTrue(shadowOf(web).wasDestroyCalled());
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void customWebViewOpensUpdatesTalksToUniAndCloses() throws Exception {
        Answers events = keptAliveAnswers();
        plugin.addAppEventListener(events);
        customWebView("open", AUDIO);
        WebView web = webView();
        assertEquals(Arrays.asList(20, 40, 200, 100), bounds());
        assertEquals("http://127.0.0.1/audio", lastLoadedUrl(web));
        assertOnlyThePageGetsDevicesAndNoMixedScripts(web, "http://127.0.0.1/");
        customWebView("update", "{\"callback\":\"onData\",\"playing\":true}");
        String js = lastLoadedUrl(web);
        assertTrue(js.startsWith("javascript:onData("));
        // "javascript:onData(" is 18 characters long. Dropping it and the final ")" leaves a JSON
        // string literal, which is parsed once to a String and again to an object.
        assertTrue(JSON.parseObject((String) JSON.parse(js.substring(18, js.length() - 1))).getBoolean("playing"));
        customWebView("update", "{\"left\":1,\"top\":2,\"width\":3,\"height\":4}");
        // Density 2 doubles each value: 1, 2, 3, 4 become 2, 4, 6, 8.
        assertEquals(Arrays.asList(2, 4, 6, 8), bounds());
        AudioWindow.JSObject page = (AudioWindow.JSObject) bridge(web);
        fromPage(() -> page.sendDataToUni("{\"state\":\"end\"}"));
        // Page data reaches the app event listener through invokeAndKeepAlive; a plain invoke
        // would fail the test.
        assertEquals("end", ((JSONObject) events.values.get(0)).getString("state"));
        fromPage(() -> page.operateCustomWebView("{\"type\":\"close\"}"));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Both the close method and the clear method remove a freshly opened audio window.
        for (String close : new String[]{"close", "clear"}) {
            customWebView("open", AUDIO);
            assertEquals(1, windows().size());
            customWebView(close, "{}");
            assertTrue(close, windows().isEmpty());
        }
    }

    @Test
    public void pageDataReachesTheAppEventListener() throws Exception {
        Answers events = keptAliveAnswers();
        plugin.addAppEventListener(events);
        WebView web = open();
        fromPage(() -> page(web).sendDataToUni("{\"id\":7}"));
        assertEquals(7, ((JSONObject) events.values.get(0)).getIntValue("id"));
    }

    @Test
    public void pageGoesBackRefreshesOpensTheBrowserAndTellsThePhoneModel() throws Exception {
        WebView web = open();
        ZhlAndroidPlugin.JSObject page = page(web);
        for (String url : "a b c".split(" ")) {
            // Three history entries give goBack somewhere to go.
            shadowOf(web).pushEntryToHistory("http://127.0.0.1/" + url);
        }
        fromPage(page::goBack);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        fromPage(page::goBackThenReturn);
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        // With history left, goBackThenReturn only goes back once more, and both windows stay
        // open.
        assertEquals(2, windows().size());
        fromPage(page::refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        fromPage(() -> page.openSystemBrowser("http://127.0.0.1/browser"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/browser", browser.getDataString());
        // getPhoneModel is called on the test thread and returns Build.MODEL.
        assertEquals(Build.MODEL, page.getPhoneModel());
    }

    @Test
    public void observedKeyboardHeightReachesThePageUntilObservingStops() throws Exception {
        WebView web = open();
        // Dispatching a global layout on the content view makes the plug-in measure the keyboard
        // again.
        ViewTreeObserver layouts = activity.findViewById(android.R.id.content).getViewTreeObserver();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        fromPage(() -> page(web).observeKeyboard(1));
        display.setHeight(170); // the keyboard takes 300 of the 470 px
        layouts.dispatchOnGlobalLayout();
        assertEquals(KEYBOARD + "300);}", lastLoadedUrl(web));
        // With the display back at its full 470 px, the reported height drops to 0.
        display.setHeight(470);
        layouts.dispatchOnGlobalLayout();
        assertEquals(KEYBOARD + "0);}", lastLoadedUrl(web));
        // Once observing stops, a smaller display no longer reaches the page, and the last call
        // still reads 0.
        fromPage(() -> page(web).observeKeyboard(0));
        display.setHeight(170);
        layouts.dispatchOnGlobalLayout();
        assertEquals(KEYBOARD + "0);}", lastLoadedUrl(web));
    }

    @Test
    public void pageAsksForMicrophoneAndCameraAndHearsTheAnswer() throws Exception {
        WebView web = open();
        // Each row holds the Android permission, the suffix of the bridge and page function names,
        // and the request code expected.
        for (String[] permission : new String[][]{{Manifest.permission.RECORD_AUDIO, "RecordAudioPermission", "11115"}, {Manifest.permission.CAMERA, "CameraPermission", "11116"}}) {
            // Before any grant, the check calls the page's notGranted function.
            fromPage(web, "check" + permission[1]);
            assertEquals("javascript:notGranted" + permission[1] + "()", lastLoadedUrl(web));
            fromPage(web, "toGranted" + permission[1]);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Integer.parseInt(permission[2]), request.requestCode);
            assertEquals(permission[0], request.requestedPermissions[0]);
            // Loading a blank page first makes the next assertion see a new javascript: call
            // rather than the previous one.
            web.loadUrl("about:blank");
            // -1 denies the permission, and the page hears notGranted.
            plugin.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
            assertEquals("javascript:notGranted" + permission[1] + "()", lastLoadedUrl(web));
            shadowOf(activity.getApplication()).grantPermissions(permission[0]);
            // After the grant, a result of 0 makes the page hear granted, and a later check
            // answers granted as well.
            plugin.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
            assertEquals("javascript:granted" + permission[1] + "()", lastLoadedUrl(web));
            web.loadUrl("about:blank");
            fromPage(web, "check" + permission[1]);
            assertEquals("javascript:granted" + permission[1] + "()", lastLoadedUrl(web));
        }
    }

    @Test
    public void hapticFeedbackTicksOnThePageAndOnTheModule() throws Exception {
        WebView web = open();
        List<Object> feedback = hapticFeedback();
        fromPage(() -> page(web).hapticFeedback("light"));
        plugin.hapticFeedback("light");
        // The page and the module each cause one service call, recorded as CLOCK_TICK and true.
        assertEquals(Arrays.asList(CLOCK_TICK, true, CLOCK_TICK, true), feedback);
    }

    /** Camera and microphone go to the opened page's origin only; no HTTP scripts in an HTTPS page, no file URL reads. */
    private static void assertOnlyThePageGetsDevicesAndNoMixedScripts(WebView web, String origin) {
        // The first request comes from the page's own origin and the second from another origin.
        // Only the first is granted, with exactly the resources it asked for.
        List<String> answers = new ArrayList<>();
        for (String from : new String[]{origin, "https://other.test/"}) {
            shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(from);
                }

                public String[] getResources() {
                    return new String[]{RESOURCE_AUDIO_CAPTURE};
                }

                public void grant(String[] resources) {
                    answers.add(from + " " + Arrays.toString(resources));
                }

                public void deny() {
                    answers.add(from + " denied");
                }
            });
        }
        assertEquals(Arrays.asList(origin + " [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", "https://other.test/ denied"), answers);
        // Pages loaded from file URLs cannot read other file URLs, and mixed content runs in
        // compatibility mode.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
    }

    private WebView open() {
        // Every window test opens the same URL with the agent name, then lets the slide-in
        // animation finish.
        uniToNative("openWebview", "{\"url\":\"http://127.0.0.1/a\",\"agent_name\":\"Agent\"}");
        animate();
        return webView();
    }

    private boolean click(int window, int id) {
        return windows().get(window).findViewById(id).performClick();
    }

    private static boolean backKey(View window) {
        // Sends only the ACTION_UP of the back key and returns whether the window handled it.
        return window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void animate() {
        // Advances the main looper clock by 700 ms, so the window animations reach their final
        // positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private WindowManager.LayoutParams params(int window) {
        return (WindowManager.LayoutParams) windows().get(window).getLayoutParams();
    }

    private List<Integer> xs() {
        return Arrays.asList(params(0).x, params(1).x);
    }

    private List<Integer> bounds() {
        return Arrays.asList(params(0).x, params(0).y, params(0).width, params(0).height);
    }

    private ZhlAndroidPlugin.JSObject page(WebView web) {
        return (ZhlAndroidPlugin.JSObject) bridge(web);
    }

    private void customWebView(String method, String param) {
        // Each call gets a fresh callback, which nothing reads.
        plugin.operateCustomWebView(JSONObject.parseObject("{\"method\":\"" + method + "\",\"param\":" + param + "}"), new Answers());
    }

    /** Answers that must be kept alive: invoke fails. */
    private static Answers keptAliveAnswers() {
        // Overriding only invoke lets invokeAndKeepAlive record values as usual.
        return new Answers() {
            @Override
            public void invoke(Object data) {
                fail("callback not kept alive");
            }
        };
    }

    /** Calls the page's bridge as the WebView does: on its own background thread; then idles. */
    private Object fromPage(Runnable call) throws Exception {
        // The call runs on a thread named JavaBridge. get() waits for it and rethrows any failure
        // wrapped in an ExecutionException, then idle() runs the work the call posted to the main
        // looper. The null return lets it serve as a Callable in the closers list.
        FutureTask<Object> task = new FutureTask<>(call, null);
        new Thread(task, "JavaBridge").start();
        task.get();
        idle();
        return null;
    }

    private void fromPage(WebView web, String method) throws Exception {
        // Calls a no-argument bridge method by its name through reflection.
        fromPage(() -> ReflectionHelpers.callInstanceMethod(page(web), method));
    }

    /** Records the haptic feedback asked of the vibrator service (none runs under Robolectric). */
    private List<Object> hapticFeedback() {
        List<Object> feedback = new ArrayList<>();
        // Swaps the vibrator manager's service for a proxy. Each call to the proxy appends its
        // fourth and fifth arguments to the list.
        Object vibrators = ReflectionHelpers.getField(activity.getSystemService(Vibrator.class), "mVibratorManager");
        ReflectionHelpers.setField(vibrators, "mService", Proxy.newProxyInstance(IVibratorManagerService.class.getClassLoader(),
                new Class<?>[]{IVibratorManagerService.class}, (proxy, method, args) -> feedback.addAll(Arrays.asList(args[3], args[4]))));
        return feedback;
    }
}

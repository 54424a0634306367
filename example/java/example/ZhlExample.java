/*
 * Drives the plug-in end to end the way the uni-app runtime would, all inside Robolectric. The
 * `_dp_nativeplugin.android` section of package.json in the working directory names both classes,
 * so they are loaded by reflection and never compiled against. The hooks class gets the
 * Application first; then the first listed plugin module is created, bound to a fresh Activity,
 * and called like a page would call it. Results go to standard output only, and nothing is
 * asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Plays the uni-app runtime's part, under Robolectric: reads the plug-in's package.json, starts its
 * hooks class with the Application, creates its module on an Activity and calls it as a page does.
 * Run: mvn -q test -Dtest=ZhlExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ZhlExample {

    @Test
    public void run() throws Exception {
        String text = new String(Files.readAllBytes(new File("package.json").toPath()), StandardCharsets.UTF_8);
        JSONObject android = JSONObject.parseObject(text).getJSONObject("_dp_nativeplugin").getJSONObject("android");

        // Runs before any module exists, matching app start.
        UniAppHookProxy hooks = (UniAppHookProxy) Class.forName(android.getString("hooksClass")).newInstance();
        hooks.onCreate(RuntimeEnvironment.getApplication());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Class<?> moduleClass = Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class"));
        UniModule module = (UniModule) moduleClass.newInstance();
        // Attaches the module to this Activity, as the runtime does before any page call.
        module.mUniSDKInstance = new UniSDKInstance(activity);

        Object config = moduleClass.getMethod("getNativeConfig").invoke(module);
        System.out.println("getNativeConfig: " + config);

        Method uniToNative = moduleClass.getMethod("uniToNative", JSONObject.class, UniJSCallback.class);
        // The callback is null because this call is checked through the window it opens, not
        // through a reply.
        uniToNative.invoke(module, JSONObject.parseObject(
                "{\"method\":\"openWebview\",\"param\":{\"url\":\"https://example.com/agent.html\",\"agent_name\":\"Agent\"}}"), null);
        // Advances the main looper by 700 ms of simulated time, so work the call posted (delayed
        // tasks up to that point included) runs before the windows are inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The id is resolved by name at runtime, and getIdentifier gives 0 when no such id
            // exists. Windows without that view are skipped.
            View webView = window.findViewById(activity.getResources().getIdentifier("web_view", "id", activity.getPackageName()));
            if (webView != null) {
                System.out.println("openWebview loaded: " + shadowOf((WebView) webView).getLastLoadedUrl());
            }
        }
    }
}

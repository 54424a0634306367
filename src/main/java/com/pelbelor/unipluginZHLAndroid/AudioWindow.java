/*
 * Shows a web page in a draggable floating window over the host Activity and links it with the
 * plugin in both directions. addView builds the window once from the "param" size, position and
 * url, and initWebView sets up the WebView, its permission checks, the JS bridge and drag handling
 * before loading the url. The plugin pushes data into the page with updateData and moves or
 * resizes the window with updatePosition. The page sends data back, or closes the window, through
 * the zhlWebView bridge object. All methods share mWindowManager, windowLayout, windowParams and
 * webView, so addView must run first, and dismiss clears that state so addView can build a new
 * window.
 */
package com.pelbelor.unipluginZHLAndroid;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelbelor.unipluginZHLAndroid.Tools.Tools;

public class AudioWindow {
    private Context mContext;
    private Activity activity;
    private ValueAnimator valueAnimator;
    private WindowManager.LayoutParams windowParams;
    private WindowManager mWindowManager;
    private RelativeLayout windowLayout;
    private WebView webView;
    /**
     * Final, so the same bridge object is registered on each WebView that initWebView sets up.
     */
    private final JSObject mJsObject = new JSObject();
    private ZhlAndroidPlugin zhlAndroidPlugin;

    private AudioWindow() {
    }

    /**
     * The holder class is only initialized on the first getInstance call, which gives one lazily
     * created instance, and that instance holds at most one window at a time.
     */
    public static AudioWindow getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        private static final AudioWindow INSTANCE = new AudioWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addView(JSONObject jsonObject, Context context, ZhlAndroidPlugin zhlAndroidPlugin) {
        // Only an Activity context does anything; any other context returns without storing the
        // plugin or creating a window.
        if (context instanceof Activity) {
            this.zhlAndroidPlugin = zhlAndroidPlugin;
            this.mContext = context;
            activity = (Activity) context;
            // jsonObject must carry a "param" object; inside it, absent numeric keys read as 0
            // through getIntValue.
            JSONObject param = jsonObject.getJSONObject("param");
            int width = param.getIntValue("width");
            int height = param.getIntValue("height");
            int left = param.getIntValue("left");
            int top = param.getIntValue("top");
            String url = param.getString("url");
            // The window is built only when none exists; a repeat call while it is shown still
            // replaces the stored plugin and context, but ignores the new size, position and url.
            if (mWindowManager == null && windowLayout == null) {
                // 获取WindowManager服务
                mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // 获取LayoutParams对象并设置参数
                windowParams = new WindowManager.LayoutParams(
                        Tools.dipToPx(mContext, width), Tools.dipToPx(mContext, height), 0, 0,
                        PixelFormat.TRANSPARENT); // 背景透明

                windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS // 允许悬浮窗超出屏幕边界
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN  // 在整个屏幕内布局
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 不获取焦点，内部EditText无法输入
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;   // 应用Window
                windowParams.gravity = Gravity.LEFT | Gravity.TOP;  // 调整悬浮窗显示的停靠位置为左侧置顶
                // With LEFT|TOP gravity, x and y are offsets from the top-left corner, so left and
                // top, after Tools.dipToPx, place the window directly.
                windowParams.x = Tools.dipToPx(mContext, left);
                windowParams.y = Tools.dipToPx(mContext, top);

                windowLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.audio_window, null);
                windowLayout.setBackgroundColor(Color.TRANSPARENT);
                webView = windowLayout.findViewById(R.id.web_view);
                webView.setBackgroundColor(Color.TRANSPARENT);
                initWebView(url);
                mWindowManager.addView(windowLayout, windowParams);
            }
        }
    }


    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void initWebView(String url) {
        // WebSettings的设置
        WebSettings webSettings = webView.getSettings();
        // With no HTTP cache, each load fetches the page again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //WebView需要与JavaScript交互，需要设置WebSettings
        webSettings.setJavaScriptEnabled(true);
        //启用 DOM 存储 API
        webSettings.setDomStorageEnabled(true);
        //启用数据库
        webSettings.setDatabaseEnabled(true);
        //允许文件访问
        webSettings.setAllowFileAccess(true);
        //不允许 file URL 读取其他本地文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        //允许在WebView中使用第三方Cookie
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        //混合内容只允许图片、音视频等，不加载 HTTP 脚本
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        //以概览模式加载页面
        webSettings.setLoadWithOverviewMode(true);
        //设置布局算法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //媒体播放不需要用户手势
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                //只授权给打开的页面的源
                if (Tools.isSameOrigin(url, request.getOrigin())) {
                    // Grants every resource the request lists, not a subset; the url tested here
                    // is the one passed to initWebView.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        //H5交互对象映射的方法
        webView.addJavascriptInterface(mJsObject, "zhlWebView");
        // WebViewClient的设置
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
        // Dragging moves the whole window, so the listener works in raw screen coordinates;
        // view-relative coordinates would shift as the window moves under the finger.
        webView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            // Set once a move passes the threshold, and decides whether ACTION_UP is consumed.
            private boolean isMove = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // 判断当前触摸事件action
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // 获取悬浮窗x轴初始值
                        initialX = windowParams.x;
                        // 获取悬浮窗Y轴初始值
                        initialY = windowParams.y;
                        // 获取手指触屏x轴初始值
                        initialTouchX = event.getRawX();
                        // 获取手指触屏y轴初始值
                        initialTouchY = event.getRawY();
                        // 手指按下之后悬浮窗所处状态
                        isMove = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 计算手指滑动之后悬浮窗x轴增加的值
                        final int moveX = (int) (event.getRawX() - initialTouchX);
                        // 计算手指滑动之后悬浮窗Y轴增加的值
                        final int moveY = (int) (event.getRawY() - initialTouchY);
                        // 判断手指滑动之后移动的距离是否大于10，大于10则认定为拖动悬浮窗
                        if (Math.abs(moveX) > 10 || Math.abs(moveY) > 10) {
                            isMove = true;
                            // 更改悬浮窗的位置
                            windowParams.x = initialX + moveX;
                            windowParams.y = initialY + moveY;
                            // 更新悬浮窗位置
                            if (mWindowManager != null && windowLayout != null) {
                                mWindowManager.updateViewLayout(windowLayout, windowParams);
                            }
                            // Consuming drag moves keeps the WebView from also scrolling or
                            // selecting while the window is dragged.
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        //如果手指离开屏幕时，手指滑动之后移动的距离不大于10，则判定为点击事件
                        if (isMove)
                            return true;
                        break;
                }

                //其他事件由当前view对应的接口处理
                return false;
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Calls the global JavaScript function named by "callback" and passes the whole jsonObject,
     * callback key included.
     */
    public void updateData(JSONObject jsonObject){
        // The object is serialized twice: the inner call gives JSON text, and the outer wraps it
        // as a quoted, escaped string. The page function therefore gets one string argument that
        // it must parse itself; for example, callback f with field a=1 runs
        // f("{\"a\":1,\"callback\":\"f\"}"), keys in some order.
        String callback = jsonObject.getString("callback");
        // 以转义后的JS字符串字面量传入数据
        webView.loadUrl("javascript:" + callback + "(" + JSON.toJSONString(JSON.toJSONString(jsonObject)) + ")");
    }

    /**
     * Reads width, height, left and top from the top level of jsonObject, not from a "param"
     * object as addView does; an absent key becomes 0, so every value is set on each call. It
     * needs addView to have built the window and dismiss not to have run, because it uses
     * windowParams and mWindowManager directly.
     */
    public void updatePosition(JSONObject jsonObject){
        int width = jsonObject.getIntValue("width");
        int height = jsonObject.getIntValue("height");
        int left = jsonObject.getIntValue("left");
        int top = jsonObject.getIntValue("top");
        windowParams.width = Tools.dipToPx(mContext, width);
        windowParams.height = Tools.dipToPx(mContext, height);
        windowParams.x = Tools.dipToPx(mContext, left);
        windowParams.y = Tools.dipToPx(mContext, top);
        mWindowManager.updateViewLayout(windowLayout, windowParams);
    }

    /**
     * Nulling the manager and layout after removal lets a later addView build a new window and
     * makes a second dismiss do nothing.
     */
    public void dismiss() {
        if (mWindowManager != null && windowLayout != null) {
            mWindowManager.removeViewImmediate(windowLayout);
            webView.destroy();//停止页面与音频
            mWindowManager = null;
            windowLayout = null;
        }
    }

    class JSObject {
        @JavascriptInterface
        public void sendDataToUni(String json) {
            // The page's string is parsed into a JSONObject before it goes to the plugin's
            // eventCallback.
            zhlAndroidPlugin.eventCallback.invokeAndKeepAlive(JSONObject.parseObject(json));
        }
        @JavascriptInterface
        public void operateCustomWebView(String json) {
            // Posted to the UI thread because dismiss removes the view and destroys the WebView.
            // Only type "close" is acted on; other types, and objects with no type, are ignored.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    if (jsonObject.containsKey("type")){
                        String type = jsonObject.getString("type");
                        if (type.equals("close")){
                            dismiss();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void setZoomEnable() {
        }
    }
}

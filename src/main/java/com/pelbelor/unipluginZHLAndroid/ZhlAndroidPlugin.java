/*
 * Runs a uni-app native module that shows a web page in a full-height application window, slides
 * that window in and out with one shared animator, and swaps it with a mini window for a
 * small-screen state. uni calls arrive through the annotated methods, mostly uniToNative, which
 * dispatches to the window, file-picker, config, token and push actions. The page calls back
 * through the object registered as "zhlWebView". Its methods post work to the UI thread and answer
 * by running named JavaScript functions in the page. Picked images, videos and PDF pages are
 * uploaded through RequestManager, and shared counters and lists decide when the page callback
 * fires. Permission and activity results come back through the module overrides and resume those
 * flows, while downloads feed the share sheet or the MediaStore.
 */
package com.pelbelor.unipluginZHLAndroid;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.pelbelor.unipluginZHLAndroid.Tools.DownLoadUtil;
import com.pelbelor.unipluginZHLAndroid.Tools.LogUtil;
import com.pelbelor.unipluginZHLAndroid.Tools.PluginSingleton;
import com.pelbelor.unipluginZHLAndroid.Tools.imageselect.ImageSelectManager;
import com.pelbelor.unipluginZHLAndroid.Tools.imageselect.VideoCompressManager;
import com.pelbelor.unipluginZHLAndroid.data.ConfigKey;
import com.pelbelor.unipluginZHLAndroid.entity.ClientList;
import com.pelbelor.unipluginZHLAndroid.entity.NativeConfig;
import com.pelbelor.unipluginZHLAndroid.entity.ReqUploadFile;
import com.pelbelor.unipluginZHLAndroid.entity.ResourceFileEn;
import com.pelbelor.unipluginZHLAndroid.entity.SaveToGallaryCBEntity;
import com.pelbelor.unipluginZHLAndroid.entity.UploadRespEntity;
import com.pelbelor.unipluginZHLAndroid.push.PushControl;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zhl.common.luban.LuBanUtil;
import zhl.common.luban.OnCompressListener;
import zhl.common.oauth.OauthApplicationLike;
import zhl.common.request.AbsResult;
import zhl.common.request.BaseRequest;
import zhl.common.request.RequestListener;
import zhl.common.request.RequestManager;
import zhl.common.request.ZHLRequest;
import zhl.common.utils.DebugUrl;
import zhl.common.utils.Tools;

/**
 * One module instance owns the floating window, its WebView and all picker and upload state, so
 * every flow below reads and writes the same fields. A second window is never built while the
 * first still exists.
 */
public class ZhlAndroidPlugin extends UniModule {


    /**
     * ARGB int: the alpha byte 0xff makes it fully opaque and the zero RGB bytes make it black.
     */
    public static int defColor = 0xff000000;//默认颜色
    /**
     * Key read from the openWebview param to get the page address, both when building the window
     * and when reusing it.
     */
    public String URL = "url";

    /**
     * Request code shared by openFilePicker and the page's toPickPDF. onActivityResult routes both
     * results through the same branch, and the field webPickPDFCallBack tells them apart.
     */
    private static final int REQUEST_CODE_PICK_PDF = 1001;  // 定义请求码


    /**
     * Set on each openWebview call to the uni instance context. The JS bridge casts it to Activity
     * for permission requests, so it must be an Activity by the time the page calls in.
     */
    private Context mContext;
    /**
     * The activity content view, kept so the keyboard observer can measure the visible frame
     * against the root view height.
     */
    private View activityRootView;
    private WebView webView;


    /**
     * A single bridge instance is added to every WebView this module builds, under the JavaScript
     * name "zhlWebView".
     */
    private final JSObject mJsObject = new JSObject();
    /**
     * Recomputed on every openWebview call. It decides the window width, whether the menu column
     * shows, and whether the back key closes the window.
     */
    private boolean isPad = true;

    //全局悬浮窗相关
    private WindowManager mWindowManager;
    /**
     * The x field is the slide position. With RIGHT gravity, x counts from the right edge, so
     * -windowWidth is fully off screen and 0 is flush right.
     */
    private WindowManager.LayoutParams rlParams;
    /**
     * This field and mWindowManager are non-null together exactly while the window is attached.
     * dismiss nulls both, which makes the next openWebview build a fresh window.
     */
    private LinearLayout rlLayout;
    private ProgressBar progressbar;
    private View drag_view;
    private View close_view;
    private View switch_view;
    private View web_cover;
    private LinearLayout ll_menu;

    /**
     * Only one slide animation runs at a time. Each move method cancels the previous one before
     * starting its own.
     */
    private ValueAnimator valueAnimator;
    /**
     * windowWidth is the floating window width. It equals screenWidth on phones and webWidth plus
     * 42 dp on pads. webWidth keeps a 387.84:820 width-to-height ratio.
     */
    private int windowWidth, windowHeight, webWidth;
    /**
     * Full decor width, used as the right bound when the window is dragged sideways.
     */
    private int screenWidth;

    /**
     * Read by closeWebview to choose which window to animate away. The switch button sets it to 1,
     * and restoring from the mini window sets it back to 0.
     */
    private int windowState = 0;//0:大屏  1:小屏幕（悬浮窗）

    /**
     * Written by gotoPicker and read later by setImageListsData when the picker result arrives.
     */
    private int pickerType = 0;//0:图片  1:视频
    /**
     * Counts finished image uploads, failed ones included. When it equals pickerCount, the page
     * callback runs once.
     */
    private int currentPickerCount = 0;
    /**
     * Upload URLs handed back to the page as a JSON array. gotoPicker clears it, and both the
     * image and the video upload paths append to it.
     */
    private List<String> pickedImageList = new ArrayList<>();
    /**
     * Name of the page function called with the uploaded URLs. It is spliced into the script text
     * as given.
     */
    private String pickerCallbackJsMethod = null;
    /**
     * Raw JSON from the page. It is kept because gotoPicker may only run later, after a permission
     * dialog returns.
     */
    private String pickerParamJSON = null;

    /**
     * Set only by openFilePicker. It is passed to the cache copy and, when true, forces the
     * PDF-to-images upload path.
     */
    private boolean isPickPdf = false;
    /**
     * Page origin used by onPermissionRequest. Camera and microphone requests are granted only
     * when they come from the same origin as this address.
     */
    private String pageUrl;//uni 打开的页面地址，只有它的源可获得摄像头、麦克风


    /**
     * Set by the page's toPickPDF and cleared by openFilePicker. When it is non-empty, the picked
     * file always takes the PDF branch, and the result goes to this page function instead of the
     * uni callback.
     */
    private String webPickPDFCallBack = null;

    /**
     * Kept from addAppEventListener. sendDataToUni needs it set first, otherwise the call fails on
     * null.
     */
    public UniJSCallback eventCallback;
    /**
     * True while the transparent cover is shown and touches move the window instead of reaching
     * the page.
     */
    private boolean canDragWindow = false;


    /**
     * uni 调用原生的统一入口
     *
     * @param param
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void uniToNative(JSONObject param, UniJSCallback callback) {
        //获取插件的上下文
        PluginSingleton.getInstance().context = mUniSDKInstance.getContext().getApplicationContext();
        // The method name must be present, because switching on a null String throws
        // NullPointerException. Names not listed fall through and do nothing.
        String method = param.getString("method");
        switch (method) {
            // "showAlert" shares the file-picker path, so both names open the document picker with
            // the same param handling.
            case "openFilePicker":
            case "showAlert":
                //打开文件选择器
                openFilePicker(param.getJSONObject("param"), callback);
                break;
            case "openWebview":
                //打开 Webview
                openWebview(param.getJSONObject("param"), callback);
                break;
            case "closeWebview":
                //关闭 Webview
                closeWebview();
                break;
            // "clearWebview" is handled exactly like "closeWebview": both run the animated close.
            case "clearWebview":
                //关闭 Webview
                closeWebview();
                break;
        }
    }

    /***
     * 打开 新的 webview 时的 相关逻辑
     * param
     * callback
     */
    private void openWebview(JSONObject param, UniJSCallback callback) {
        // The first call builds and attaches the window and starts the slide-in. Later calls,
        // while the window exists, only load the new address and restore it from the mini state.
        isPad = judgeIsPad();
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activityRootView = activity.findViewById(android.R.id.content);
            // 重新测量获取屏幕的高度
            windowHeight = activity.getWindow().getDecorView().getHeight();
            windowWidth = screenWidth = activity.getWindow().getDecorView().getWidth();
            // Worked example: a decor height of 1640 px gives 1640 * 387.84 / 820 = 775.68, which
            // truncates to a webWidth of 775.
            webWidth = (int) (windowHeight * 387.84 / 820);

            // On pads the window is narrowed to the page width plus 42 dp. Phones keep the full
            // screen width, so there the window covers the activity.
            if (isPad) {
                //根据高度计算宽度
                windowWidth = webWidth + com.pelbelor.unipluginZHLAndroid.Tools.Tools.dipToPx(activity, 42);
            }
            mContext = mUniSDKInstance.getContext();
            // Both fields are null only before the first open or after dismiss. Any other state
            // takes the reuse branch below.
            if (mWindowManager == null && rlLayout == null) {
                //获取WindowManager的实例
                mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // This constructor takes width, height, type, flags and format. The zero type and
                // flags are placeholders that the next lines overwrite.
                rlParams = new WindowManager.LayoutParams(windowWidth, windowHeight, 0, 0, PixelFormat.TRANSPARENT);//创建全局窗体的参数
                // NOT_TOUCH_MODAL lets touches outside this window reach the activity behind it.
                // NO_LIMITS allows the negative x that parks the window past the screen edge.
                rlParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                // An application-type window attached through the activity's WindowManager, so it
                // lives and dies with that activity.
                rlParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;//设置窗体类型
                rlParams.gravity = Gravity.TOP | Gravity.RIGHT;
                // The window starts fully off screen to the right, so moveInAnimation(0) can slide
                // it in from -windowWidth to 0.
                rlParams.x = -windowWidth;
                rlLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.top_webview_window, null);//得到包含整个界面的视图对象
                webView = rlLayout.findViewById(R.id.web_view);      //基本webView相关逻辑处理
                switch_view = rlLayout.findViewById(R.id.switch_view);     //大小屏转化相关点击事件
                ll_menu = rlLayout.findViewById(R.id.ll_menu);     //菜单栏

                // The menu column is shown only on pads, which also get the narrower window that
                // leaves room for it.
                if (isPad) {
                    ll_menu.setVisibility(View.VISIBLE);
                } else {
                    ll_menu.setVisibility(View.GONE);
                }
                // Shrinks to the mini window. windowState is set before the animation, so a close
                // during the slide already targets the mini window. Type 1 keeps the window
                // attached, just off screen.
                switch_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        windowState = 1;
                        moveOutAnimation(1);
                    }
                });

                close_view = rlLayout.findViewById(R.id.close_view);     //点击关闭按钮相关逻辑
                close_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeWebview();
                    }
                });
                drag_view = rlLayout.findViewById(R.id.drag_view);     //拖动窗口的时候 先显示一个盖板
                // Toggles drag mode. The cover view swallows touches over the page, so the page
                // cannot be used while dragging is active, and the drag icon shows the current
                // mode.
                drag_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (canDragWindow) {
                            canDragWindow = false;
                            web_cover.setVisibility(View.GONE);
                            drag_view.setBackgroundResource(R.drawable.to_drag_normal);
                        } else {
                            canDragWindow = true;
                            web_cover.setVisibility(View.VISIBLE);
                            drag_view.setBackgroundResource(R.drawable.to_drag_active);
                        }
                    }
                });

                web_cover = rlLayout.findViewById(R.id.web_cover);  //修改整个窗口的位移 这里监听拖动事件
                // Receives events only while the cover is visible, which means only in drag mode.
                // Returning true claims the whole gesture.
                web_cover.setOnTouchListener(new View.OnTouchListener() {
                    float lastX;
                    int paramX;

                    boolean isMove = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // Saves the raw pointer X and the window x at touch-down. Each
                                // move is measured from this start, so no error builds up across
                                // frames.
                                lastX = event.getRawX();
                                paramX = rlParams.x;
                                isMove = false;
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // Moving the finger right makes moveX positive and lowers x, which
                                // pushes the window toward the right edge. Example: with paramX
                                // 100 and a 30 px move to the right, x becomes 70.
                                float moveX = event.getRawX() - lastX;
                                // Movements of 10 px or less still count as a tap, so a slight
                                // wobble on release does not stop the tap from leaving drag mode.
                                if (Math.abs(moveX) > 10) {
                                    isMove = true;
                                }
                                rlParams.x = (int) (paramX - moveX);
                                // Clamps x to 0..screenWidth-windowWidth. Example: with a screen
                                // of 2000 and a window of 817, x stays between 0 and 1183, so the
                                // window never leaves the screen.
                                if (rlParams.x < 0) {
                                    rlParams.x = 0;
                                }
                                if (rlParams.x > screenWidth - windowWidth) {
                                    rlParams.x = screenWidth - windowWidth;
                                }

                                if (mWindowManager != null) {
                                    mWindowManager.updateViewLayout(rlLayout, rlParams);
                                }
                                return true;
                            case MotionEvent.ACTION_UP:
                                // Only a tap without real movement turns drag mode off. After an
                                // actual drag the cover stays up, so the window can be dragged
                                // again.
                                if (!isMove) {
                                    canDragWindow = false;
                                    web_cover.setVisibility(View.GONE);
                                    drag_view.setBackgroundResource(R.drawable.to_drag_normal);
                                }
                                return true;
                        }
                        return false;
                    }
                });

                // The WebView is configured and starts loading before the window is attached.
                // initView also records pageUrl for permission checks.
                initView(param.getString(URL));
                // On phones the window takes key focus, so the back key closes it. On pads no key
                // listener is set and back goes to the activity.
                if (!isPad) {
                    rlLayout.setFocusable(true);
                    rlLayout.setFocusableInTouchMode(true);
                    rlLayout.requestFocus();
                    rlLayout.setOnKeyListener((v, keyCode, event) -> {
                        // Reacting only to ACTION_UP closes once per press instead of on both the
                        // down and the up event.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            LogUtil.eLog("返回了哈哈");
                            closeWebview();
                            return true; // 屏蔽返回键
                        }
                        return false;
                    });
                }
                // Attached at x = -windowWidth, so it appears only as the slide-in moves it onto
                // the screen.
                mWindowManager.addView(rlLayout, rlParams);


                // The mini window's close runs the full dismiss. Its enlarge action resets
                // windowState and slides this window back in with type 1.
                MiniWindow.getInstance().addView(param, mUniSDKInstance.getContext(), new IMiniListener() {
                    @Override
                    public void clickToClose() {
                        dismiss();
                    }

                    @Override
                    public void clickToLarge() {
                        windowState = 0;
                        moveInAnimation(1);
                    }
                });
                windowState = 0;
                moveInAnimation(0);
            } else {
                // Reuse path: the existing WebView loads the new address, and pageUrl is updated
                // first so permission checks follow the new origin.
                pageUrl = param.getString(URL);
                webView.loadUrl(pageUrl);
                if (windowState == 1) {
                    windowState = 0;
                    moveInAnimation(1);
                }
            }
        }
    }

    /**
     * 将大窗口移入
     */
    private void moveInAnimation(final int type) {
        // Listeners are dropped before cancel. Otherwise the end callback of a running close
        // animation, which dismisses, would fire and tear down the window this animation is
        // opening.
        if (valueAnimator != null) {
            valueAnimator.removeAllListeners();//取消时不触发上一个动画的结束回调
            valueAnimator.cancel();
            valueAnimator = null;
        }
        // Runs x from -windowWidth to 0 over 600 ms. The accelerate interpolator makes it start
        // slowly and speed up.
        valueAnimator = ValueAnimator.ofInt(-windowWidth, 0);
        valueAnimator.setDuration(600);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes x and relayouts. The null check skips frames that arrive after
                // dismiss has detached the window.
                rlParams.x = (int) valueAnimator.getAnimatedValue();
                if (mWindowManager != null && rlLayout != null) {
                    mWindowManager.updateViewLayout(rlLayout, rlParams);
                }
            }
        });
        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animator) {
                // Type 1 means a restore from the mini state, so MiniWindow gets its
                // moveOutAnimation(1) call as this window starts moving. Type 0 is the first open
                // and leaves the mini window alone.
                if (type == 1) {
                    MiniWindow.getInstance().moveOutAnimation(1);

                }
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animator) {
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animator) {
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animator) {
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * 将大窗口移出
     */
    private void moveOutAnimation(final int type) {
        if (valueAnimator != null) {
            valueAnimator.removeAllListeners();//取消时不触发上一个动画的结束回调
            valueAnimator.cancel();
            valueAnimator = null;
        }
        // Mirror of moveInAnimation, running x from 0 to -windowWidth. It also drops the previous
        // animator's listeners before cancelling it.
        valueAnimator = ValueAnimator.ofInt(0, -windowWidth);
        valueAnimator.setDuration(600);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                rlParams.x = (int) valueAnimator.getAnimatedValue();
                if (mWindowManager != null && rlLayout != null) {
                    mWindowManager.updateViewLayout(rlLayout, rlParams);
                }
            }
        });
        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animator) {
                // Type 1 is the switch to the small window, so MiniWindow's moveInAnimation starts
                // together with this slide-out.
                if (type == 1) {
                    MiniWindow.getInstance().moveInAnimation();
                }
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animator) {
                // Only a type 0 close removes the window at the end. Type 1 leaves it attached off
                // screen, keeping the page loaded for a later restore.
                if (type == 0) {
                    dismiss();
                }
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animator) {
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animator) {
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * 判断是否是pad
     *
     * @return
     */
    private boolean judgeIsPad() {
        // The masked screenLayout size class is compared against LARGE, so both LARGE and XLARGE
        // configurations count as pads. Without a uni instance or context the answer is false.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            return (mUniSDKInstance.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        return false;
    }


    //对 关闭 Webview 时相关逻辑 进行处理
    private void closeWebview() {
        // When minimized, the close is handed to MiniWindow.moveOutAnimation(0). Otherwise the big
        // window slides out, and its end callback calls dismiss.
        if (windowState == 1) {
            MiniWindow.getInstance().moveOutAnimation(0);
        } else {
            moveOutAnimation(0);

        }
    }

    //移除 窗口 并且 清空 相关的缓存啊 内存啊 什么的
    private void dismiss() {
        // The keyboard observer is removed first so it stops calling the WebView being destroyed.
        // Nulling the window fields afterwards makes the next openWebview build everything again.
        removeKeyboardObserver();
        destroyWebView();
        if (mWindowManager != null && rlLayout != null) {
            //从父类中删除 浮动的 webview
            mWindowManager.removeViewImmediate(rlLayout);
            mWindowManager = null;
            rlLayout = null;

        }
        // MiniWindow.dismiss runs on every teardown, whichever window was showing.
        MiniWindow.getInstance().dismiss(); //清空浮动窗的状态
    }

    //清空 缓存啊 渲染 挂载啊 什么的
    private void destroyWebView() {
        // Works on a local reference, so the whole teardown acts on the WebView that existed when
        // it started.
        WebView webView = this.webView;
        if (webView == null) {
            return;
        }

        // Loading about:blank after stopLoading replaces the page before history and cache are
        // cleared. Any throwable in the sequence is swallowed, and the remaining steps are
        // skipped.
        try {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.clearCache(true); // 清除缓存
            // 停用并移除WebChromeClient和WebViewClient，以避免内存泄漏
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            try {
                // Wrapped separately so a failure here still lets the view detach and destroy.
                webView.removeJavascriptInterface("zhlWebView"); // 移除JavaScript接口
            } catch (Throwable throwable) {
            }
            // The WebView is detached from its parent before destroy. destroy comes last because
            // the WebView cannot be used after it.
            View parent = (View) webView.getParent(); // 解除webView的父视图绑定
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        } catch (Throwable th) {
        }
    }

    /***
     * webView 基本配置 什么的
     * url
     */
    private void initView(String url) {
        // WebView extends AbsoluteLayout, so the bar is added as a child 2 dp tall at offset 0,0,
        // which pins it to the top edge of the page.
        progressbar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        int dp_2 = com.pelbelor.unipluginZHLAndroid.Tools.Tools.dipToPx(mContext, 2);
        progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, dp_2, 0, 0));
        progressbar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.webview_progress));
        webView.addView(progressbar);

        //获取 webViiew 的 相关 配置信息
        WebSettings settings = webView.getSettings();
        // With LOAD_NO_CACHE every load goes to the network and ignores cached responses.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不读取缓存
        settings.setJavaScriptEnabled(true);    //开启 Javascript 进
        settings.setDomStorageEnabled(true);    //开启dom存储
        settings.setDatabaseEnabled(true);      //开启数据库
        // file: URLs may be loaded, but scripts on a file page may not read other file URLs.
        settings.setAllowFileAccess(true);      //定是否在WebView内部使用file:scheme 以无限制方式进行子资源(sub-resources)的访问
        settings.setAllowFileAccessFromFileURLs(false);
        // Third-party cookies are accepted for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Compatibility mode lets a secure page load some insecure subresources, as the WebView
        // decides.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Media may start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                LogUtil.eLog("web权限获取哈哈哈1");
                LogUtil.eLog("web权限获取哈哈哈2");
                // Grants every requested resource, such as camera or microphone, only when
                // Tools.isSameOrigin matches the request origin against pageUrl. Frames from other
                // origins are denied.
                if (com.pelbelor.unipluginZHLAndroid.Tools.Tools.isSameOrigin(pageUrl, request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            //获取 web 页面的 相关 进运行的 情况
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides. Any lower value shows it again, so a new navigation after
                // a finished one brings the bar back.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);

                } else {
                    if (progressbar.getVisibility() == View.GONE) {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });


        //获取 双向绑定 js的 倒 实例对象
        webView.addJavascriptInterface(mJsObject, "zhlWebView");
        //开启监听
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 当一个新url加载时调用
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 当一个新url加载时调用
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 当页面开始加载时调用
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 当一个页面finished加载时调用
                super.onPageFinished(view, url);
                // After each finished page, the token in localStorage is read. The callback
                // receives it as a JSON-encoded string and only writes a log line.
                webView.evaluateJavascript("javascript:localStorage.getItem('token')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("zhl", "token获取方式2：localStorage token");

                    }
                });
            }

        });
        //加载 地址
        pageUrl = url;
        webView.loadUrl(url);
    }

    /**
     * 插件初始化后将小程序的基本数据 输入到
     *
     * @return {@link JSONObject}
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getNativeConfig() {
        // Runs off the UI thread and returns its result directly to uni. It copies the preview
        // client scope into OauthApplicationLike before building the config.
        OauthApplicationLike.scope = ConfigKey.getPreviewClientConfig().Scope;
        //获取插件的上下文
        PluginSingleton.getInstance().context = mUniSDKInstance.getContext().getApplicationContext();
        ClientList clientList = new ClientList(ConfigKey.getDevClientConfig(), ConfigKey.getPreviewClientConfig(), ConfigKey.getProdClientConfig());
        // NativeConfig is serialized with fastjson and parsed back, so uni receives a plain
        // JSONObject map. It carries the three client configs, the app symbol and the version
        // code.
        return JSONObject.parseObject(JSON.toJSONString(new NativeConfig(clientList, false, ConfigKey.getAppSymbol(), "'Android'", com.pelbelor.unipluginZHLAndroid.Tools.Tools.getVersionCode(mUniSDKInstance.getContext()))));
    }

    /**
     * 当登录、获取、更新Token时，将数据返回
     */
    @UniJSMethod(uiThread = false)
    public void syncUserInfo(JSONObject param) {
        // The param must contain token, userInfo.user_id and apiUrl.uploadFileUrl. A missing
        // nested object fails on null before any later field is stored.
        Log.e("zhl", "token获取方式1：syncUserInfo执行");
        OauthApplicationLike.token = param.getString("token");
        OauthApplicationLike.user_id = param.getJSONObject("userInfo").getLongValue("user_id");
        DebugUrl.REQUEST_URL_UPLOAD = param.getJSONObject("apiUrl").getString("uploadFileUrl");
        // Runs after the token and user id are stored, so the push alias is set for the user just
        // synced.
        PushControl.setAlias();
    }


    /**
     * 这里需要将获取到的 Activity中的 引用 回调函数 保存起来
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void addAppEventListener(UniJSCallback callback) {
        LogUtil.eLog("打开悬浮窗-执行addAppEventListener");

        // Only the latest callback is kept. It is invoked with invokeAndKeepAlive, so one listener
        // receives every later sendDataToUni event.
        this.eventCallback = callback;
    }

    /**
     * 系统退出APP
     */
    @UniJSMethod(uiThread = false)
    public void forceCrash() {
        try {
            // Ends the JVM. Any exception thrown on the way is swallowed.
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());

        } catch (Exception exception) {
        }
    }

    /**
     * 登出时删除推送别名
     */
    @UniJSMethod(uiThread = false)
    public void loginOut() {
        // Only removes the push alias. The stored token and user id are not cleared here.
        PushControl.deleteAlias();
    }


    @UniJSMethod(uiThread = true)
    public void operateCustomWebView(JSONObject param, UniJSCallback callback) {
        // Each recognized value gets its own if, so exactly one branch runs. An unknown method
        // does nothing, and a missing one fails on null.
        String method = param.getString("method"); //方法
        if (method.equals("open")) {
            AudioWindow.getInstance().addView(param, mUniSDKInstance.getContext(), this);
        }
        if (method.equals("update")) {
            //param 这里是要更新的数据
            JSONObject obj = param.getJSONObject("param");
            // The update dispatches in order: a non-empty callback updates data, otherwise a left
            // key updates the position, otherwise nothing happens.
            if (obj.containsKey("callback") && !TextUtils.isEmpty(obj.getString("callback"))) {
                //更新数据
                AudioWindow.getInstance().updateData(obj);
            } else if (obj.containsKey("left")) { //更新展示的 小位置
                AudioWindow.getInstance().updatePosition(obj);
            }
        }
        // "close" and "clear" both call AudioWindow.dismiss.
        if (method.equals("close")) {
            AudioWindow.getInstance().dismiss();
        }
        if (method.equals("clear")) {
            AudioWindow.getInstance().dismiss();
        }
    }

    @UniJSMethod(uiThread = true)
    public void hapticFeedback(String say) {
        //震动反馈
        try {
            // The context must be an Activity. Any other context throws on the cast, the exception
            // is swallowed, and no feedback plays.
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // FLAG_IGNORE_GLOBAL_SETTING plays the tick even if haptics are off in the system
            // settings.
            activity.findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        } catch (Exception ignored) {

        }
    }

    /***
     * 同意隐私政策
     */
    @UniJSMethod(uiThread = false)
    public void agreePrivacy() {
        //初始化三方相关的东西
        ((PluginApplicationLike) OauthApplicationLike.instance).initThird();
    }

    /**
     * 打开文件选择器
     * <p>
     * callback
     */
    private UniJSCallback filePickerCallback;

    private void openFilePicker(JSONObject param, UniJSCallback callback) {
        // Clearing the page callback makes the result of this picker go to the uni callback. Only
        // a true only_pdf value converts the file to page images.
        webPickPDFCallBack = null;
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            filePickerCallback = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // 检查传递的参数，确定是否仅选择PDF文件
            if (param != null && param.containsKey("only_pdf") && param.getBoolean("only_pdf")) {
                intent.setType("application/pdf");
                isPickPdf = true;
            } else {
                intent.setType("*/*");
                isPickPdf = false;
            }
            try {
                // The result comes back through onActivityResult with the shared 1001 code.
                activity.startActivityForResult(intent, REQUEST_CODE_PICK_PDF);
            } catch (Exception ex) {
                if (filePickerCallback != null) {
                    // If the picker cannot launch, uni gets the exception message, and the
                    // callback is dropped so no later result reaches it.
                    filePickerCallback.invokeAndKeepAlive("" + ex.getMessage());
                    filePickerCallback = null;
                }
            }

        } else {
            if (callback != null) {
                // Without an Activity the picker cannot start, so uni gets an error string at
                // once.
                callback.invoke("没有找到Activity实例");
            }
        }


    }

    // 上传图片互斥锁
    private final Object mPDFImageLock = new Object();
    /**
     * Upload state for PDF pages. onActivityResult resets it before the uploads start, and every
     * upload callback reads it.
     */
    private int currentPDFImageCount = 0;

    /**
     * Number of page images, and so the number of upload callbacks that must arrive before the
     * result is sent.
     */
    private int totalPDFImageCount;
    /**
     * One slot per page, pre-filled with "". A slot stays empty when its upload fails.
     */
    private List<String> pdfImageURLs = new ArrayList<>();

    private void uploadPdfImageFiles(File file, int index) {
        String fileName = file.getName();
        // The extension is the text after the last dot. Example: "page_3.png" gives "png". A name
        // with no dot gives the whole name, because lastIndexOf returns -1 and the substring
        // starts at 0.
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        execute(BaseRequest.getRequest(1001,
                new ReqUploadFile(fileType, file)), new RequestListener() {
            @Override
            public void onFailure(ZHLRequest zhlRequest, String message) {

                Log.e("zhl", "上传失败：" + message);
                // A failure is routed into onSuccess with a false result, so the page is still
                // counted and its slot stays "".
                onSuccess(zhlRequest, new AbsResult(false, null));//失败的页也计数，其地址留空
            }

            @Override
            public void onSuccess(ZHLRequest zhlRequest, AbsResult absResult) {

                // Uploads finish in any order, so the counter, the slot writes and the final check
                // are done under one lock, and exactly one callback sees the last count.
                synchronized (mPDFImageLock) {
                    currentPDFImageCount++;
                    if (absResult.getR()) {
                        UploadRespEntity urs = (UploadRespEntity) absResult.getT();
                        // Writing by index keeps page order however the uploads finish. Example:
                        // with 3 pages and page 2 done first, the list is ["", url2, ""].
                        pdfImageURLs.set(index, urs.url);
                    }
                    // The result fires only when every page has reported. An empty page callback
                    // sends the URL array to uni, otherwise the page function gets it as a quoted
                    // JSON string.
                    if (currentPDFImageCount == totalPDFImageCount) {
                        if (TextUtils.isEmpty(webPickPDFCallBack)) {
                            filePickerCallback.invokeAndKeepAlive(JSON.toJSONString(pdfImageURLs));
                        } else {
                            //执行js方法
                            webView.loadUrl("javascript:if(typeof(" + webPickPDFCallBack + ")=='function'){" + webPickPDFCallBack + "('" + JSON.toJSONString(pdfImageURLs) + "');}");

                        }

                    }
                }


            }
        });
    }

    // 处理权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted if any entry was granted, so a partial grant also opens the picker.
        // Example: [DENIED, GRANTED] gives true, while an empty array from a cancelled dialog
        // gives false.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = false;//部分授权（如仅所选照片）也可打开选择器
        for (int grantResult : grantResults) {
            granted |= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        // 11113 and 11114 come from openImagePicker. Both resume the picker only when something
        // was granted; otherwise the page gets no reply.
        if ((requestCode == 11114 || requestCode == 11113) && granted) {
            gotoPicker();
        }
        // 11115 and 11116 come from the page's permission requests. They always answer through the
        // named page functions, whether the permission was granted or not.
        if (requestCode == 11115) {
            webView.loadUrl(granted ? "javascript:grantedRecordAudioPermission()" : "javascript:notGrantedRecordAudioPermission()");
        }
        if (requestCode == 11116) {
            webView.loadUrl(granted ? "javascript:grantedCameraPermission()" : "javascript:notGrantedCameraPermission()");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Result of the image/video picker. On cancel nothing is uploaded and the page callback is
        // not called.
        if (requestCode == CHOOSE_REQUEST) {
            if (resultCode != Activity.RESULT_OK) {
                return;//取消选择
            }
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(resultData);
            setImageListsData(selectList);

        } else if (requestCode == REQUEST_CODE_PICK_PDF) {

            // Shared result for openFilePicker and the page's toPickPDF. Only an OK result with
            // data reaches the file handling.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                // 得到所选文件的Uri
                Uri pickedFileUri = resultData.getData();
                if (pickedFileUri == null) {
                    filePickerCallback.invokeAndKeepAlive("没有选择任何文件");
                    return;
                }
                try {
                    // 持久化Uri访问权限
                    if (mUniSDKInstance.getContext() instanceof Activity) {
                        Activity activity = (Activity) mUniSDKInstance.getContext();
                        // Only the read and write grant bits from the result intent are kept,
                        // because takePersistableUriPermission accepts only those.
                        int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.getContentResolver().takePersistableUriPermission(pickedFileUri, takeFlags);
                    }


                    // The picked document is copied into a local cache file, so the upload and the
                    // PDF conversion work on a plain path.
                    File file = com.pelbelor.unipluginZHLAndroid.Tools.Tools.copyUriToCacheFile(pickedFileUri, mUniSDKInstance.getContext(), isPickPdf);

                    // Converts the file when the uni caller asked for PDF only or when the page
                    // started the pick. Each page becomes a PNG at quality 100 in the download
                    // directory.
                    if (isPickPdf || !TextUtils.isEmpty(webPickPDFCallBack)) {
                        // 将PDF转换为一组图片
                        List<File> files = com.pelbelor.unipluginZHLAndroid.Tools.Tools.convertPdfToImages(mUniSDKInstance.getContext().getApplicationContext(), file, com.pelbelor.unipluginZHLAndroid.Tools.Tools.getDownloadDir(mUniSDKInstance.getContext().getApplicationContext()), 1, Bitmap.CompressFormat.PNG, 100);
                        // Slots are filled before any upload starts, so the index-based set in the
                        // upload callback has a slot for every page. With zero pages nothing is
                        // uploaded and no result is sent.
                        pdfImageURLs.clear();
                        for (int i = 0; i < files.size(); i++) {
                            pdfImageURLs.add("");
                        }
                        currentPDFImageCount = 0;

                        totalPDFImageCount = files.size();
                        for (int i = 0; i < files.size(); i++) {
                            uploadPdfImageFiles(files.get(i), i);
                        }
                        Log.e("zhl", "pdf转成了图片：" + files.size());
                        return;
                    }

                    // Non-PDF result: uni receives the absolute path of the cached copy rather
                    // than the content Uri.
                    String absolutePath = file.getAbsolutePath();
                    Log.e("zhl", "选择的文件的绝对路径：" + absolutePath + "，大小：" + file.length());
                    filePickerCallback.invokeAndKeepAlive(absolutePath);
                } catch (Exception e) {
                    // Any failure while copying or converting is reported to the uni callback as
                    // the exception message.
                    Log.e("zhl", "选择的文件：" + pickedFileUri.toString());
                    filePickerCallback.invokeAndKeepAlive(e.getMessage());
                }

            } else if (filePickerCallback != null) {//网页打开的选择器没有 uni 回调
                // Picks started by the page leave this callback null, so a cancel from the page
                // sends nothing.
                filePickerCallback.invokeAndKeepAlive("取消选择");
            }

        } else {

            try {
                // Request codes from other flows go to the base class. Anything it throws is
                // swallowed.
                super.onActivityResult(requestCode, resultCode, resultData);
            } catch (Throwable throwable) {

            }

        }


    }

    /**
     * Request code the picker library returns with its result. onActivityResult matches on it to
     * start the uploads.
     */
    public static final int CHOOSE_REQUEST = 188; // 图片选择器请求码


    /**
     * Number of uploads expected for the current pick: 1 for video, or the number of selected
     * images.
     */
    private int pickerCount;

    private void setImageListsData(List<LocalMedia> list) {
        // Video path: only the first item is used, so the list must hold at least one entry. Files
        // over 80 * 1024 * 1024 = 83,886,080 bytes are compressed first.
        if (pickerType == 1) {
            //视频
            pickerCount = 1;
            //拿到的视频资源
            LocalMedia media = list.get(0);

            //如果资源大小 小于 80m  就直接上传资源
            if (media.getSize() > 80 * 1024 * 1024) {
                //视频资源压缩
                Log.e("zhl", "视频大于80M，开始压缩");
                //视频压缩
                videoCompress(media);
            } else {
                //直接上传
                Log.e("zhl", "开始小于80M，直接上传:" + getVideoMediaPath(media));
                // Videos at or under the limit are uploaded from their original path without
                // compression.
                uploadFile(new File(getVideoMediaPath(media)));
            }

        } else {
            // Image path: each image is compressed, then uploaded. An empty list sets the count to
            // 0, so nothing uploads and no callback runs.
            pickerCount = list.size();
            for (int i = 0; i < list.size(); i++) {
                //压缩图片
                String thumbPath = getImageMediaPath(list.get(i));

                // Compression runs asynchronously per image. Its listener decides which file gets
                // uploaded.
                LuBanUtil.compress(OauthApplicationLike.getOauthApplicationContext(), new File(thumbPath), new OnCompressListener() {
                    @Override
                    public void onStart() {
                        Log.e("zhl", "开始压缩");
                    }

                    @Override
                    public void onSuccess(File file) {
                        Log.e("zhl", "压缩成功:," + file.getAbsolutePath() + " , " + file.length());
                        //将数据上传
                        uploadImage(file);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("zhl", "压缩出错：" + e.getMessage());
                        // If compression fails, the uncompressed source is uploaded, so every
                        // image still produces one upload and the count can reach pickerCount.
                        uploadImage(new File(thumbPath));
                    }
                });

            }
        }

    }

    //拿到视频地址 （区分android10以上版本）进行视频压缩
    private void videoCompress(LocalMedia localMedia) {
        // Whatever the compression result, exactly one uploadFile call follows. The compressed
        // file is preferred, and the original path is the fallback.
        VideoCompressManager.getInstance().compressVedio(localMedia, new VideoCompressManager.OnCompressListener() {
            @Override
            public void start() {

            }

            @Override
            public void onSuccess(LocalMedia localMedia) {
                Log.e("zhl", "视频压缩成功：" + localMedia.getCompressPath());

                //根据压缩结果执行上传
                if (!TextUtils.isEmpty(localMedia.getCompressPath())) {
                    uploadFile(new File(localMedia.getCompressPath()));
                } else {
                    uploadFile(new File(getVideoMediaPath(localMedia)));
                }
            }

            @Override
            public void onFail() {
                Log.e("zhl", "视频压缩失败：" + localMedia.getCompressPath());
                uploadFile(new File(getVideoMediaPath(localMedia)));
            }

            @Override
            public void finish() {

            }
        });
    }

    /**
     * Guards pickedImageList and currentPickerCount during image uploads, whose callbacks can
     * finish in any order.
     */
    private final Object mLock = new Object();

    //上传图片的文件地址
    private void uploadImage(File file) {
        // Same extension rule as the PDF upload: the text after the last dot is sent as the file
        // type.
        String fileName = file.getName();
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        execute(BaseRequest.getRequest(1001,
                new ReqUploadFile(fileType, file)), new RequestListener() {
            @Override
            public void onFailure(ZHLRequest zhlRequest, String message) {
                Log.e("zhl", "上传失败：" + message);
                // Failures are counted but add no URL. Example: 3 images with one failure give a
                // final array of 2 URLs.
                onSuccess(zhlRequest, new AbsResult(false, null));//失败的也计数，不带地址
            }

            @Override
            public void onSuccess(ZHLRequest zhlRequest, AbsResult absResult) {
                synchronized (mLock) {
                    // URLs are appended in completion order, which can differ from the order the
                    // images were selected.
                    if (absResult.getR()) {
                        UploadRespEntity urs = (UploadRespEntity) absResult.getT();
                        Log.e("zhl", "上传成功:" + JSON.toJSONString(urs) + "," + pickerCount + "," + currentPickerCount);

                        pickedImageList.add(urs.url);
                    }
                    currentPickerCount++;
                    // The page callback runs once, on the upload that brings the count to
                    // pickerCount.
                    if (currentPickerCount == pickerCount) {
                        Log.e("zhl", "所有都上传完成:" + JSON.toJSONString(pickedImageList));
                        //执行js方法
                        webView.loadUrl("javascript:" + pickerCallbackJsMethod + "('" + JSON.toJSONString(pickedImageList) + "')");

                    }
                }

            }
        });
    }

    //上传视频文件的地址
    private void uploadFile(File file) {
        // Single video upload. It reports to the page after its one request, with no counter.
        String fileName = file.getName();
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        execute(BaseRequest.getRequest(1001,
                new ReqUploadFile(fileType, file)), new RequestListener() {
            @Override
            public void onFailure(ZHLRequest zhlRequest, String message) {
                Log.e("zhl", "上传失败：" + message);
                // On failure the page receives an empty array, because nothing was added to
                // pickedImageList.
                onSuccess(zhlRequest, new AbsResult(false, null));//失败时交给页面空列表
            }

            @Override
            public void onSuccess(ZHLRequest zhlRequest, AbsResult absResult) {
                if (absResult.getR()) {
                    UploadRespEntity urs = (UploadRespEntity) absResult.getT();

                    Log.e("zhl", "上传成功:" + JSON.toJSONString(urs));
                    pickedImageList.add(urs.url);
                }
                // Called on both success and failure, so every video pick ends in exactly one page
                // callback.
                webView.loadUrl("javascript:" + pickerCallbackJsMethod + "('" + JSON.toJSONString(pickedImageList) + "')");
            }
        });
    }

    //获取 文件的 真的路径
    private String getImageMediaPath(LocalMedia media) {
        // Tries the compressed path first, then the original path, then the Android Q copy path.
        // If all are empty, it returns "".
        if (!TextUtils.isEmpty(media.getCompressPath())) {
            return media.getCompressPath();
        } else {
            if (!TextUtils.isEmpty(media.getPath())) {
                return media.getPath();

            } else {
                if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
                    return media.getAndroidQToPath();
                } else {
                    return "";
                }
            }
        }
    }

    //获取 视频文件的文件路径
    private String getVideoMediaPath(LocalMedia media) {
        // Above API 28 (Android 10 and later) only the Q copy path is used. Older versions prefer
        // the compressed path and fall back to the original.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return media.getAndroidQToPath();
        } else {
            if (!TextUtils.isEmpty(media.getCompressPath())) {
                return media.getCompressPath();
            } else {
                return media.getPath();
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void postNativeNotification(JSONObject param) {
    }

    /**
     * 提供给 web 页面调用的 JS 接口
     */
    class JSObject {
        /***
         * 打开图片选择器
         *
         * 上传后将图片地址传回前端
         */
        @JavascriptInterface
        public void openImagePicker(final String param, final String callbackjsMethod) {
            // Bridge methods run off the UI thread, so the work is posted to the WebView's thread.
            // The param and callback name are stored first, because gotoPicker may only run after
            // a permission result.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    pickerParamJSON = param;
                    pickerCallbackJsMethod = callbackjsMethod;
                    // On API 34 and above, a missing images permission requests both the images
                    // and the video permission. The user-selected visual permission is requested
                    // separately when it is missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        List<String> permissions = new ArrayList<>();

                        int hasImagePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_IMAGES);
                        int hasVisualPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                        // 检查是否有 READ_MEDIA_IMAGES 和 READ_MEDIA_VIDEO 权限
                        if (hasImagePermission != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                        }
                        if (hasVisualPermission != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                        }

                        // 如果需要请求权限，则发起权限请求
                        if (!permissions.isEmpty()) {
                            // 11114 brings the result back to onRequestPermissionsResult, which
                            // opens the picker if any permission was granted.
                            ActivityCompat.requestPermissions((Activity) mContext, permissions.toArray(new String[permissions.size()]), 11114 // 请求码，用于识别请求
                            );
                        } else {
                            gotoPicker();
                        }
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                        List<String> permissions = new ArrayList<>();
                        int hasImagePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_IMAGES);
                        if (hasImagePermission != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                        }
                        // 如果需要请求权限，则发起权限请求
                        if (!permissions.isEmpty()) {
                            ActivityCompat.requestPermissions((Activity) mContext, permissions.toArray(new String[permissions.size()]), 11113 // 请求码，用于识别请求
                            );
                        } else {
                            gotoPicker();
                        }
                    } else {
                        gotoPicker();
                    }


                }
            });
        }


        /***
         * 分享文件
         *
         * @param dispatch_url 分发url
         * @param name         名字
         * @param type         类型
         */
        @JavascriptInterface
        public void toShareFile(final String dispatch_url, final String name, final String type) {
            // This runs on the bridge thread. Only the shareFile call itself is posted to the UI
            // thread.
            Log.e("zhl", "调用toShareFile：" + dispatch_url + "," + name + "," + type);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // A type containing "url" or a dot is passed as is. Anything else becomes an
                    // extension. Example: "pdf" becomes ".pdf", which shareFile appends to the
                    // file name.
                    if (type.contains("url")) {
                        shareFile(dispatch_url, name, type);
                    } else if (type.contains(".")) {

                        shareFile(dispatch_url, name, type);
                    } else {
                        shareFile(dispatch_url, name, "." + type);

                    }
                }
            });
        }

        @JavascriptInterface
        public void checkRecordAudioPermission() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Only checks and reports, with no dialog. The page must define both named
                    // functions to receive the answer.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        webView.loadUrl("javascript:grantedRecordAudioPermission()");
                    } else {
                        webView.loadUrl("javascript:notGrantedRecordAudioPermission()");
                    }
                }
            });
        }

        @JavascriptInterface
        public void toGrantedRecordAudioPermission() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // If the permission is missing, a dialog opens and the answer arrives later
                    // through code 11115. If it is already granted, the page is told at once.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        List<String> permissions = new ArrayList<>();
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                        // 如果需要请求权限，则发起权限请求
                        ActivityCompat.requestPermissions((Activity) mContext, permissions.toArray(new String[permissions.size()]), 11115 // 请求码，用于识别请求
                        );
                    } else {
                        webView.loadUrl("javascript:grantedRecordAudioPermission()");
                    }
                }
            });
        }

        @JavascriptInterface
        public void checkCameraPermission() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Camera counterpart of checkRecordAudioPermission: it reports the current
                    // state without asking.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        webView.loadUrl("javascript:grantedCameraPermission()");
                    } else {
                        webView.loadUrl("javascript:notGrantedCameraPermission()");
                    }
                }
            });
        }

        @JavascriptInterface
        public void toGrantedCameraPermission() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Camera counterpart of toGrantedRecordAudioPermission. Its result returns
                    // through code 11116.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        List<String> permissions = new ArrayList<>();
                        permissions.add(Manifest.permission.CAMERA);
                        // 如果需要请求权限，则发起权限请求
                        ActivityCompat.requestPermissions((Activity) mContext, permissions.toArray(new String[permissions.size()]), 11116 // 请求码，用于识别请求
                        );
                    } else {
                        webView.loadUrl("javascript:grantedCameraPermission()");
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendDataToUni(String data) {
            //前端发送数据到uniApp
            LogUtil.eLog("执行sendDataToUni");
            // Not posted to the UI thread. The data must be a JSON object string, and it is passed
            // to uni as a parsed map.
            eventCallback.invokeAndKeepAlive(JSONObject.parseObject(data));
        }

        @JavascriptInterface
        public void closeWebView() {
            //关闭界面
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the window at once, without the slide-out that closeWebview runs.
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void getReturn() {
            //返回记录后直接关闭
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Same as closeWebView: an immediate dismiss on the UI thread.
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void goBack() {
            //返回上一个页面
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Does nothing on the first page of the history.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }

        @JavascriptInterface
        public void goBackThenReturn() {
            //返回记录后直接关闭
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Goes back while history remains. On the first page it dismisses the whole
                    // window.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        dismiss();
                    }
                }
            });

        }

        @JavascriptInterface
        public void refresh() {
            //刷新当前页面
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Reloads through the WebView settings, which use LOAD_NO_CACHE, so the page
                    // is fetched again.
                    webView.reload();
                }
            });

        }

        @JavascriptInterface
        public void openSystemBrowser(final String url) {
            //打开系统浏览器
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Hands the address to any app that handles ACTION_VIEW, using the context
                    // saved in openWebview.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    mContext.startActivity(intent);
                }
            });

        }

        @JavascriptInterface
        public void setZoomEnable() {
            //设置是否支持页内缩放


        }

        @JavascriptInterface
        public String getPhoneModel() {
            // Returns its value to the page synchronously on the bridge thread. Nothing is posted.
            return Build.MODEL;
        }

        @JavascriptInterface
        public void saveResourceToLibrary(final String url, final boolean disableLocalSuffix, final String type, final String saveResourceToLibraryCallback) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The type picks a timestamped name and an extension. Example: "image" gives
                    // "image_<millis>" with ".png". Any other type does nothing and sends no
                    // callback.
                    if (type.equals("image")) {
                        //图片
                        saveImgToGallery(url, "image_" + System.currentTimeMillis(), ".png", saveResourceToLibraryCallback);
                    }
                    if (type.equals("video")) {
                        //视频
                        saveImgToGallery(url, "video_" + System.currentTimeMillis(), ".mp4", saveResourceToLibraryCallback);
                    }
                    if (type.equals("audio")) {
                        //音频
                        saveImgToGallery(url, "audio_" + System.currentTimeMillis(), ".mp3", saveResourceToLibraryCallback);
                    }
                }
            });

        }

        @JavascriptInterface
        public void observeKeyboard(final int type) {
            //需要监听键盘改变的时候
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // 1 starts reporting keyboard height to the page. Any other value stops it.
                    if (type == 1) {
                        addKeyboardObserver();
                    } else {
                        removeKeyboardObserver();
                    }
                }
            });


        }


        @JavascriptInterface
        public void toPickPDF(String callBack) {
            //打开 PDF 文件选择器
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The page callback name is stored before the picker opens. That makes
                    // onActivityResult take the PDF branch and reply to this function, whatever
                    // isPickPdf holds.
                    Activity context = (Activity) mUniSDKInstance.getContext();
                    // 仅允许PDF类型的文件选择
                    webPickPDFCallBack = callBack;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/pdf");
                    // 启动文件选择器
                    context.startActivityForResult(intent, REQUEST_CODE_PICK_PDF);
                }
            });
        }


        @JavascriptInterface
        public void hapticFeedback(String value) {
            //震动反馈
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Vibrates through the WebView, with the same tick and the same override of
                    // the global setting as the uni-side hapticFeedback.
                    webView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            });

        }
    }

    /*
    webView 检测 键盘高度
     */

    public void addKeyboardObserver() {
        // Before the first openWebview the root view is null; the exception is swallowed and
        // nothing is registered.
        try {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
        }
    }

    public void removeKeyboardObserver() {
        try {
            // Called by dismiss as well, so the observer stops with the window. Errors, such as no
            // root view yet, are swallowed.
            activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
        }
    }

    /*
  监听键盘高度的 实例对象
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The visible display frame shrinks when the keyboard opens. The gap between the root
            // view height and the frame bottom is taken as the keyboard height.
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = activityRootView.getRootView().getHeight();

            int heightDiff = screenHeight - r.bottom;
            // A gap above 15% of the root height counts as a keyboard. Example: root 2000 and
            // bottom 1300 give a gap of 700 > 300, which is sent in dp, while a 100 px gap reports
            // 0.
            if (heightDiff > screenHeight * 0.15) {
                webView.loadUrl("javascript:if(typeof(keyboardHeight)=='function'){keyboardHeight(" + Tools.pxToDip(OauthApplicationLike.getOauthApplicationContext(), heightDiff) + ");}");
            } else {
                webView.loadUrl("javascript:if(typeof(keyboardHeight)=='function'){keyboardHeight(0);}");
            }
        }
    };

    //保存图片到相册
    private void saveImgToGallery(String dispatch_url, String title, String type, String saveResourceToLibraryCallback) {
        // Builds a one-item download list with id 0, size 0 and type 20, then runs DownLoadUtil
        // with the activity context.
        ArrayList<ResourceFileEn> resourcesFile = new ArrayList<>();
        ResourceFileEn resourceFileEn = new ResourceFileEn();
        //获取所有的 需要下载的 文件任务
        resourceFileEn.id = 0;
        resourceFileEn.url = dispatch_url;
        resourceFileEn.size = 0;
        resourceFileEn.type = 20;
        resourcesFile.add(resourceFileEn);
        new DownLoadUtil(0, mContext, resourcesFile, new DownLoadUtil.IDownLoadListener() {
            @Override
            public void onDownLoadStart() {

            }

            @Override
            public void onDownLoadProgressChanged(int progress) {

            }

            @Override
            public void onDownLoadSuccess() {
                //将图片保存在相册中
                String fileDirectory = Tools.getSDPath() + "/zhlai/file/ShareFile";
                // The downloaded file is looked up by the last path segment of the address.
                // Example: an address ending in "/photo.jpg" gives "photo.jpg" inside the
                // ShareFile folder.
                String fileName = dispatch_url.substring(dispatch_url.lastIndexOf("/") + 1);
                File downFile = new File(fileDirectory + "/" + fileName);

                String newFilePath = Tools.getSDPath() + "/zhlai/file/ShareFile" + "/" + title + type;
                File newFile = new File(newFilePath);
                // Renamed to the title plus extension so the gallery entry gets the generated
                // name. If the rename fails, the original file is used.
                boolean renamed = downFile.renameTo(newFile);
                if (renamed) {
                    downFile = newFile;
                }
                if (downFile.exists()) {
                    try {
                        LogUtil.eLog("下载好的：" + downFile.getAbsolutePath());
                        FileInputStream fis = new FileInputStream(downFile);
                        // The stream is handed over open. saveImageToGallery closes it in its
                        // finally block.
                        saveImageToGallery(fis, title, type, saveResourceToLibraryCallback);
                    } catch (FileNotFoundException e) {
                        // Every failure path sends the same {false} state JSON, and only if the
                        // page defines the callback function.
                        String stateMsg = new Gson().toJson(new SaveToGallaryCBEntity(false));
                        webView.loadUrl("javascript:if(typeof(" + saveResourceToLibraryCallback + ")=='function'){" + saveResourceToLibraryCallback + "('" + stateMsg + "');}");
                        e.printStackTrace();
                    }
                } else {
                    String stateMsg = new Gson().toJson(new SaveToGallaryCBEntity(false));
                    webView.loadUrl("javascript:if(typeof(" + saveResourceToLibraryCallback + ")=='function'){" + saveResourceToLibraryCallback + "('" + stateMsg + "');}");
                    LogUtil.eLog("下载的不图片存在");
                    Toast.makeText(mContext, "图片不存在", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDownLoadFail() {
                // A failed download sends the false state to the page.
                String stateMsg = new Gson().toJson(new SaveToGallaryCBEntity(false));
                webView.loadUrl("javascript:if(typeof(" + saveResourceToLibraryCallback + ")=='function'){" + saveResourceToLibraryCallback + "('" + stateMsg + "');}");
                LogUtil.eLog("下载失败。。。");
            }

            @Override
            public void onDownLoadCancel() {
                //取消下载
            }
        }).startDownLoad();
    }

    /**
     * 将资源保存到系统媒体库
     *
     * @param inputStream                   要保存的资源数据
     * @param fileName                      资源的名称
     * @param type                          资源后缀
     * @param saveResourceToLibraryCallback js回调
     */
    private void saveImageToGallery(InputStream inputStream, String fileName, String type, String saveResourceToLibraryCallback) {
        //获取系统相册
        ContentValues values = new ContentValues();
        // The MIME type comes from the extension text: "png" gives image/png, "mp4" gives
        // video/mp4, and anything else is saved as audio/mpeg.
        if (type.contains("png")) {
            LogUtil.eLog("下载好的2");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

        } else if (type.contains("mp4")) {
            LogUtil.eLog("下载好的3");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        } else {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        }
        // From Android 10 the relative path places the item in Pictures, Movies or Music. Older
        // versions leave the location to the collection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10 及以上
            if (type.contains("png")) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES); // 保存到 "Pictures" 目录
            } else if (type.contains("mp4")) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES); // 保存到 "MOVIES" 目录
            } else {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC); // 保存到 "MUSIC" 目录
            }
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri;
        // The item is inserted into the collection matching the MIME choice, so the URI and the
        // metadata always agree.
        if (type.contains("png")) {
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else if (type.contains("mp4")) {
            uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // A null insert result throws inside the try, so the page gets the false state. The output
        // stream closes automatically; the input stream closes in finally.
        try (OutputStream outputStream = contentResolver.openOutputStream(Objects.requireNonNull(uri))) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();

            // 更新文件状态（在 Android 10 及以上版本）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues updateValues = new ContentValues();
                updateValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                contentResolver.update(uri, updateValues, null, null);

            } else {
                // Android 10 以下需要扫描媒体文件
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
            // The saved item is copied back into the external cache only to get a file name for
            // the toast. getFileName always returns a name.
            File file = getFileFromMediaUri(mContext, uri);
            String parentDir;
            if (type.contains("png")) {
                parentDir = Environment.DIRECTORY_PICTURES;
            } else if (type.contains("mp4")) {
                parentDir = Environment.DIRECTORY_MOVIES;
            } else {
                parentDir = Environment.DIRECTORY_MUSIC;
            }
            String stateMsg = new Gson().toJson(new SaveToGallaryCBEntity(true));
            // The success state goes to the page before the toast, which shows the external
            // storage root joined with the media folder and the name.
            webView.loadUrl("javascript:if(typeof(" + saveResourceToLibraryCallback + ")=='function'){" + saveResourceToLibraryCallback + "('" + stateMsg + "');}");
            Toast.makeText(mContext, "已保存至：" + Environment.getExternalStorageDirectory() + File.separator + parentDir + File.separator + file.getName(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            String stateMsg = new Gson().toJson(new SaveToGallaryCBEntity(false));
            webView.loadUrl("javascript:if(typeof(" + saveResourceToLibraryCallback + ")=='function'){" + saveResourceToLibraryCallback + "('" + stateMsg + "');}");
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     根据uri 获取到地址路径
     */
    private File getFileFromMediaUri(Context context, Uri uri) throws IOException {
        // Copies the media item into the app's external cache under its display name. A null input
        // stream leaves an empty file.
        File tempFile = null;
        String fileName = getFileName(context, uri);
        if (fileName != null) {
            tempFile = new File(context.getExternalCacheDir(), fileName);
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri); OutputStream outputStream = new FileOutputStream(tempFile)) {

                if (inputStream != null) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // Loops while read returns more than 0 bytes, writing only the bytes actually
                    // read from the 1 KiB buffer.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            }
        }
        return tempFile;
    }

    /*
    根据uri 获取到地址
     */
    private String getFileName(Context context, Uri uri) {
        String result = null;
        try {
            // For content URIs the DISPLAY_NAME column is used. Otherwise, or when that column is
            // null, the last path segment is taken. Example: "/external/images/media/42" gives
            // "42".
            if (uri.getScheme().equals("content")) {
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        result = cursor.getString(index);
                    }
                }
            }
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut!= -1) {
                    result = result.substring(cut + 1);
                }
            }
        } catch (Exception ignored) {
            // Any exception, such as a URI with no scheme or path, falls back to the current time
            // in milliseconds, so the result is never null.
            result = System.currentTimeMillis() + "";
        }
        return result;
    }

    //分享文件到 第三方应用
    private void shareFile(String dispatch_url, String title, String type) {

        // Only the exact type "url" shares the address as plain text. completeState fires as soon
        // as the chooser is launched, not after the user has shared.
        if (type.equals("url")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, dispatch_url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(Intent.createChooser(intent, "分享链接"));
            //返回结束分享回调函数
            webView.loadUrl("javascript:if(typeof(completeState)=='function'){completeState();}");
        } else {
            // Any other type downloads the file first, using the same ShareFile folder and rename
            // scheme as saveImgToGallery, and shares it afterwards.
            ArrayList<ResourceFileEn> resourcesFile = new ArrayList<>();
            ResourceFileEn resourceFileEn = new ResourceFileEn();
            //获取所有的 需要下载的 文件任务
            resourceFileEn.id = 0;
            resourceFileEn.url = dispatch_url;
            resourceFileEn.size = 0;
            resourceFileEn.type = 20;
            resourcesFile.add(resourceFileEn);


            new DownLoadUtil(0, OauthApplicationLike.getOauthApplicationContext(), resourcesFile, new DownLoadUtil.IDownLoadListener() {
                @Override
                public void onDownLoadStart() {
                    Log.e("zhl", "下载跟踪onDownLoadStart");

                }

                @Override
                public void onDownLoadProgressChanged(int progress) {
                    Log.e("zhl", "下载跟踪onDownLoadProgressChanged：" + progress);
                }

                @Override
                public void onDownLoadSuccess() {
                    Log.e("zhl", "下载跟踪onDownLoadSuccess");
                    //定位下载好的文件
                    String fileDirectory = com.pelbelor.unipluginZHLAndroid.Tools.Tools.getSDPath() + "/zhlai/file/ShareFile";
                    String fileName = dispatch_url.substring(dispatch_url.lastIndexOf("/") + 1);
                    File downFile = new File(fileDirectory + "/" + fileName);

                    String newFilePath = com.pelbelor.unipluginZHLAndroid.Tools.Tools.getSDPath() + "/zhlai/file/ShareFile" + "/" + title + type;
                    File newFile = new File(newFilePath);
                    boolean renamed = downFile.renameTo(newFile);
                    if (renamed) {
                        downFile = newFile;
                    }
                    if (downFile.exists()) {
                        //分享
                        Intent intent = new Intent(Intent.ACTION_SEND);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From API 24 the file goes out through the package's ".fileprovider"
                            // authority with a read grant. Older versions share a raw file Uri.
                            Uri fileUri = FileProvider.getUriForFile(OauthApplicationLike.getOauthApplicationContext(), OauthApplicationLike.getOauthApplicationContext().getPackageName() + ".fileprovider", downFile);

                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(downFile));
                        }
                        if (type.equals(".png") || type.equals(".jpg") || type.equals(".jpeg") || type.equals(".gif")) {
                            intent.setType("image/*");
                        } else {
                            intent.setType("application/*");
                        }


                        // setFlags replaces every earlier flag, including the read grant added
                        // above, so the next line adds it again.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mContext.startActivity(Intent.createChooser(intent, "分享文件"));
                        webView.loadUrl("javascript:if(typeof(completeState)=='function'){completeState();}");
                    } else {
                        Toast.makeText(mContext, "分享文件不存在", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onDownLoadFail() {
                    // A failed download only logs. The page receives neither completeState nor an
                    // error.
                    Log.e("zhl", "下载跟踪onDownLoadFail");
                }

                @Override
                public void onDownLoadCancel() {
                    //取消下载
                    Log.e("zhl", "下载跟踪onDownLoadCancel");
                }
            }).startDownLoad();
        }


    }

    public void execute(ZHLRequest request, RequestListener l) {
        // Each request is tagged with this module's hash code before being handed to
        // RequestManager.
        request.setTag(hashCode());
        RequestManager.execute(request, l);
    }


    /*
  打开图片/视频选择器
   */
    private void gotoPicker() {
        // The URL list and the counter are reset before the picker opens, so the results of one
        // pick never mix with earlier ones. Any exception, such as unparsable param JSON, is
        // swallowed and no picker appears.
        try {
            pickedImageList.clear();
            currentPickerCount = 0;
            JSONObject param = JSONObject.parseObject(pickerParamJSON);
            // Only an explicit true choose_video switches to video mode, which allows one video
            // and no photos.
            if (param.containsKey("choose_video") && param.getBoolean("choose_video")) {
                /*
                 *  视频设置 最多选择 1 个视频
                 * */
                pickerType = 1;
                ImageSelectManager.getInstance().setPhotoMaxSize(20000).setMaxSelectNum(1).setPhotoMaxNum(0).setVedioMaxNum(1).setVedioMaxSize(300).setVedioTimeMax(30000).setCanCrop(false).setMuitype(false).setCanOpenCamra(true).showWechat(mContext);
            } else {
                /*
                 *  图片设置 最多选择 count 张图片
                 * */
                int maxSelectNum = param.getIntValue("count");
                // Photo mode allows up to count images and no videos. A missing count reads as 0
                // through getIntValue.
                pickerType = 0;
                ImageSelectManager.getInstance().setPhotoMaxSize(20000).setMaxSelectNum(maxSelectNum).setPhotoMaxNum(maxSelectNum).setVedioMaxNum(0).setVedioTimeMax(10000).setCanCrop(false).setMuitype(false).setCanOpenCamra(true).showWechat(mContext);
            }
        } catch (Exception e) {


        }

    }

}

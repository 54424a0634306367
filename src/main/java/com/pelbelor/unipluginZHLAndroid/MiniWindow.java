/*
 * Shows a small agent bar (icon, name, enlarge and close buttons) as a floating window docked at
 * the bottom-right that slides in and out sideways. addView builds the window once and places it
 * far past the right edge, so it starts hidden. moveInAnimation and moveOutAnimation then animate
 * windowParams.x between minus the bar's measured width and 0. Clicks go to the IMiniListener
 * given to addView: enlarge at once, close only after the slide-out ends. dismiss removes the
 * window and clears the shared state so addView can build it again.
 */
package com.pelbelor.unipluginZHLAndroid;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.pelbelor.unipluginZHLAndroid.Tools.Tools;

public class MiniWindow {
    private Context mContext;
    private Activity activity;
    private ValueAnimator valueAnimator;
    private WindowManager.LayoutParams windowParams;
    private WindowManager mWindowManager;
    private LinearLayout windowLayout;
    private IMiniListener miniListener;
    private AppCompatImageView iv_agent_icon;
    private AppCompatTextView tv_agent_name;
    private AppCompatImageView iv_to_large;
    private AppCompatImageView iv_to_close;

    private MiniWindow() {
    }

    public static MiniWindow getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        private static final MiniWindow INSTANCE = new MiniWindow();
    }

    /**
     * Only an Activity context has any effect, and the window is built only when none exists, so a
     * repeat call while it is shown just replaces the listener and context.
     */
    public void addView(JSONObject jsonObject, Context context, IMiniListener miniListener) {
        if (context instanceof Activity) {
            this.miniListener = miniListener;
            this.mContext = context;
            activity = (Activity) context;
            if (mWindowManager == null && windowLayout == null) {
                // 获取WindowManager服务
                mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // 获取LayoutParams对象并设置参数
                windowParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0,
                        PixelFormat.TRANSPARENT); // 背景透明

                windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS // 允许悬浮窗超出屏幕边界
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN  // 在整个屏幕内布局
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 不获取焦点，内部EditText无法输入
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;   // 应用Window
                windowParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;  // 调整悬浮窗显示的停靠位置为右下角
                // With RIGHT gravity, x counts leftward from the right edge, so a large negative x
                // keeps the bar off-screen until moveInAnimation brings it in.
                windowParams.x = -10000;
                windowParams.y = Tools.dipToPx(mContext, 80.0F);

                windowLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.top_mini_window, null);

                iv_agent_icon = windowLayout.findViewById(R.id.iv_agent_icon);
                tv_agent_name = windowLayout.findViewById(R.id.tv_agent_name);
                // Name and icon are optional; without their keys the layout's own content stays,
                // and Glide loads the icon into its view asynchronously.
                if (jsonObject.containsKey("agent_name")) {
                    tv_agent_name.setText(jsonObject.getString("agent_name"));
                }
                if (jsonObject.containsKey("agent_icon")) {
                    Glide.with(mContext)
                            .load(jsonObject.getString("agent_icon"))
                            .into(iv_agent_icon);
                }
                iv_to_large = windowLayout.findViewById(R.id.iv_to_large);
                iv_to_close = windowLayout.findViewById(R.id.iv_to_close);

                iv_to_large.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MiniWindow.this.miniListener != null) {
                            MiniWindow.this.miniListener.clickToLarge();
                        }
                    }
                });
                iv_to_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close slides the bar out first; type 0 makes moveOutAnimation call
                        // clickToClose once the slide ends.
                        moveOutAnimation(0);
                    }
                });
                mWindowManager.addView(windowLayout, windowParams);
            }
        }
    }

    /**
     * Slides the bar in by running x from minus its measured width to 0 over 600 ms, speeding up.
     * For example, a 300 px wide bar moves from x -300, just past the right edge, to x 0, flush
     * with it. The bar must already be measured: before layout its measured width is 0, and the
     * bar would jump to x 0 without sliding.
     */
    public void moveInAnimation() {
        if (valueAnimator != null) {
            valueAnimator.removeAllListeners();//取消时不触发上一个动画的结束回调
            valueAnimator.cancel();
            valueAnimator = null;
        }
        valueAnimator = ValueAnimator.ofInt(-windowLayout.getMeasuredWidth(), 0);
        valueAnimator.setDuration(600);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                windowParams.x = (int) animation.getAnimatedValue();
                // Checked on every frame because dismiss can null the window while the animation
                // is still running.
                if (mWindowManager != null && windowLayout != null) {
                    mWindowManager.updateViewLayout(windowLayout, windowParams);
                }
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();

    }

    /**
     * The reverse of moveInAnimation, from x 0 to minus the measured width. Only type 0 reports
     * clickToClose when the slide ends; any other type hides the bar without telling the listener.
     */
    public void moveOutAnimation(int type) {
        if (valueAnimator != null) {
            valueAnimator.removeAllListeners();//取消时不触发上一个动画的结束回调
            valueAnimator.cancel();
            valueAnimator = null;
        }
        valueAnimator = ValueAnimator.ofInt(0, -windowLayout.getMeasuredWidth());
        valueAnimator.setDuration(600);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                windowParams.x = (int) animation.getAnimatedValue();
                if (mWindowManager != null && windowLayout != null) {
                    mWindowManager.updateViewLayout(windowLayout, windowParams);
                }
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling an animator also fires onAnimationEnd. The listeners are removed
                // before cancel so that a slide-in interrupting a close does not still report
                // clickToClose.
                if (type == 0) {
                    if (miniListener != null) {
                        miniListener.clickToClose();
                    }
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();


    }

    /**
     * Nulling the manager and layout lets addView rebuild the bar and makes a repeat dismiss do
     * nothing.
     */
    public void dismiss() {
        if (mWindowManager != null && windowLayout != null) {
            mWindowManager.removeViewImmediate(windowLayout);
            mWindowManager = null;
            windowLayout = null;
        }
    }
}

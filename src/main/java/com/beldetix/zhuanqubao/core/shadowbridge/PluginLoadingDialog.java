/*
 * Shows a modal spinner over an Activity while a plugin loads and returns a Handle that the caller
 * later uses to close it. show returns the shared no-op handle if the activity is finishing or
 * destroyed, or if building the dialog throws. Otherwise it displays a non-cancelable, transparent
 * Dialog holding a ProgressBar and returns a RealHandle. RealHandle keeps only a weak reference to
 * the dialog and closes it on the main thread.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * 插件加载中的阻拦 dialog.
 *
 * <p>不可取消的 Dialog + ProgressBar，在加载期间屏蔽用户对底层页面的操作，并防止用户返回。
 */
public final class PluginLoadingDialog {

    private static final String TAG = "PluginLoadingDialog";

    private PluginLoadingDialog() {}

    public interface Handle {
        /** 关闭 dialog，幂等。可从任意线程调用，内部 post 到 main thread */
        void dismiss();
    }

    /**
     * 显示 dialog，返回 handle 用于后续 {@link Handle#dismiss()}。
     * 如果 activity 已 finishing/destroyed，返回一个 no-op handle。
     */
    public static Handle show(Activity activity) {
        // Adding a window to a finishing or destroyed activity can throw, so the dialog is
        // skipped. show itself is not posted to the main thread, so it should be called there.
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "show skip: activity finishing=" + activity.isFinishing()
                    + " destroyed=" + activity.isDestroyed());
            return NOOP;
        }
        try {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 阻拦：用户只能等，不能做后台操作
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            ProgressBar bar = new ProgressBar(activity);
            dialog.setContentView(bar, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // 透明背景
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.show();
            Log.d(TAG, "show ok activity=" + activity.getClass().getSimpleName());
            return new RealHandle(dialog);
        } catch (Throwable t) {
            Log.e(TAG, "show failed", t);
            return NOOP;
        }
    }

    /**
     * One shared handle whose dismiss does nothing.
     */
    private static final Handle NOOP = () -> {};

    private static final class RealHandle implements Handle {
        /**
         * The handler is bound to the main looper so dismiss can be called from any thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * The weak reference means a handle the caller holds does not keep the dialog, and with it
         * the activity, alive.
         */
        private final WeakReference<Dialog> ref;
        RealHandle(Dialog dialog) {
            this.ref = new WeakReference<>(dialog);
        }
        @Override
        public void dismiss() {
            // The dismissal is posted even when already on the main thread, so it runs after the
            // current message rather than immediately.
            mainHandler.post(() -> {
                Dialog d = ref.get();
                // The isShowing check makes repeated dismiss calls harmless, and an exception from
                // dismiss is swallowed.
                if (d != null && d.isShowing()) {
                    try { d.dismiss(); } catch (Throwable ignore) {}
                }
            });
        }
    }
}

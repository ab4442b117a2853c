/*
 * Shows a toast from any thread by posting it to the main looper.
 */
package com.jalnovia.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * 可在任意线程调用，提示在主线程显示
     */
    public static void show(final Context context, final String text, final int duration) {
        // Posting defers the toast even when called on the main thread, so it appears only after
        // the current message finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}

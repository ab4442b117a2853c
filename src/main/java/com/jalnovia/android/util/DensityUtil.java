/*
 * Holds helpers that depend on the display: converting dp to px, reading the screen size from the
 * resources' DisplayMetrics, and decoding an image that is packaged on the class path.
 */
package com.jalnovia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10.3 dp at
        // density 2.0 gives 20.6 + 0.5 = 21.1, which becomes 21.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 屏幕尺寸 {宽, 高}，单位px
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * 读取SDK包内的图片
     */
    public static Bitmap loadBitmap(Context context, String name) {
        // The image is looked up as a class-loader resource by name, not through Android assets or
        // res, so the name is a class-path path.
        InputStream in = DensityUtil.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            // BitmapFactory.decodeStream returns null for data it cannot decode.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // A failure to close is logged and not rethrown, so the decoded bitmap is still
                // returned.
                AppLog.error("DensityUtil", e, "close %s", name);
            }
        }
    }
}

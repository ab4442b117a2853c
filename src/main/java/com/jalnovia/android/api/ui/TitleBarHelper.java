/*
 * Builds a title bar in code: a RelativeLayout holding a right-aligned button and a centred title,
 * on a red background with white text. titleView and rightButton are assigned only in createView,
 * so setRightButton must come after it, while setTitle logs a warning instead of failing. Each
 * createView call replaces both fields, so the setters then act only on the newest bar.
 */
package com.jalnovia.android.api.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.android.util.AppLog;

public class TitleBarHelper {

    private static String TAG = TitleBarHelper.class.getSimpleName();

    private TextView titleView;
    private Button rightButton;

    /**
     * 设置右侧按钮
     */
    public void setRightButton(CharSequence text, View.OnClickListener listener) {
        // Throws NullPointerException if createView has not run yet.
        rightButton.setText(text);
        rightButton.setOnClickListener(listener);
    }

    /**
     * 创建标题条
     */
    public View createView(Context context) {
        RelativeLayout titleBar = new RelativeLayout(context);
        titleBar.setLayoutParams(new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        titleBar.setBackgroundColor(Color.parseColor("#b62619"));
        // The string tags let other code find these views later with findViewWithTag.
        titleBar.setTag("selfTitlebar");

        // 返回
        rightButton = new Button(context);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rightButton.setLayoutParams(buttonParams);
        rightButton.setTag("back");

        // The button uses the bar's own colour, so it blends into the bar instead of showing the
        // default button background.
        rightButton.setBackgroundColor(Color.parseColor("#b62619"));
        rightButton.setTextSize(18.0f);
        rightButton.setTextColor(Color.parseColor("#FFFFFF"));

        // 标题
        titleView = new TextView(context);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(22.0f);
        titleView.setTextColor(Color.parseColor("#FFFFFF"));

        // RelativeLayout draws children in the order they are added, so the title is drawn over
        // the button wherever the two overlap.
        titleBar.addView(rightButton);
        titleBar.addView(titleView);
        return titleBar;
    }

    /**
     * 在标题栏中显示标题
     */
    public void setTitle(String title) {
        // A title set before createView is not kept; it is logged and dropped.
        if (titleView != null) {
            titleView.setText(title);
        } else {
            AppLog.warn(TAG, "未初始化标题栏");
        }
    }

}

/*
 * Builds a title bar view: a colored RelativeLayout with a centered white title and a transparent
 * text button at its right edge. createView must run before the setters because it creates the
 * button and title they change. setTitle logs and ignores calls made too early, while
 * setBackButton does not check.
 */
package com.jalnovia.android.wo.bp.ui.payinfo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.wo.bp.ui.payinfo.BalancePaymentViews.ThemeColor;

public class TitleBar {
	private static String TAG = TitleBar.class.getSimpleName();
	private TextView titleView;
	private Button backButton;

	/**
	 * Requires createView to have run first; otherwise backButton is null and this throws
	 * NullPointerException.
	 */
	public void setBackButton(CharSequence text, OnClickListener onClickListener) {
		backButton.setText(text);
		backButton.setOnClickListener(onClickListener);
	}

	// 构造标题
	public View createView(Context context) {
		// 标题框架
		RelativeLayout titlebar = new RelativeLayout(context);
		RelativeLayout.LayoutParams titlebarParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titlebar.setGravity(Gravity.CENTER_VERTICAL);
		titlebar.setLayoutParams(titlebarParams);
		titlebar.setBackgroundColor(Color
				.parseColor(ThemeColor.DEEP_BLUE_GRAY.hex));
		// The tags "selfTitlebar" and "back" let other code find these views with findViewWithTag.
		titlebar.setTag("selfTitlebar");
		// 返回按钮
		backButton = new Button(context);
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The button sits at the right edge of the bar.
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		backButton.setLayoutParams(backButtonParams);
		backButton
				.setBackgroundColor(Color
						.parseColor(ThemeColor.TRANSPARENT.hex));
		backButton.setTag("back");
		backButton.setTextSize(18);
		backButton.setTextColor(Color.parseColor("#FFFFFF"));
		// 标题
		titleView = new TextView(context);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// CENTER_IN_PARENT keeps the title centered across the whole bar, whatever the button's
		// width.
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView.setLayoutParams(titleParams);
		titleView.setTextSize(22);
		titleView.setTextColor(Color.parseColor("#FFFFFF"));
		// 添加控件
		titlebar.addView(backButton);
		titlebar.addView(titleView);
		return titlebar;
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		} else {
			AppLog.info(TAG, "未初始化标题栏");
		}
	}

}

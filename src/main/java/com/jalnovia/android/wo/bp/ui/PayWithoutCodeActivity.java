/*
 * Shows a one-tap charge confirmation screen and, once the user confirms, sends a signed billing
 * SMS and waits for the outcome. onCreate reads the product, amount, content id and timeout from
 * the launching Intent, and the app, partner and service-phone text from BalancePrefs.
 * buildContentView turns them into a scrollable page: title bar, header, info grid, confirm button
 * and footer. The confirm button shows a spinner and calls startPayment, which sends the SMS,
 * schedules a timeout alarm and registers a PaymentObserver on the SMS provider. Every outcome,
 * including closing the page, ends in finishWithResult, which returns the response to the caller
 * and hands it to PaymentResponseHandler.
 */
package com.jalnovia.android.wo.bp.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ailk.openplatform.utils.MD5;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.DensityUtil;
import com.jalnovia.android.util.ToastUtils;
import com.jalnovia.android.util.ValueStore;
import com.jalnovia.android.wo.bp.BalancePaymentSDK;
import com.jalnovia.android.wo.bp.callback.IPaymentCallback;
import com.jalnovia.android.wo.bp.callback.PayActivityResultHandler;
import com.jalnovia.android.wo.bp.callback.PaymentResponseHandler;
import com.jalnovia.android.wo.bp.model.PaymentRequest;
import com.jalnovia.android.wo.bp.model.PaymentResponse;
import com.jalnovia.android.wo.bp.prefs.BalancePrefs;
import com.jalnovia.android.wo.bp.service.PaymentObserver;
import com.jalnovia.android.wo.bp.status.PayResultCode;
import com.jalnovia.android.wo.bp.ui.payinfo.BalancePaymentViews;
import com.jalnovia.android.wo.bp.ui.payinfo.BalancePaymentViews.DimenSize;
import com.jalnovia.android.wo.bp.ui.payinfo.BalancePaymentViews.ThemeColor;
import com.jalnovia.android.wo.bp.ui.payinfo.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PayWithoutCodeActivity extends Activity {

	private final static String TAG = PayWithoutCodeActivity.class
			.getSimpleName();
	/**
	 * Labels are matched by position with infoItems, so these five entries and the five add calls
	 * in onCreate must keep the same order and count.
	 */
	String[] infoLabels = new String[] { "应用名称　　　", "应用提供商　　", "客服电话　　　",
			"您将购买产品　", "需支付金额　　" };
	/**
	 * Filled once in onCreate and reused each time the view is rebuilt after a configuration
	 * change.
	 */
	private List<Object> infoItems = new ArrayList<Object>();
	private ProgressDialog progressDialog;
	int sideMargin;
	int verticalSpacing;

	private double amount;
	private String productId;
	private String contentId;
	private int timeout;
	/**
	 * Created on the main thread, so runnables posted through it run on the UI thread.
	 */
	private Handler handler = new Handler();
	private View infoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		String appName = BalancePrefs.getInstance().getAppName(this);
		String productName = intent.getStringExtra("productName");
		String company = BalancePrefs.getInstance().getPartnerName(this);
		String consumerPhone = BalancePrefs.getInstance().getServerPhone(this);
		// A missing "amount" extra yields 0, which the grid shows as "0.0元/按次扣费".
		amount = intent.getDoubleExtra("amount", 0);
		productId = intent.getStringExtra("productId");
		contentId = intent.getStringExtra("contentId");
		timeout = intent.getIntExtra("timeout", 60000);
		infoItems.add(appName);
		infoItems.add(company);
		infoItems.add(consumerPhone);
		infoItems.add(productName);
		infoItems.add("" + amount + "元" + "/按次扣费");

		// Converted from dp once here because buildContentView reuses these pixel margins on every
		// rebuild.
		sideMargin = DensityUtil.dpToPx(this, 5);
		verticalSpacing = DensityUtil.dpToPx(this, 3);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("载入中...");
		// Not cancelable, so the user cannot dismiss the spinner while a payment is pending; only
		// finishWithResult dismisses it.
		progressDialog.setCancelable(false);

		// Passes the current orientation so the info grid matches the screen at launch;
		// onConfigurationChanged rebuilds with the new one.
		setContentView(buildContentView(getResources().getConfiguration().orientation));
	}

	// 控件构造和触发事件
	private View buildContentView(int orientation) {
		// Builds a fresh view tree on each call, creating new TitleBar and BalancePaymentViews
		// instances and replacing infoView; the listeners read the productId, contentId and
		// timeout fields rather than local copies.
		ScrollView scroller = new ScrollView(this);
		// 构造界面
		// 头部控件
		TitleBar titleBar = new TitleBar();
		// 通用支付控件
		BalancePaymentViews views = new BalancePaymentViews();
		// 主框
		LinearLayout mainFrame = new LinearLayout(this);
		mainFrame.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainFrame.setOrientation(LinearLayout.VERTICAL);
		mainFrame.setBackgroundColor(Color
				.parseColor(ThemeColor.WHITE.hex));
		// 标题
		View titleBarView = titleBar.createView(this);
		// 计费详细描述
		infoView = views.buildInfoGrid(this, infoLabels, infoItems, orientation);
		titleBar.setTitle("联通手机支付");
		titleBar.setBackButton("关闭", new OnClickListener() {
			public void onClick(View v) {
				// Closing before paying reports CANCEL with the content id, so the caller can tell
				// which purchase was abandoned.
				PaymentResponse<String> result = new PaymentResponse<String>(
						PayResultCode.CANCEL, contentId);
				finishWithResult(result);
			}
		});
		// 提交按钮
		Button confirmButton = views.buildButton(this, "确认支付",
				ThemeColor.BLACK,
				ThemeColor.LIGHT_GREEN,
				new OnClickListener() {
					public void onClick(View v) {
						// 弹出进度条提示正在订购，等待回复
						progressDialog.show();
						// The spinner stays up until one of these three callbacks runs
						// finishWithResult.
						startPayment(PayWithoutCodeActivity.this, productId,
								contentId, timeout,
								new IPaymentCallback<PaymentResponse<String>>() {
									// 成功支付则回调该成功，并且带有内容
									public void onSuccess(
											PaymentResponse<String> rep) {
										// The description is overwritten here because
										// finishWithResult shows it as a toast.
										rep.setDescription("支付成功");
										finishWithResult(rep);
									}

									// 支付失败，则回发失败代码以及内容
									public void onFailed(String code,
											String description) {
										AppLog.info(TAG, code+":"+ description);
										// The code passed to the callback is only logged; the
										// response always carries PAY_FAIL, the received
										// description and no content.
										PaymentResponse<String> rep = new PaymentResponse<String>(
												PayResultCode.PAY_FAIL.getCode(),description,null);
										finishWithResult(rep);
									}

									// 系统异常，回发该异常
									public void onException(Throwable e) {
										AppLog.error(TAG, e, e.getMessage());
										// Built without a description, so the toast in
										// finishWithResult has no message text from this path.
										PaymentResponse<String> rep = new PaymentResponse<String>(
												PayResultCode.SYSTEM_ERROR,null);
										finishWithResult(rep);
									}
								});
					}
				});

		// Children are added in the order title bar, header, info grid, button, footer, which is
		// their top-to-bottom order in the vertical frame.
		RelativeLayout header = views.buildHeader(this);
		// 添加控件
		mainFrame.addView(titleBarView);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		headerParams.setMargins(sideMargin, 0, sideMargin, 0);
		mainFrame.addView(header, headerParams);
		mainFrame.addView(infoView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams confirmButtonParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		confirmButtonParams.setMargins(sideMargin, 0, sideMargin, 0);
		mainFrame.addView(confirmButton, confirmButtonParams);
		// 注脚
		LinearLayout footer = views.buildFooter(this, amount);
		LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		footerParams.topMargin = DimenSize.DIMEN_10.pixels;
		mainFrame.addView(footer, footerParams);

		scroller.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		scroller.setBackgroundColor(Color
				.parseColor(ThemeColor.WHITE.hex));
		// The frame wraps its content height inside the ScrollView, so the page scrolls when the
		// grid and footer are taller than the screen.
		scroller.addView(mainFrame, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		return scroller;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 回发支付结果并关闭页面
	private void finishWithResult(PaymentResponse<String> rep) {
		// 回发数据
		Intent intent = new Intent();
		// The response travels in the result Intent under PayActivityResultHandler.KEY_RESULT, so
		// PaymentResponse must be storable as an Intent extra.
		intent.putExtra(PayActivityResultHandler.KEY_RESULT, rep);
		// The same result code is set for every outcome, so callers tell success from failure by
		// the response inside the extra.
		setResult(Activity.RESULT_CANCELED, intent);
		// Posting through handler runs the toast, the dismissal and finish on the main thread,
		// whichever thread invoked this method.
		handler.post(new Runnable() {
			public void run() {
				ToastUtils.show(PayWithoutCodeActivity.this, rep.getDescription(),
						10);
				progressDialog.dismiss();
				finish();
				// The handler is notified after finish has been requested, so it runs while the
				// page is already closing.
				PaymentResponseHandler.handle(rep);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The view is rebuilt instead of the activity being recreated, so the amount, ids and
		// infoItems from onCreate carry over.
		setContentView(buildContentView(newConfig.orientation));
	}

	// 发送计费短信，设置超时提醒并监听短信变化
	private void startPayment(Context context, String productId,
			String contentId, int timeout,
			IPaymentCallback<PaymentResponse<String>> callback) {
		// Stores the callback under a fixed key in ValueStore, so each new payment overwrites the
		// previous one.
		ValueStore.set("INNER_PAYMENT_CALLBACK", callback);
		// Multiplied by 1000 to give the alarm delay; with the default of 60000 from onCreate this
		// gives 60,000,000 ms.
		int milliTimeout = timeout * 1000;
		PaymentRequest request = new PaymentRequest();
		request.setContentId(contentId);
		request.setCallback(callback);
		try {
			// appId#1#1#productId#HHmmss#contentId#签名
			SimpleDateFormat df = new SimpleDateFormat(
					"HHmmss", Locale.CHINA);
			// Only the time of day is included, so 14:30:05 becomes 143005 and the message carries
			// no date.
			String date = df.format(new Date());
			StringBuilder sb = new StringBuilder();
			// With productId P1, time 143005 and contentId C9, the body reads
			// appId#1#1#P1#143005#C9 before the signature is appended.
			sb.append(BalancePaymentSDK.openConsumer.getAppId())
					.append("#1#1#").append(productId).append("#").append(date)
					.append("#").append(request.getContentId());
			AppLog.debug(TAG, "content before encrypt：" + sb.toString());
			// The app secret is joined with one more # for hashing only and is never placed in the
			// message itself.
			String hexMD5 = MD5.hexdigest(sb.toString() + "#"
					+ BalancePaymentSDK.openConsumer.getAppSecret());
			// Only the first eight hex characters of the digest, upper-cased, are appended as the
			// signature field.
			sb.append("#").append(hexMD5.substring(0, 8).toUpperCase());
			AppLog.debug(TAG, "content after encrypt：" + sb);
			PendingIntent sendIntent = PendingIntent.getBroadcast(context, 0,
					new Intent("com.jalnovia.android.wo.bp.SEND_MESSAGE"), 0);
			PendingIntent deliveryIntent = PendingIntent.getBroadcast(context,
					0, new Intent("com.jalnovia.android.wo.bp.DELIVERY_MESSAGE"),
					0);
			SmsManager smsMgr = SmsManager.getDefault();
			smsMgr.sendTextMessage("1065515899", null, sb.toString(),
					sendIntent, deliveryIntent);
			// Resets the shared cancellation flag right after sending, so an earlier cancel does
			// not affect this payment.
			BalancePaymentSDK.isCancelled = false;
			// 计算超时时间
			AlarmManager manager = (AlarmManager) context
					.getSystemService(ALARM_SERVICE);
			// FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent, so
			// AlarmManager.set replaces any earlier pending timeout rather than adding a second
			// one.
			PendingIntent timeoutIntent = PendingIntent.getBroadcast(context, 0,
					new Intent("com.jalnovia.android.wo.bp.PAYTIMEOUT"),
					PendingIntent.FLAG_UPDATE_CURRENT);
			manager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + milliTimeout, timeoutIntent);

			context.getContentResolver().registerContentObserver(
					Uri.parse("content://sms/"),
					true,
					new PaymentObserver(context, request, new Handler()));
		} catch (Exception e) {
			// Any failure in signing, sending or scheduling goes to onException and ends as
			// SYSTEM_ERROR; steps that already ran, such as a sent SMS, are not undone.
			AppLog.error(TAG, e, e.getMessage());
			callback.onException(e);
		}
	}

}

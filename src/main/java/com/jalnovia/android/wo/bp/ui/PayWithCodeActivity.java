/*
 * Shows a payment confirmation screen where the user enters a phone number, requests an SMS
 * verification code and confirms the payment. onCreate reads the purchase details from the
 * launching Intent and the stored app info from BalancePrefs, then builds the whole view tree in
 * code, and the tree is built again on each configuration change. The send-code button calls
 * PaymentApi.sendVerifyCode and only shows toasts. The pay button calls
 * PaymentApi.payWithVerifyCode, and closing, success, failure and exception all end in
 * finishWithResult, which returns the response to the caller and passes it to the callback stored
 * in ValueStore.
 */
package com.jalnovia.android.wo.bp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.DensityUtil;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.util.ToastUtils;
import com.jalnovia.android.wo.bp.callback.IPaymentCallback;
import com.jalnovia.android.wo.bp.callback.PayActivityResultHandler;
import com.jalnovia.android.wo.bp.callback.PaymentResponseHandler;
import com.jalnovia.android.wo.bp.model.PaymentResponse;
import com.jalnovia.android.wo.bp.prefs.BalancePrefs;
import com.jalnovia.android.wo.bp.service.PaymentApi;
import com.jalnovia.android.wo.bp.status.PayResultCode;
import com.jalnovia.android.wo.bp.ui.payinfo.BalancePaymentViews;
import com.jalnovia.android.wo.bp.ui.payinfo.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付界面
 */
public class PayWithCodeActivity extends Activity {

    private static final String LOG_TAG = PayWithCodeActivity.class.getSimpleName();

    /**
     * Horizontal margin in pixels for the header and the pay button, converted from 5dp in
     * onCreate.
     */
    int sideMargin;

    int gapMargin;

    /**
     * Row labels for the info grid. Their order must match the five infoList entries added in
     * onCreate, and the trailing full-width spaces pad the labels to an even width.
     */
    String labels[] = {"应用名称　　　", "应用提供商　　", "客服电话　　　", "您将购买产品　", "需支付金额　　"};

    /**
     * Values shown beside the labels, matched by position; an entry is null when BalancePrefs has
     * no stored value for it.
     */
    private List<Object> infoList = new ArrayList<Object>();

    private int timeout;

    private ProgressDialog progressDialog;

    /**
     * Created while the activity is being set up, so it posts to the main thread; finishWithResult
     * uses it for the UI steps.
     */
    private Handler handler = new Handler();

    private String mobileNumber;

    private String productId;

    private String contentId;

    private double amount;

    private String productName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Launch-time phone number, written back into the phone field on every view build; it may
        // be null.
        mobileNumber = intent.getStringExtra("mdn");
        String app = BalancePrefs.getInstance().getAppName(this);
        productName = intent.getStringExtra("productName");
        String provider = BalancePrefs.getInstance().getPartnerName(this);
        String serverPhone = BalancePrefs.getInstance().getServerPhone(this);
        // Defaults to 0 when the extra is missing, and the footer and info grid then show 0.0.
        amount = intent.getDoubleExtra("amount", 0);
        productId = intent.getStringExtra("productId");
        contentId = intent.getStringExtra("contentId");
        // Defaults to 60 * 1000 = 60000 milliseconds when the extra is missing.
        timeout = intent.getIntExtra("timeout", 60 * 1000);

        infoList.add(app);
        infoList.add(provider);
        infoList.add(serverPhone);
        infoList.add(productName);
        // Double concatenation keeps a decimal: an amount of 2 is shown as "2.0元/按次扣费".
        infoList.add(amount + "元/按次扣费");

        sideMargin = DensityUtil.dpToPx(this, 5.0F);
        gapMargin = DensityUtil.dpToPx(this, 3.0F);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("载入中...");
        // Not cancelable, so the user cannot dismiss the spinner while a request is pending; the
        // send-code callbacks hide it and finishWithResult dismisses it.
        progressDialog.setCancelable(false);

        int orientation = getResources().getConfiguration().orientation;
        // The current orientation is passed to the info grid so its layout can follow it.
        setContentView(buildContentView(orientation));
    }

    /**
     * Builds a new set of views on each call. The listeners capture this build's
     * BalancePaymentViews, so after a rebuild they read the new fields.
     */
    private View buildContentView(int orientation) {
        ScrollView scroller = new ScrollView(this);
        TitleBar titleBar = new TitleBar();
        final BalancePaymentViews views = new BalancePaymentViews();

        LinearLayout contentView = new LinearLayout(this);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(Color.parseColor(BalancePaymentViews.ThemeColor.WHITE.hex));

        View topBar = titleBar.createView(this);
        View infoGrid = views.buildInfoGrid(this, labels, infoList, orientation);

        titleBar.setTitle("联通手机支付");
        titleBar.setBackButton("关闭", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing is reported as a CANCEL result, with contentId as the body.
                finishWithResult(new PaymentResponse<String>(PayResultCode.CANCEL, contentId));
            }
        });

        Button payButton = views.buildButton(this,
                "确认支付",
                BalancePaymentViews.ThemeColor.BLACK,
                BalancePaymentViews.ThemeColor.LIGHT_GREEN,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String verifyCode = views.getVerifyCode();
                        String phone = views.getPhone();
                        // The phone is checked first, so when both fields are empty only the phone
                        // prompt appears.
                        if (StringUtils.isEmpty(phone)) {
                            ToastUtils.show(PayWithCodeActivity.this, "请输入手机号", 10);
                            return;
                        }
                        if (StringUtils.isEmpty(verifyCode)) {
                            ToastUtils.show(PayWithCodeActivity.this, "请输入验证码", 10);
                            return;
                        }

                        // The spinner stays up until finishWithResult dismisses it, because every
                        // outcome of the payment call closes the screen.
                        progressDialog.show();
                        PaymentApi.payWithVerifyCode(PayWithCodeActivity.this,
                                phone,
                                productId,
                                contentId,
                                verifyCode,
                                null,
                                new IPaymentCallback<Void>() {

                                    @Override
                                    public void onSuccess(Void v) {
                                        finishWithResult(new PaymentResponse<String>(PayResultCode.SUCCESS, contentId));
                                    }

                                    @Override
                                    public void onFailed(String code, String message) {
                                        // Keeps the server's message but replaces its code with
                                        // PAY_FAIL, so the caller always sees that one failure
                                        // code.
                                        finishWithResult(new PaymentResponse<String>(PayResultCode.PAY_FAIL.getCode(), message, contentId));
                                    }

                                    @Override
                                    public void onException(Throwable t) {
                                        // The body is null here, while every other outcome carries
                                        // contentId.
                                        finishWithResult(new PaymentResponse<String>(PayResultCode.SYSTEM_ERROR, null));
                                    }
                                });
                    }
                });

        contentView.addView(topBar);
        RelativeLayout header = views.buildHeader(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.leftMargin = sideMargin;
        param.rightMargin = sideMargin;
        contentView.addView(header, param);
        contentView.addView(infoGrid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        View phoneForm = views.buildPhoneForm(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String phone = views.getPhone();
                // Only a non-empty phone starts a request; empty input gets the same prompt as the
                // pay button.
                if (!"".equals(phone)) {
                    progressDialog.show();
                    PaymentApi.sendVerifyCode(PayWithCodeActivity.this, phone, productId, productName, new IPaymentCallback<Void>() {

                        @Override
                        public void onSuccess(Void v) {
                            // Sending a code leaves the screen open: the spinner is hidden and a
                            // toast reports the result.
                            progressDialog.hide();
                            ToastUtils.show(PayWithCodeActivity.this, "短信验证码发送成功", 10);
                        }

                        @Override
                        public void onFailed(String code, String message) {
                            AppLog.info(LOG_TAG, code + ":" + message);
                            progressDialog.hide();
                            ToastUtils.show(PayWithCodeActivity.this, "短信验证码发送失败:" + message, 10);
                        }

                        @Override
                        public void onException(Throwable t) {
                            AppLog.error(LOG_TAG, t, t.getMessage());
                            progressDialog.hide();
                            ToastUtils.show(PayWithCodeActivity.this, "短信验证码发送失败", 10);
                        }
                    });
                } else {
                    ToastUtils.show(PayWithCodeActivity.this, "请输入手机号", 10);
                }
            }
        });
        contentView.addView(phoneForm, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Every rebuild puts the launch-time number back in the phone field.
        views.setPhone(mobileNumber);

        LinearLayout.LayoutParams payParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        payParam.leftMargin = sideMargin;
        payParam.rightMargin = sideMargin;
        contentView.addView(payButton, payParam);

        LinearLayout footer = views.buildFooter(this, amount);
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The gap above the footer comes from the DIMEN_10 size constant.
        par.topMargin = BalancePaymentViews.DimenSize.DIMEN_10.pixels;
        contentView.addView(footer, par);

        scroller.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        scroller.setBackgroundColor(Color.parseColor(BalancePaymentViews.ThemeColor.WHITE.hex));
        scroller.addView(contentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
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

    /**
     * 关闭界面并设置返回结果
     */
    private void finishWithResult(final PaymentResponse<String> response) {
        // RESULT_CANCELED is set for every outcome, including success, so the caller must read the
        // KEY_RESULT extra and not the result code; PayActivityResultHandler.handleResult does
        // exactly that.
        Intent data = new Intent();
        data.putExtra(PayActivityResultHandler.KEY_RESULT, response);
        setResult(Activity.RESULT_CANCELED, data);

        // Posting runs the toast, dialog dismissal and finish on the handler's thread, whatever
        // thread the API callback came in on.
        handler.post(new Runnable() {

            @Override
            public void run() {
                ToastUtils.show(PayWithCodeActivity.this, response.getDescription(), 10);
                progressDialog.dismiss();
                PayWithCodeActivity.this.finish();
                // Finds the callback through ValueStore, so a PayActivityResultHandler must have
                // been constructed beforehand to register it.
                PaymentResponseHandler.handle(response);
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Builds the whole tree again for the new orientation. This runs only when the activity is
        // declared to handle the configuration change itself; otherwise Android recreates the
        // activity and onCreate builds the view.
        View view = buildContentView(newConfig.orientation);
        setContentView(view);
        super.onConfigurationChanged(newConfig);
    }

}

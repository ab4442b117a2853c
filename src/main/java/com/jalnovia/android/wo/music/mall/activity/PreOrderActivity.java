/*
 * Confirmation page that creates an order, pays for it and reports the final WMMOrder back to its
 * caller. The page calls orderAndPay, which first logs in by SMS code when the OrderRequest has no
 * party id. It then creates the order according to the order reference and launches Alipay, Alipay
 * web or WeChat payment. Payment activities come back through onNewIntent, and onResume feeds the
 * current intent to a WMMActivityResultHandler; on success a Timer polls the order status with
 * CheckOrderTimerTask until the order is paid or the checks run out. Every exit goes through
 * finish(WMMResponse), which stops the timer and sets the result.
 */
package com.jalnovia.android.wo.music.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.ResultCallback;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.util.ToastUtils;
import com.jalnovia.android.api.model.OrderRequest;
import com.jalnovia.android.api.ui.WebActivity;
import com.jalnovia.android.commerce.purchase.AlipayLauncher;
import com.jalnovia.android.commerce.purchase.LoginApi;
import com.jalnovia.android.commerce.purchase.OrderApi;
import com.jalnovia.android.commerce.purchase.PayLauncher;
import com.jalnovia.android.wo.music.mall.model.WMMOrder;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;
import com.jalnovia.android.wo.music.mall.util.IWMMCallback;
import com.jalnovia.android.wo.music.mall.util.WMMActivityResultHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PreOrderActivity extends WebActivity {

    /**
     * Extra key holding the serialized OrderRequest that starts this page.
     */
    public static final String DATA_FORM = "form";
    private static final String logTag = PreOrderActivity.class.getSimpleName();
    private OrderRequest orderInfo;
    /**
     * Set once the order is created; the onResume callbacks and the status check read it.
     */
    private WMMOrder order;
    private Handler handler = new Handler();
    /**
     * Created on each successful payment result; finish cancels it.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so orderInfo is already set while the base class builds the
        // page.
        orderInfo = (OrderRequest) getIntent().getSerializableExtra(DATA_FORM);
        super.onCreate(savedInstanceState);

        setTitle("确认订单");
        setRightButton("关闭", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(new WMMResponse<WMMOrder>(WMMResponse.ErrorCode.CANCEL));
            }
        });

        addWebViewController(new PreOrderWebViewController(), "order");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onResume reads the result extras put in by
        // AliWapPayActivity or WxPayResultActivity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Built anew on every resume, the first one included, and fed the current intent with
        // request code 1.
        WMMActivityResultHandler<WMMOrder> resultHandler = new WMMActivityResultHandler<WMMOrder>(new IWMMCallback<WMMOrder>() {
            @Override
            public void onSuccess(WMMOrder data) {
                // 检查订单状态
                timer = new Timer();
                // Polls immediately and then every 3000 ms. Four more checks are allowed after the
                // first, so the fifth unpaid answer ends as PAY_FAILED, about 12 s in when each
                // query returns promptly.
                timer.schedule(new CheckOrderTimerTask(PreOrderActivity.this, order, 4), 0, 3000);
            }

            @Override
            public void onFailed(String errorCode, String description) {
                finish(new WMMResponse<WMMOrder>(order, errorCode, description));
            }

            @Override
            public void onException(Throwable e) {
                // Reported as PAY_FAILED, keeping the order, with a message telling the user not
                // to buy again if they already paid.
                finish(new WMMResponse<WMMOrder>(order, WMMResponse.ErrorCode.PAY_FAILED.code(), "订单支付失败，如您已支付，请勿重复购买"));
            }
        });
        resultHandler.handleResult(1, getIntent());
    }

    public void finish(WMMResponse<WMMOrder> result) {
        // timer is null when no payment result has arrived yet, for example on cancel or a
        // creation error.
        if (timer != null) {
            timer.cancel();
        }
        // Errors are also shown as a toast before the result is returned; success is silent.
        if (result.hasError()) {
            ToastUtils.show(PreOrderActivity.this, result.getDescription(), 10);
        }
        Intent i = new Intent();
        i.putExtra("KEY_RESULT", result);
        // RESULT_FIRST_USER is used for every outcome; the caller tells success from failure by
        // the response in KEY_RESULT.
        setResult(RESULT_FIRST_USER, i);
        hideLoadingDialog();
        getLoadingDialog().dismiss();
        setLoadingDialog(null);
        finish();
    }

    private class PreOrderWebViewController {

        /**
         * Posted through the handler so the dialog is touched on the thread that created the
         * activity, whatever thread the page's call arrives on.
         */
        private void showLoading() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showLoadingDialog();
                }
            });
        }

        private void hideLoading() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                }
            });
        }

        /**
         * amount arrives from the page as a string and is parsed with Double.valueOf, so a
         * non-numeric value throws NumberFormatException inside createOrder.
         */
        public void orderAndPay(final String code, final String mdn, final String amount, final String paymentMethod) {

            showLoading();

            // 下单
            Runnable createOrder = new Runnable() {
                @Override
                public void run() {

                    // A missing or outdated WeChat stops here with a toast, before any order is
                    // created.
                    if (!checkPayAppAvailable(paymentMethod)) {
                        return;
                    }

                    orderInfo.setPaymentMethodTypeId(paymentMethod);
                    orderInfo.setAmount(Double.valueOf(amount));

                    IWMMCallback<WMMOrder> callback = new IWMMCallback<WMMOrder>() {
                        @Override
                        public void onSuccess(WMMOrder data) {
                            order = data;
                            startPayment(data, paymentMethod);
                        }

                        @Override
                        public void onFailed(String errorCode, String description) {
                            finish(new WMMResponse<WMMOrder>(errorCode, description));
                        }

                        @Override
                        public void onException(Throwable e) {
                            finish(new WMMResponse<WMMOrder>(WMMResponse.ErrorCode.SYSTEM_ERROR.code(), "创建订单异常"));
                        }
                    };

                    // The order reference picks the API call; "create", "add" and "replace" are
                    // the strings that WMMPaymentSDK's order, renew and upgrade give to
                    // OrderApi.placeOrder, and anything else ends with ILLEGAL_PARAMETER.
                    if (orderInfo.getOrderReference().equals("create")) {
                        OrderApi.createOrder(PreOrderActivity.this, orderInfo, callback);
                    } else if (orderInfo.getOrderReference().equals("add")) {
                        OrderApi.addOrder(PreOrderActivity.this, orderInfo, callback);
                    } else if (orderInfo.getOrderReference().equals("replace")) {
                        OrderApi.replaceOrder(PreOrderActivity.this, orderInfo, callback);
                    } else {
                        finish(new WMMResponse<WMMOrder>(WMMResponse.ErrorCode.ILLEGAL_PARAMETER));
                    }

                }
            };

            // Without a party id the user must first log in with the SMS code and phone number
            // from the page; the number is saved on the request only after login succeeds, and the
            // order is created after that.
            if (!orderInfo.hasPartyId()) {

                LoginApi.codeLogin(PreOrderActivity.this, mdn, code)
                        .subscribe(new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed login keeps the page open for another attempt.
                                hideLoading();
                                ToastUtils.show(PreOrderActivity.this, e.getMessage(), 10);
                            }

                            @Override
                            public void onNext(Void aVoid) {
                                orderInfo.setMdn(mdn);
                                createOrder.run();
                            }
                        });

            } else {
                createOrder.run();
            }

        }

        /**
         * 开始支付
         */
        private void startPayment(WMMOrder order, String paymentMethod) {

            // A zero amount needs no payment, and the order is returned as paid at once; compareTo
            // is used so that both 0 and 0.00 count as zero.
            if (order.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                // 直接签约成功，返回
                finish(new WMMResponse<WMMOrder>(order, WMMResponse.ErrorCode.SUCCESS.code(), "支付成功"));
                return;
            }
            // An order that costs something must carry payment info for the payment app; without
            // it the flow ends with SYSTEM_ERROR.
            if (StringUtils.isEmpty(order.getPaymentInfo())) {
                finish(new WMMResponse<WMMOrder>(WMMResponse.ErrorCode.SYSTEM_ERROR.code(), "获取支付信息失败"));
                return;
            }

            // Methods are matched by exact string; Alipay web and WeChat results come back through
            // onNewIntent and onResume.
            if (paymentMethod.equals("ALI_PAY")) {
                AlipayLauncher.payWithAlipay(PreOrderActivity.this, order);
            } else if (paymentMethod.equals("ALI_WAP_PAY")) {
                AlipayLauncher.openWapPay(PreOrderActivity.this, order);
            } else if (paymentMethod.equals("WX_PAY")) {
                PayLauncher.payOrder(PreOrderActivity.this, order);
            } else {
                // An unknown method only shows a toast; the page stays open with the order already
                // created.
                ToastUtils.show(PreOrderActivity.this, "非法支付方式", 2);
            }
        }

        public void sendCode(String mdn) {

            if (StringUtils.isEmpty(mdn)) {
                ToastUtils.show(PreOrderActivity.this, "请输入手机号码", 2);
                return;
            }

            showLoading();
            LoginApi.sendLoginCode(PreOrderActivity.this, mdn)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            hideLoading();
                            ToastUtils.show(PreOrderActivity.this, "短信验证码发送成功", 5);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            hideLoading();
                            ToastUtils.show(PreOrderActivity.this, throwable.getMessage(), 10);
                        }
                    });
        }

        /**
         * Lets the page prefill the phone number already on the request.
         */
        public String getMdn() {
            return orderInfo.getMdn();
        }

        private boolean checkPayAppAvailable(String paymentMethod) {
            // Only WeChat is checked, for being installed and for supporting the API; other
            // methods always pass.
            if (paymentMethod.equals("WX_PAY")) {
                IWXAPI api = WXAPIFactory.createWXAPI(PreOrderActivity.this, "");
                if (!api.isWXAppInstalled()) {
                    ToastUtils.show(PreOrderActivity.this, "请先安装微信", 10);
                    return false;
                }
                if (!api.isWXAppSupportAPI()) {
                    ToastUtils.show(PreOrderActivity.this, "您的微信版本过低", 10);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 定时检查订单支付状态
     */
    static class CheckOrderTimerTask extends TimerTask {

        /**
         * Static, so it is shared by every task instance: a tick is skipped while a status query
         * from any instance is still waiting for its answer.
         */
        private static boolean running = false;

        private PreOrderActivity activity;
        private WMMOrder order;
        /**
         * Counts down once per answered query; the unpaid answer that arrives when it is already 0
         * ends polling as failed.
         */
        private int remainingChecks;

        public CheckOrderTimerTask(PreOrderActivity activity, WMMOrder order, int remainingChecks) {
            this.activity = activity;
            this.order = order;
            this.remainingChecks = remainingChecks;
        }

        @Override
        public void run() {
            AppLog.debug(logTag, "checkOrderStatus:%s, statusId:%s", order.getOrderNo(), order.getStatusId());
            if (running) {
                AppLog.debug(logTag, "checkOrderStatus still running");
                return;
            }
            running = true;
            final ResultCallback<String> callback = new ResultCallback<String>() {
                @Override
                public void run(String statusId) {
                    // Failed or thrown queries pass the last known status here, so they still use
                    // up a check.
                    order.setStatusId(statusId);
                    if (order.isPaid()) {
                        activity.finish(new WMMResponse<WMMOrder>(order, WMMResponse.ErrorCode.SUCCESS.code(), null));
                        // cancel stops only this task; activity.finish has already cancelled the
                        // timer.
                        CheckOrderTimerTask.this.cancel();
                    } else if (remainingChecks == 0) {
                        activity.finish(new WMMResponse<WMMOrder>(order, WMMResponse.ErrorCode.PAY_FAILED.code(), "订单支付失败，如您已支付，请勿重复购买"));
                        CheckOrderTimerTask.this.cancel();
                    }
                    // Decremented even after finishing; by then the task is cancelled, so the
                    // value is not used again.
                    remainingChecks--;
                    // Cleared only when an answer arrives, which lets the next tick query again.
                    running = false;
                }
            };
            OrderApi.queryOrderStatus(activity, order.getOrderId(), new IWMMCallback<String>() {
                @Override
                public void onSuccess(String statusId) {
                    callback.run(statusId);
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    AppLog.warn(logTag, "checkOrderStatus fail:%s %s", errorCode, errorMessage);
                    callback.run(order.getStatusId());
                }

                @Override
                public void onException(Throwable e) {
                    AppLog.error(logTag, e, "checkOrderStatus fail");
                    callback.run(order.getStatusId());
                }
            });
        }
    }

}

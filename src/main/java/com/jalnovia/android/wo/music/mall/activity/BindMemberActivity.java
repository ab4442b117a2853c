/*
 * Web page where the user binds a phone number to a member account and gets back a party id. The
 * page calls sendCode to request an SMS code, then calls bind with that code. bind logs in through
 * LoginApi.codeLogin and looks up the party id through MemberBinder.getPartyId, and returnResult
 * then finishes the activity with a WMMResponse in the "KEY_RESULT" extra. Failures in sending the
 * code or logging in only show a toast and leave the page open for another try; only the party-id
 * lookup ends the activity on failure.
 */
package com.jalnovia.android.wo.music.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.util.ToastUtils;
import com.jalnovia.android.api.error.ApiException;
import com.jalnovia.android.api.ui.WebActivity;
import com.jalnovia.android.commerce.purchase.LoginApi;
import com.jalnovia.android.commerce.purchase.MemberBinder;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BindMemberActivity extends WebActivity {

    private static final String logTag = BindMemberActivity.class.getSimpleName();

    /**
     * Created on the thread that constructs the activity; showLoading posts through it so the
     * dialog is shown on that thread, whatever thread calls the controller.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("绑定用户");
        addWebViewController(new BindMemberWebViewController(), "party");
    }

    private void returnResult(WMMResponse<String> result) {
        Intent i = new Intent();
        i.putExtra("KEY_RESULT", result);
        // RESULT_FIRST_USER is used for both success and failure; the response in KEY_RESULT tells
        // which.
        setResult(RESULT_FIRST_USER, i);
        hideLoadingDialog();
        // After hiding, the dialog is also dismissed and its reference dropped, so the finishing
        // activity leaves no dialog window showing.
        getLoadingDialog().dismiss();
        setLoadingDialog(null);
        finish();
    }

    /**
     * Its public bind and sendCode are the calls the page makes under the "party" name.
     */
    private class BindMemberWebViewController {

        private void showLoading() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showLoadingDialog();
                }
            });
        }

        /**
         * 开始绑定沃行者用户
         *
         * @param code      绑定验证码
         * @param phoneCode 手机号码
         */
        public void bind(String code, final String phoneCode) {
            showLoading();
            // Login results are observed on the main thread, so the error toast and the nested
            // party-id lookup start there.
            LoginApi.codeLogin(BindMemberActivity.this, phoneCode, code)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            hideLoadingDialog();
                            ToastUtils.show(BindMemberActivity.this, e.getMessage(), 10);
                        }

                        @Override
                        public void onNext(Void aVoid) {

                            // The party id is fetched with the same phone number only after login
                            // succeeded; this step ends the activity with either the id or the
                            // error.
                            MemberBinder.getPartyId(BindMemberActivity.this, phoneCode).subscribe(new Action1<String>() {
                                @Override
                                public void call(String partyId) {
                                    returnResult(new WMMResponse<>(partyId, WMMResponse.ErrorCode.SUCCESS.code(), "绑定成功"));
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // The failure is wrapped in a WMMResponse built from the
                                    // ApiException, which carries its error to the caller.
                                    ApiException e = (ApiException) throwable;
                                    returnResult(new WMMResponse<String>(e));
                                }
                            });

                        }
                    });

        }

        /**
         * 发送短信验证码
         *
         * @param phoneCode 需要绑定的phoneCode
         */
        public void sendCode(final String phoneCode) {

            // An empty number is rejected before any loading dialog or network call.
            if (StringUtils.isEmpty(phoneCode)) {
                ToastUtils.show(BindMemberActivity.this, "请输入手机号码", 10);
                return;
            }

            showLoading();
            LoginApi.sendLoginCode(BindMemberActivity.this, phoneCode)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            // Both outcomes hide the dialog and keep the activity open; success
                            // only tells the user the code was sent.
                            hideLoadingDialog();
                            ToastUtils.show(BindMemberActivity.this, "短信验证码发送成功", 5);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            hideLoadingDialog();
                            ToastUtils.show(BindMemberActivity.this, throwable.getMessage(), 10);
                        }
                    });
        }

    }

}

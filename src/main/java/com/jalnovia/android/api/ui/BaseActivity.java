/*
 * Base Activity that hides the window title and lazily creates two helpers, a TitleBarHelper and a
 * spinner ProgressDialog. setTitle and setRightButton forward to the titleBarHelper field
 * directly, so getTitleBarHelper, and then the helper's createView, must run first or these calls
 * fail on null. The dialog is built on first use and is dismissed in onDestroy.
 */
package com.jalnovia.android.api.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jalnovia.android.api.ApiConfig;

public class BaseActivity extends Activity {

    protected TitleBarHelper titleBarHelper;
    private ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Android requires requestWindowFeature before any content is set, and a subclass's
        // setContentView runs after super.onCreate, which keeps that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题栏
    }

    /**
     * 标题条辅助类
     */
    public TitleBarHelper getTitleBarHelper(){
        if(titleBarHelper == null){
            titleBarHelper = new TitleBarHelper();
        }
        return titleBarHelper;
    }

    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            // Dismissing before the activity is destroyed keeps the dialog from outliving its
            // window, which Android would otherwise report as a leaked window.
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        titleBarHelper.setTitle(title);
    }

    /**
     * 设置右侧按钮
     */
    public void setRightButton(String text, View.OnClickListener listener) {
        titleBarHelper.setRightButton(text, listener);
    }

    /**
     * 显示载入进度窗
     */
    public void showLoadingDialog() {
        getLoadingDialog().show();
    }

    /**
     * 显示指定文本的载入进度窗
     */
    public void showLoadingDialog(String message) {
        getLoadingDialog().setMessage(message);
        showLoadingDialog();
    }

    /**
     * 隐藏载入进度窗
     */
    public void hideLoadingDialog() {
        // hide keeps the instance so it can be shown again; calling this first creates a dialog
        // only to hide it.
        getLoadingDialog().hide();
    }

    /**
     * 获取载入进度窗
     */
    public ProgressDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // The user can cancel the dialog only when ApiConfig.openMode is true.
            loadingDialog.setCancelable(ApiConfig.openMode);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setMessage("载入中");
        }
        return loadingDialog;
    }

    /**
     * 设置载入进度窗
     */
    public void setLoadingDialog(ProgressDialog loadingDialog) {
        // A dialog set here is the one later show and hide calls use, and the one onDestroy
        // dismisses.
        this.loadingDialog = loadingDialog;
    }
}

/*
 * Web page for Alipay's mobile-web payment that reports the outcome back to PreOrderActivity. The
 * page can call success() on the controller registered as "pay", and the close button asks the
 * user whether payment went through. Both paths go through returnResult, which hands
 * PreOrderActivity a WMMResponse in the "KEY_RESULT" extra.
 */
package com.jalnovia.android.wo.music.mall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnovia.android.api.ui.WebActivity;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;

public class AliWapPayActivity extends WebActivity {

    private static final String logTag = AliWapPayActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("支付宝网页支付");

        addWebViewController(new AliWapPayWebViewController(), "pay");

        // The close button does not close directly: it asks the user, reporting SUCCESS on the
        // positive answer and PAY_FAILED on the negative one; dismissing the dialog any other way
        // reports nothing.
        setRightButton("关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AliWapPayActivity.this);
                builder.setMessage("是否成功支付？").setPositiveButton("我已成功支付", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        returnResult(new WMMResponse<>(WMMResponse.ErrorCode.SUCCESS.code(), "支付成功"));
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        returnResult(new WMMResponse<Void>(WMMResponse.ErrorCode.PAY_FAILED));
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    private void returnResult(WMMResponse<Void> result) {

        Intent i = new Intent(AliWapPayActivity.this, PreOrderActivity.class);
        // When PreOrderActivity is already in the task, CLEAR_TOP with SINGLE_TOP reuses that
        // instance, delivers this intent to its onNewIntent and finishes this activity above it;
        // the ALI_WAP_PAY extra marks where the result came from.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("KEY_RESULT", result);
        i.putExtra("ALI_WAP_PAY", true);
        startActivity(i);

    }

    /**
     * Its public methods are what the web page can call under the "pay" name it is registered
     * with.
     */
    public class AliWapPayWebViewController {

        /**
         * 支付成功
         */
        public void success() {
            returnResult(new WMMResponse<>(WMMResponse.ErrorCode.SUCCESS.code(), "支付成功"));
        }
    }
}

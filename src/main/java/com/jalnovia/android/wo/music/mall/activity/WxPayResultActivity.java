/*
 * Receives WeChat's callback intents, turns the payment response into a WMMResponse and hands it
 * to PreOrderActivity. The IWXAPI is created with PayLauncher.appId and handles both the starting
 * intent and any later one. onResp maps the response to SUCCESS or PAY_FAILED. returnResult sends
 * it back the same way AliWapPayActivity does, marked with the WX_PAY extra.
 */
package com.jalnovia.android.wo.music.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.commerce.purchase.PayLauncher;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WxPayResultActivity extends Activity implements IWXAPIEventHandler {

    private static final String logTag = WxPayResultActivity.class.getSimpleName();

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, PayLauncher.appId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A reused instance must handle the new intent too, or a later WeChat response would be
        // ignored.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are only logged.
        AppLog.debug(logTag, "onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        AppLog.debug(logTag, "onResp, %s:%s ", baseResp.errCode, baseResp.errStr);

        // 5: 微信支付结果
        if (baseResp.getType() == 5) {
            // Only errCode 0 on this type is a success; every other code, and every other response
            // type, falls through to the failure below.
            switch (baseResp.errCode) {
                case 0: // 支付成功
                    returnResult(new WMMResponse<Void>(WMMResponse.ErrorCode.SUCCESS.code(), "支付成功"));
                    return;
                default:
                    // 不用处理
                    break;
            }
        }
        // errStr is appended after a colon when present: a null errStr gives plain "支付失败", and
        // errStr "cancel" gives "支付失败:cancel".
        String description = "支付失败" + (baseResp.errStr == null ? "" : (":" + baseResp.errStr));
        returnResult(new WMMResponse<Void>(WMMResponse.ErrorCode.PAY_FAILED.code(), description));
    }

    private void returnResult(WMMResponse<Void> result) {

        Intent i = new Intent(WxPayResultActivity.this, PreOrderActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the existing PreOrderActivity through its
        // onNewIntent and finishes this activity above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("KEY_RESULT", result);
        i.putExtra("WX_PAY", true);
        startActivity(i);

    }
}

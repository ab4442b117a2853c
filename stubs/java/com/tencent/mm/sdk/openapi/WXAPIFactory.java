// Stand-in for the WeChat SDK's factory (a billing service, not rebuilt here): WeChat is not
// installed, so no request is sent; handleIntent turns an intent's "errCode" and "errStr" extras
// into a payment response (type 5) for the handler, as WeChat's reply to a payment would come.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    /**
     * Context and appId are ignored; unlike the SDK, WeChat always reports absent and nothing is
     * sent.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("errCode")) {
                    return false;
                }
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        // 5 matches the SDK's pay-by-WeChat command type.
                        return 5;
                    }
                };
                resp.errCode = intent.getIntExtra("errCode", -1);
                resp.errStr = intent.getStringExtra("errStr");
                handler.onResp(resp);
                return true;
            }
        };
    }
}

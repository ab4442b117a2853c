// Stand-in for the WeChat SDK's response base class (a billing service, not rebuilt here):
// an error code (0 is success), its text, and the response type (5 for a payment).
package com.tencent.mm.sdk.modelbase;

/**
 * Lacks WeChat's transaction and openId fields.
 */
public abstract class BaseResp {

    public int errCode;

    public String errStr;

    public abstract int getType();
}

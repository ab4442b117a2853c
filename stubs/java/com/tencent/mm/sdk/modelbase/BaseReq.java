// Stand-in for the WeChat SDK's request base class (a billing service, not rebuilt here).
package com.tencent.mm.sdk.modelbase;

/**
 * Empty, unlike WeChat's BaseReq, which holds transaction and openId.
 */
public abstract class BaseReq {
}

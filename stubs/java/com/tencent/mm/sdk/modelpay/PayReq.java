// Stand-in for the WeChat SDK's payment request (a billing service, not rebuilt here):
// read by fastjson from the order's payment info.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Only appId here; the SDK's PayReq carries more payment fields.
 */
public class PayReq extends BaseReq {

    public String appId;
}

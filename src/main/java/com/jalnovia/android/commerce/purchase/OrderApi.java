/*
 * Wraps the mall order endpoints. Each call builds a string parameter map, posts it through
 * PlatformRequest and forwards the typed response to an IWMMCallback: body on success, return code
 * and description on failure, the throwable on exception. Every method except placeOrder treats a
 * null callback as "no listener". Party id and store id are read from AccountStore, and
 * createOrder writes a new party id and mdn back there when the request had none. placeOrder
 * drives the purchase UI: it fills an OrderRequest, may first ask LoginApi for the phone number,
 * then opens PreOrderActivity through launchPreOrder.
 */
package com.jalnovia.android.commerce.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.TypeReference;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.MapUtils;
import com.jalnovia.android.util.NetworkUtils;
import com.jalnovia.android.util.ObjectUtils;
import com.jalnovia.android.api.ApiConfig;
import com.jalnovia.android.api.account.AccountStore;
import com.jalnovia.android.api.model.OrderRequest;
import com.jalnovia.android.api.model.PagedList;
import com.jalnovia.android.api.model.Pagination;
import com.jalnovia.android.net.request.PlatformRequest;
import com.jalnovia.android.net.request.TypedResponseCallback;
import com.jalnovia.android.wo.music.mall.activity.PreOrderActivity;
import com.jalnovia.android.wo.music.mall.model.WMMOrder;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;
import com.jalnovia.android.wo.music.mall.model.WMMUserRight;
import com.jalnovia.android.wo.music.mall.util.IWMMCallback;
import com.jalnovia.android.wo.music.mall.util.WMMActivityResultHandler;

import java.util.List;
import java.util.Map;

/**
 * 订单相关操作
 * <p/>
 */
public class OrderApi {
    private static final String logTag = OrderApi.class.getSimpleName();

    /**
     * 查询订单状态
     *
     * @param context
     * @param orderId 订单ID
     * @param cb
     */
    public static void queryOrderStatus(final Context context, final String orderId,
                                        final IWMMCallback<String> cb) {

        // partyId is whatever AccountStore holds at call time. productStoreId is the consumer's
        // app id, the same value every other store-scoped call here sends.
        Map<String, String> params = MapUtils.buildMap(
                "orderId", orderId,
                "partyId", AccountStore
                        .create(context).getPartyId(),
                "productStoreId", AccountStore.getConsumer()
                        .getAppId());

        PlatformRequest.post(context,
                ApiConfig.mallUrl("api/order/status"),
                params,
                new TypedResponseCallback<String>(
                        new TypeReference<WMMResponse<String>>() {
                        }
                ) {
                    @Override
                    public void onSuccess(WMMResponse<String> response) {
                        // The status arrives as the raw response body string, with no parsing
                        // here.
                        if (cb != null)
                            cb.onSuccess(response.getBody());
                    }

                    @Override
                    public void onFailed(WMMResponse<String> response) {
                        if (cb != null)
                            cb.onFailed(response.getReturnCode(), response.getDescription());
                    }

                    @Override
                    public void onException(Throwable e) {
                        AppLog.error(logTag, e, "订单创建异常");
                        if (cb != null)
                            cb.onException(e);
                    }
                }
        );
    }

    /**
     * 创建订单
     *
     * @param context
     * @param request 参数
     * @param cb      回调
     */
    public static void createOrder(final Context context, final OrderRequest request,
                                   final IWMMCallback<WMMOrder> cb) {
        // The parameters come entirely from the request, so its partyId and mdn are sent exactly
        // as the caller set them.
        Map<String, String> params = request.toParams();
        PlatformRequest.post(context,
                ApiConfig.mallUrl("api/order/create"),
                params,
                new TypedResponseCallback<WMMOrder>(
                        new TypeReference<WMMResponse<WMMOrder>>() {
                        }
                ) {
                    @Override
                    public void onSuccess(WMMResponse<WMMOrder> response) {
                        // Only for a request without a party id: the order's owner member id
                        // becomes the stored party id and the request's mdn is stored with it.
                        // Later calls such as getUserRight, listOrders and placeOrder then use
                        // that id.
                        if (!request.hasPartyId()) {
                            AccountStore.create(context).setPartyId(response.getBody()
                                    .getOwnerMemberId());
                            AccountStore.create(context).setMdn(request.getMdn());
                        }
                        if (cb != null)
                            cb.onSuccess(response.getBody());
                    }

                    @Override
                    public void onFailed(WMMResponse<WMMOrder> response) {
                        if (cb != null)
                            cb.onFailed(response.getReturnCode(), response.getDescription());
                    }

                    @Override
                    public void onException(Throwable e) {
                        AppLog.error(logTag, e, "订购异常");
                        if (cb != null)
                            cb.onException(e);
                    }
                }
        );
    }

    /**
     * 添加商品
     *
     * @param context
     * @param request 参数
     * @param cb      回调
     */
    public static void addOrder(final Context context, final OrderRequest request,
                                final IWMMCallback<WMMOrder> cb) {
        // Same flow as createOrder against the add endpoint, except that AccountStore is never
        // updated here.
        Map<String, String> params = request.toParams();
        PlatformRequest.post(context,
                ApiConfig.mallUrl("api/order/add"),
                params,
                new TypedResponseCallback<WMMOrder>(
                        new TypeReference<WMMResponse<WMMOrder>>() {
                        }
                ) {
                    @Override
                    public void onSuccess(WMMResponse<WMMOrder> response) {
                        if (cb != null)
                            cb.onSuccess(response.getBody());
                    }

                    @Override
                    public void onFailed(WMMResponse<WMMOrder> response) {
                        if (cb != null)
                            cb.onFailed(response.getReturnCode(), response.getDescription());
                    }

                    @Override
                    public void onException(Throwable e) {
                        AppLog.error(logTag, e, "续订异常");
                        if (cb != null)
                            cb.onException(e);
                    }
                }
        );

    }

    /**
     * 升级(替换)
     *
     * @param context
     * @param request 参数
     * @param cb      回调
     */
    public static void replaceOrder(final Context context, final OrderRequest request,
                                    final IWMMCallback<WMMOrder> cb) {
        // The quantity is forced to 0 before the parameters are built, so the caller's quantity is
        // ignored. The caller's request object keeps 0 after the call.
        request.setQuantity(0);
        Map<String, String> params = request.toParams();
        PlatformRequest.post(context,
                ApiConfig.mallUrl("api/order/replace"),
                params,
                new TypedResponseCallback<WMMOrder>(
                        new TypeReference<WMMResponse<WMMOrder>>() {
                        }
                ) {
                    @Override
                    public void onSuccess(WMMResponse<WMMOrder> response) {
                        if (cb != null)
                            cb.onSuccess(response.getBody());
                    }

                    @Override
                    public void onFailed(WMMResponse<WMMOrder> response) {
                        if (cb != null)
                            cb.onFailed(response.getReturnCode(), response.getDescription());
                    }

                    @Override
                    public void onException(Throwable e) {
                        AppLog.error(logTag, e, "升级异常");
                        if (cb != null)
                            cb.onException(e);
                    }
                }
        );

    }

    /**
     * 查询用户权益
     *
     * @param context       上下文
     * @param productTypeId 产品类别ID
     * @param cb            回调
     */
    public static void getUserRight(final Context context, final String productTypeId,
                                    final IWMMCallback<WMMUserRight> cb) {
        // The user is identified only by the stored party id. productTypeId narrows the query to
        // one product category.
        final Map<String, String> params = MapUtils.buildMap(
                "partyId", AccountStore.create(context).getPartyId(),
                "productTypeId", productTypeId,
                "productStoreId", AccountStore.getConsumer().getAppId()
        );

        PlatformRequest.post(context,
                ApiConfig.mallUrl("api/order/getUserRight"),
                params,
                new TypedResponseCallback<WMMUserRight>(
                        new TypeReference<WMMResponse<WMMUserRight>>() {
                        }) {
                    @Override
                    public void onSuccess(WMMResponse<WMMUserRight> response) {
                        if (cb != null)
                            cb.onSuccess(response.getBody());
                    }

                    @Override
                    public void onFailed(WMMResponse<WMMUserRight> response) {
                        if (cb != null)
                            cb.onFailed(response.getReturnCode(), response.getDescription());
                    }

                    @Override
                    public void onException(Throwable e) {
                        AppLog.error(logTag, e, "获取用户权益异常");
                        if (cb != null)
                            cb.onException(e);
                    }
                });
    }

    /**
     * 查询用户历史订单
     *
     * @param context
     * @param pagination
     * @param cb
     */
    public static void listOrders(final Context context, final Pagination pagination, final IWMMCallback<List<WMMOrder>> cb) {
        // Page number and size are sent as strings under pager.* keys. For example, page 2 of size
        // 20 gives pager.pageNumber "2" and pager.pageSize "20".
        final Map<String, String> params = MapUtils.buildMap(
                "partyId", AccountStore.create(context).getPartyId(),
                "productStoreId", AccountStore.getConsumer().getAppId(),
                "pager.pageNumber", String.valueOf(pagination.getPage()),
                "pager.pageSize", String.valueOf(pagination.getSize())
        );

        PlatformRequest.post(context,
                ApiConfig.mallUrl("api/order/listOrders"),
                params,
                new TypedResponseCallback<PagedList<WMMOrder>>(
                        new TypeReference<WMMResponse<PagedList<WMMOrder>>>() {
                        }) {
                    @Override
                    public void onSuccess(WMMResponse<PagedList<WMMOrder>> response) {
                        // A success with no body reports onSuccess(null) instead of a failure, so
                        // callers must accept a null list. The else binds to the inner if, so a
                        // null cb does nothing.
                        if (cb != null)
                            if (response.getBody() != null)
                                cb.onSuccess(response.getBody().getItems());
                            else
                                cb.onSuccess(null);
                    }

                    @Override
                    public void onFailed(WMMResponse<PagedList<WMMOrder>> response) {
                        if (cb != null)
                            cb.onFailed(response.getReturnCode(), response.getDescription());
                    }

                    @Override
                    public void onException(Throwable e) {
                        AppLog.error(logTag, e, "获取历史订单异常");
                        if (cb != null)
                            cb.onException(e);
                    }
                });
    }

    /**
     * 触发订购行为
     *
     * @param activity
     * @param orderReference 行为
     * @param productId      商品ID
     * @param quantity       数量
     * @param partnerUserId  用户ID
     * @param cb             回调
     */
    public static WMMActivityResultHandler<WMMOrder> placeOrder(final Activity activity,
                                                                final String orderReference,
                                                                final String productId,
                                                                final Integer quantity,
                                                                final String partnerUserId,
                                                                IWMMCallback<WMMOrder> cb) {
        // Every field the pre-order page needs is gathered into one request object, which
        // launchPreOrder both encodes into the URL and attaches to the intent.
        final OrderRequest request = new OrderRequest();
        request.setOrderReference(orderReference);
        request.setPartnerUserId(partnerUserId);
        request.setQuantity(quantity);
        request.setProductId(productId);
        request.setProductStoreId(AccountStore.getConsumer().getAppId());
        // Whether AccountStore already has a party id decides which of the four branches below
        // runs.
        request.setPartyId(AccountStore.create(activity).getPartyId());

        // With a known party, the stored mdn is reused and the page opens immediately. On Wi-Fi
        // the phone number is looked up first. On any other connection the page opens without an
        // mdn. With no network no page opens, and cb gets NETWORK_ERROR, so cb must be non-null on
        // that path.
        if (request.hasPartyId()) {
            request.setMdn(AccountStore.create(activity).getMdn());
            launchPreOrder(activity, request);
        } else if (NetworkUtils.isWifiConnected(activity)) {
            // The lookup is asynchronous, so in this branch placeOrder returns the handler before
            // the page is launched.
            LoginApi.getMobile(activity, new IWMMCallback<String>() {
                @Override
                public void onSuccess(String mdn) {
                    AppLog.debug(logTag, "queryMdn success:%s", mdn);
                    request.setMdn(mdn);
                    launchPreOrder(activity, request);
                }

                @Override
                public void onFailed(String code, String desc) {
                    AppLog.debug(logTag, "queryMdn fail:%s:%s", code, desc);
                    // A failed lookup still opens the page, only without an mdn, as the exception
                    // path below also does.
                    launchPreOrder(activity, request);
                }

                @Override
                public void onException(Throwable e) {
                    AppLog.error(logTag, e, "queryMdn fail");
                    launchPreOrder(activity, request);
                }
            });
        } else if (NetworkUtils.isNetworkConnected(activity)) {
            launchPreOrder(activity, request);

        } else {
            cb.onFailed(WMMResponse.ErrorCode.NETWORK_ERROR.code(), "网络不可用");
        }

        // A handler is returned on every branch, including the no-network one where no activity
        // was started.
        return new WMMActivityResultHandler<WMMOrder>(cb);
    }

    /**
     * 加载订购页面
     *
     * @param activity
     */
    private static void launchPreOrder(Activity activity, OrderRequest request) {
        // Null fields become "" so the URL never contains "null", and orderReference is sent as
        // operation. For example, product "p1", quantity 1, store "s", reference "add" and no
        // party give productId=p1&quantity=1&productStoreId=s&operation=add&partyId=.
        final String htmlUrl = ApiConfig.payUrl(
                String.format("open/web/order/preOrder.n?productId=%s&quantity=%s&productStoreId=%s&operation=%s&partyId=%s",
                        ObjectUtils.orDefault(request.getProductId(), ""),
                        ObjectUtils.orDefault(request.getQuantity(), ""),
                        ObjectUtils.orDefault(request.getProductStoreId(), ""),
                        ObjectUtils.orDefault(request.getOrderReference(), ""),
                        ObjectUtils.orDefault(request.getPartyId(), "")));

        Intent intent = new Intent(PreOrderActivity.ACTION_LOAD_URL,
                Uri.parse(htmlUrl),
                activity,
                PreOrderActivity.class);
        // The whole request travels as the "form" extra, which putExtra accepts only if
        // OrderRequest is Serializable or Parcelable.
        intent.putExtra("form", request);
        activity.startActivityForResult(intent, 0);
    }
}

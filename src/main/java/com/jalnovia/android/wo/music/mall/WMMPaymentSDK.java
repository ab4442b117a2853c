/*
 * Static entry points for the music-mall payment SDK. init writes shared static settings: the log
 * level, the consumer in AccountStore, and optional API and payment hosts in ApiConfig. Product
 * and order queries forward to ProductCatalog and OrderApi, and binding goes through MemberBinder.
 * The three ordering calls all go through OrderApi.placeOrder, each with a different order
 * reference string. reset clears the stored account and the cached products.
 */
package com.jalnovia.android.wo.music.mall;

import android.app.Activity;
import android.content.Context;

import com.ailk.openplatform.entitys.OpenConsumer;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.api.ApiConfig;
import com.jalnovia.android.api.account.AccountStore;
import com.jalnovia.android.api.model.Pagination;
import com.jalnovia.android.commerce.purchase.MemberBinder;
import com.jalnovia.android.commerce.purchase.OrderApi;
import com.jalnovia.android.commerce.purchase.ProductCatalog;
import com.jalnovia.android.wo.music.mall.model.WMMOrder;
import com.jalnovia.android.wo.music.mall.model.WMMProduct;
import com.jalnovia.android.wo.music.mall.model.WMMUserRight;
import com.jalnovia.android.wo.music.mall.util.IWMMCallback;
import com.jalnovia.android.wo.music.mall.util.WMMActivityResultHandler;

import java.util.List;

/**
 * 沃音乐支付SDK
 */
public class WMMPaymentSDK {

	public static void init(Context context, OpenConsumer consumer) {
		// Only this two-argument form sets ApiConfig.openMode to false; the three- and
		// four-argument forms leave it as it was.
		ApiConfig.openMode = false;
		init(context, consumer, null, null);
	}

	public static void init(Context context, OpenConsumer consumer, String apiHost) {
		init(context, consumer, apiHost, null);
	}

	public static void init(Context context, OpenConsumer consumer, String apiHost, String payHost) {
		// The log level is 5 when the stored account is in debug mode and 0 otherwise, chosen
		// again on every init call.
		if (AccountStore.create(context).isDebugMode()) {
			AppLog.setLevel(5);
		} else {
			AppLog.setLevel(0);
		}
		AccountStore.setConsumer(consumer);
		// A null or empty host keeps the current ApiConfig value, so init(ctx, consumer, null,
		// payHost) changes only the payment host.
		if (!StringUtils.isEmpty(apiHost)) {
			ApiConfig.apiHost = apiHost;

		}
		if (!StringUtils.isEmpty(payHost)) {
			ApiConfig.payHost = payHost;
		}
	}

	/**
	 * 获取沃音乐的所有可用产品列表
	 *
	 * @param ctx
	 * @param callback
	 * @see WMMProduct
	 */
	public static void listProducts(Context ctx, IWMMCallback<List<WMMProduct>> callback) {
		ProductCatalog.listProducts(ctx, callback);
	}

	/**
	 * 获取产品信息
	 *
	 * @param ctx
	 * @param productNo
	 * @param callback
	 */
	public static void getProduct(Context ctx, String productNo, IWMMCallback<WMMProduct> callback) {
		ProductCatalog.findProductById(ctx, productNo, callback);
	}

	/**
	 * 获取用户持有的产品权益信息
	 *
	 * @param ctx
	 * @param productNo
	 * @param callback
	 */
	public static void getUserRight(Context ctx, String productNo, IWMMCallback<WMMUserRight> callback) {
		OrderApi.getUserRight(ctx, productNo, callback);
	}

	public static void listOrders(Context ctx, IWMMCallback<List<WMMOrder>> callback) {
		// Always asks for the first page of ten orders; this call cannot page further.
		OrderApi.listOrders(ctx, new Pagination().setPage(1).setSize(10), callback);
	}

	/**
	 * 绑定用户
	 *
	 * @param activity
	 * @param callback
	 *            成功时，返回用户ID分配的party_id
	 */
	public static WMMActivityResultHandler<String> bindMember(Activity activity, IWMMCallback<String> callback) {
		return MemberBinder.bindMember(activity, callback);
	}

	/**
	 * 同步获取当前绑定为沃行者用户的party_id
	 *
	 * @param ctx
	 * @return
	 */
	public static String getMemberId(Context ctx) {
		// Reads the party id held in AccountStore synchronously, without going to the network.
		return AccountStore.create(ctx).getPartyId();
	}

	/**
	 * 订购产品，购买产品
	 *
	 * @param activity
	 * @param productNo
	 * @param amount
	 *            购买数量
	 * @param partnerId
	 * @param callback
	 */
	public static WMMActivityResultHandler<WMMOrder> order(Activity activity, String productNo, int amount,
			String partnerId, IWMMCallback<WMMOrder> callback) {
		// "create", "add" and "replace" are the order references that PreOrderActivity compares to
		// choose createOrder, addOrder or replaceOrder.
		return OrderApi.placeOrder(activity, "create", productNo, amount, partnerId, callback);
	}

	public static WMMActivityResultHandler<WMMOrder> renew(Activity activity, String productNo, int amount,
			IWMMCallback<WMMOrder> callback) {
		// Renewal passes no partner id.
		return OrderApi.placeOrder(activity, "add", productNo, amount, null, callback);
	}

	public static WMMActivityResultHandler<WMMOrder> upgrade(Activity activity, String productNo,
			IWMMCallback<WMMOrder> callback) {
		// Upgrade passes neither an amount nor a partner id, only the product number.
		return OrderApi.placeOrder(activity, "replace", productNo, null, null, callback);
	}

	/**
	 * 获取版本号
	 *
	 * @return
	 */
	public static double version() {
		return 1.0;
	}

	/**
	 * 清除状态
	 * 
	 * @param ctx
	 */
	public static void reset(Context ctx) {
		// Clears the stored account state first, then the cached product list, so later calls
		// start from an empty store.
		AccountStore.create(ctx).clear();
		ProductCatalog.clearProductCache(ctx);
	}
}

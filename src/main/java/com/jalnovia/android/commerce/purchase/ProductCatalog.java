/*
 * Loads the store's product list and caches it under the key "PRODUCTS", linking each product to
 * its upgrade products. listProducts returns the cached list when present; otherwise it posts to
 * the server, parses the JSON body itself, caches the items and returns them. findProductById runs
 * on top of listProducts and picks one product by id. cacheProducts resolves upgrade ids within
 * the same list before storing it, and clearProductCache forces the next listProducts call to go
 * to the network.
 */
package com.jalnovia.android.commerce.purchase;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.jalnovia.android.util.CacheManager;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.MapUtils;
import com.jalnovia.android.util.ResponseCallback;
import com.jalnovia.android.api.ApiConfig;
import com.jalnovia.android.api.account.AccountStore;
import com.jalnovia.android.api.model.PagedList;
import com.jalnovia.android.net.request.PlatformRequest;
import com.jalnovia.android.wo.music.mall.model.WMMProduct;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;
import com.jalnovia.android.wo.music.mall.util.IWMMCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ProductCatalog {
    private static final String logTag = ProductCatalog.class.getSimpleName();

    /**
     * 商品缓存时长
     */
    public static int CACHE_TTL = 60 * 60;

    /**
     * id查找商品
     *
     * @param context
     * @param productId
     * @param cb
     */
    public static void findProductById(final Context context, final String productId, final IWMMCallback<WMMProduct> cb) {
        // A cache hit calls back synchronously, while a cache miss calls back only after the
        // network round trip.
        listProducts(context, new IWMMCallback<List<WMMProduct>>() {
            @Override
            public void onSuccess(List<WMMProduct> products) {
                handleProducts(products);
            }

            public void handleProducts(List<WMMProduct> products) {
                if (products != null) {
                    for (WMMProduct product : products) {
                        // The scan is linear and the first match wins. Objects.equals makes a null
                        // productId match a product whose id is null.
                        if (Objects.equals(productId, product.getProductId())) {
                            cb.onSuccess(product);
                            return;
                        }
                    }
                }
                // No match, or a null list, is reported as onSuccess(null) rather than as a
                // failure.
                cb.onSuccess(null);
            }

            @Override
            public void onFailed(String code, String desc) {
                cb.onFailed(code, desc);
            }

            @Override
            public void onException(Throwable e) {
                cb.onException(e);
            }
        });
    }

    /**
     * 缓存商品
     *
     * @param context
     * @param products
     */
    public static void cacheProducts(Context context, ArrayList<WMMProduct> products) {
        if (products != null) {
            // Products are indexed by id. With duplicate ids, the later product replaces the
            // earlier one in the map.
            HashMap<String, WMMProduct> productMap = new HashMap<String, WMMProduct>();
            for (WMMProduct product : products) {
                productMap.put(product.getProductId(), product);
            }

            // A second pass is needed because an upgrade may appear later in the list than the
            // product that names it. Ids missing from the list are skipped.
            for (WMMProduct product : products) {
                if (product.getUpgradeProductIds() != null) {
                    for (String upgradeId : product.getUpgradeProductIds()) {
                        WMMProduct upgradeProduct = productMap.get(upgradeId);
                        if (upgradeProduct != null)
                            product.getUpgradeProducts().add(upgradeProduct);
                    }
                }
            }
            // The same list objects, now with upgrade links filled in, are stored and also handed
            // back by listProducts.
            CacheManager.getInstance(context).put("PRODUCTS", products, CACHE_TTL);
        }
    }

    public static void clearProductCache(Context context) {
        CacheManager.getInstance(context).remove("PRODUCTS");
    }

    /**
     * 列出商品信息
     *
     * @param context
     * @param cb
     */
    public static void listProducts(final Context context, final IWMMCallback<List<WMMProduct>> cb) {
        Map<String, String> params = MapUtils.buildMap(
                "productStoreId", AccountStore.getConsumer().getAppId());

        // The unchecked cast relies on the cache entry having been written by cacheProducts as an
        // ArrayList of products.
        ArrayList<WMMProduct> products = (ArrayList<WMMProduct>) CacheManager
                .getInstance(context)
                .get("PRODUCTS");
        if (products != null) {
            cb.onSuccess(products);
        } else {
            PlatformRequest.post(context,
                    ApiConfig.mallUrl("api/product/listProductsWithUpgrade"),
                    params,
                    new ResponseCallback() {
                        @Override
                        public void onResult(String body, Throwable e) {
                            // A transport error goes to onException without any parsing.
                            if (e != null) {
                                cb.onException(e);
                            } else {
                                try {
                                    WMMResponse<PagedList<WMMProduct>> response = JSON.parseObject(
                                            body,
                                            new TypeReference<WMMResponse<PagedList<WMMProduct>>>() {
                                            }
                                    );

                                    // A response with hasError goes to onFailed with the server's
                                    // code. Otherwise the items are cached and then delivered.
                                    if (response != null)
                                        if (response.hasError())
                                            cb.onFailed(response.getReturnCode(), response.getDescription());
                                        else {
                                            // Caching runs first because cacheProducts fills each
                                            // product's upgrade list in place, so the callback
                                            // receives linked products.
                                            cacheProducts(context, response.getBody().getItems());
                                            cb.onSuccess(response.getBody().getItems());
                                        }
                                    else
                                        // An empty body parses to null and fails like a lost connection.
                                        cb.onFailed(WMMResponse.ErrorCode.NETWORK_ERROR.code(), WMMResponse.ErrorCode.NETWORK_ERROR.message());
                                } catch (Throwable e2) {
                                    // This also catches anything thrown by cb.onSuccess inside the
                                    // try, so a failing callback receives onException as well.
                                    AppLog.error(logTag, e2, "listProducts fail");
                                    cb.onException(e2);
                                }
                            }
                        }
                    }
            );
        }
    }
}

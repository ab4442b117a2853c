/*
 * Checks the parsing and helper rules that the mall code depends on. It covers response
 * classification by three handlers, URL building, pagination defaults, payment-result parsing, and
 * product caching with expiry. Each handler appends to events, and each test compares the full
 * sequence. JUnit builds a new instance for every test, so events starts empty each time.
 */
package com.jalnovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.TypeReference;
import com.jalnovia.android.api.ApiConfig;
import com.jalnovia.android.api.error.ApiException;
import com.jalnovia.android.api.model.Pagination;
import com.jalnovia.android.api.model.PayResult;
import com.jalnovia.android.commerce.purchase.ProductCatalog;
import com.jalnovia.android.net.request.JsonResponseCallback;
import com.jalnovia.android.net.request.JsonResponseMapper;
import com.jalnovia.android.net.request.TypedResponseCallback;
import com.jalnovia.android.util.CacheManager;
import com.jalnovia.android.wo.music.mall.model.WMMProduct;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;

/** The rules that the music-mall jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MallRulesTest {

    /**
     * Handlers record "success:…", "failed:code:message" or "exception:SimpleName" here, so the
     * three handlers can be compared on the same inputs.
     */
    private final List<String> events = new ArrayList<String>();

    private final JsonResponseCallback json = new JsonResponseCallback() {
        public void onSuccess(JSONObject obj) {
            events.add("success:" + obj.optString("unikey"));
        }

        public void onFailed(JSONObject obj, String errorCode, String errorMessage) {
            events.add("failed:" + errorCode + ":" + errorMessage);
        }

        public void onException(Throwable ex) {
            events.add("exception:" + ex.getClass().getSimpleName());
        }
    };

    private final TypedResponseCallback<String> typed = new TypedResponseCallback<String>(new TypeReference<WMMResponse<String>>() {
    }) {
        public void onSuccess(WMMResponse<String> response) {
            events.add("success:" + response.getBody());
        }

        public void onFailed(WMMResponse<String> response) {
            events.add("failed:" + response.getReturnCode() + ":" + response.getDescription());
        }

        public void onException(Throwable ex) {
            events.add("exception:" + ex.getClass().getSimpleName());
        }
    };

    /**
     * Turns the mapper's result or its ApiException into the same string form that the callbacks
     * record.
     */
    private String mapped(String response) {
        try {
            return "success:" + JsonResponseMapper.parseResponse(Observable.just(response)).toBlocking().single().optString("unikey");
        } catch (ApiException e) {
            return "failed:" + e.getCode() + ":" + e.getMessage();
        }
    }

    @Test
    public void jsonResponseCallback_successCodesFailureEmptyBodyAndBadJson() {
        json.onResult("{\"returnCode\":\"0\",\"unikey\":\"k1\"}", null);
        json.onResult("{\"returnCode\":\"000000\",\"unikey\":\"k2\"}", null);
        // resultDescription takes precedence over description, so "x" is never used.
        json.onResult("{\"returnCode\":\"100002\",\"resultDescription\":\"验证码错误\",\"description\":\"x\"}", null);
        // With no returnCode the code is empty, which gives "failed::无返回码".
        json.onResult("{\"description\":\"无返回码\"}", null);
        // An empty body with no exception is reported as a network failure, 400002.
        json.onResult("", null);
        json.onResult(null, new IOException());
        // A body that is not JSON ends in onException with JSONException, not in onFailed.
        json.onResult("<html>", null);
        assertEquals(Arrays.asList("success:k1", "success:k2", "failed:100002:验证码错误", "failed::无返回码",
                "failed:400002:网络连接异常", "exception:IOException", "exception:JSONException"), events);
    }

    @Test
    public void typedResponseCallback_successCodesFailureEmptyBodyAndBadJson() {
        typed.onResult("{\"returnCode\":\"0\",\"body\":\"M1\"}", null);
        typed.onResult("{\"returnCode\":\"000000\",\"body\":\"M2\"}", null);
        typed.onResult("{\"returnCode\":\"100004\",\"description\":\"缺少手机号码\"}", null);
        // Both the literal JSON "null" and a missing body are treated as a network failure.
        typed.onResult("null", null);
        typed.onResult(null, null);
        typed.onResult(null, new IOException());
        typed.onResult("<html>", null);
        assertEquals(Arrays.asList("success:M1", "success:M2", "failed:100004:缺少手机号码", "failed:400002:网络连接异常",
                "failed:400002:网络连接异常", "exception:IOException", "exception:JSONException"), events);
    }

    @Test
    public void jsonResponseMapper_successCodesFailureEmptyBodyAndBadJson() {
        assertEquals("success:k1", mapped("{\"returnCode\":\"0\",\"unikey\":\"k1\"}"));
        assertEquals("success:k2", mapped("{\"returnCode\":\"000000\",\"unikey\":\"k2\"}"));
        assertEquals("failed:100002:验证码错误", mapped("{\"returnCode\":\"100002\",\"description\":\"验证码错误\"}"));
        // The mapper reports failures as ApiException. An empty body becomes 400002, and
        // unparsable text becomes 400000 with "解析结果异常" filled into the template.
        assertEquals("failed:400002:网络连接异常", mapped(""));
        assertEquals("failed:400000:系统异常:解析结果异常", mapped("<html>"));
    }

    @Test
    public void apiConfig_urlForms() {
        // These are static fields shared by every test in the JVM. The finally block restores
        // openMode, while the hosts are left set.
        ApiConfig.apiHost = "http://api.test";
        ApiConfig.payHost = "http://pay.test/MallManagement";
        try {
            assertEquals("http://api.test/v1/verifyCode/codeLogin", ApiConfig.baseUrl("v1/verifyCode/codeLogin"));
            assertEquals("http://pay.test/MallManagement/open/web/x.n", ApiConfig.payUrl("open/web/x.n"));
            assertEquals("http://api.test/v1/mall/api/order/status", ApiConfig.mallUrl("api/order/status"));
            // In open mode the mall path moves under /open and gains a .n suffix.
            ApiConfig.openMode = true;
            assertEquals("http://api.test/open/api/order/status.n", ApiConfig.mallUrl("api/order/status"));
        } finally {
            ApiConfig.openMode = false;
        }
    }

    @Test
    public void pagination_sizeFallsBackToDefault_pageCountRecomputed() {
        // Sizes of 0 and -5 both fall back to DEFAULT_SIZE, which toString shows as 20. With total
        // 0 the page count is 0, even on page 2.
        Pagination pagination = new Pagination().setPage(2).setSize(0);
        assertEquals(Pagination.DEFAULT_SIZE, pagination.getSize());
        assertEquals(Pagination.DEFAULT_SIZE, pagination.setSize(-5).getSize());
        assertEquals(0, pagination.getPageCount());
        assertEquals("size: 20, total: 0, page: 2/0", pagination.toString());
    }

    @Test
    public void payResult_readsStatusAndMemo() {
        PayResult paid = new PayResult("resultStatus={9000};memo={处理成功};result={out_trade_no=\"O1\"}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("处理成功", paid.getMemo());
        // Empty braces give an empty memo, not null.
        PayResult unpaid = new PayResult("resultStatus={6001};memo={};result={}");
        assertEquals("6001", unpaid.getResultStatus());
        assertEquals("", unpaid.getMemo());
    }

    private static WMMProduct product(String id, String... upgrades) {
        WMMProduct product = new WMMProduct();
        product.setProductId(id);
        // Passing no upgrade ids leaves the list null, not empty.
        product.setUpgradeProductIds(upgrades.length == 0 ? null : Arrays.asList(upgrades));
        return product;
    }

    @Test
    public void cacheProducts_linksUpgradesFoundInTheList_expiresAfterTtl() {
        Application app = RuntimeEnvironment.getApplication();
        // "X" names no product in the list, so only C is linked into A's upgrades.
        WMMProduct a = product("A", "C", "X");
        WMMProduct b = product("B");
        WMMProduct c = product("C");
        ArrayList<WMMProduct> products = new ArrayList<WMMProduct>(Arrays.asList(a, b, c));
        ProductCatalog.cacheProducts(app, products);

        assertEquals(Collections.singletonList(c), a.getUpgradeProducts());
        assertEquals(Collections.emptyList(), b.getUpgradeProducts());
        // The cached object is the very list that was passed in, not a copy.
        assertSame(products, CacheManager.getInstance(app).get("PRODUCTS"));
        // Robolectric's idleFor advances SystemClock. At TTL - 1 seconds the entry is still there,
        // and after one more second it is gone, because CacheManager.get expires at >=.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ProductCatalog.CACHE_TTL - 1));
        assertSame(products, CacheManager.getInstance(app).get("PRODUCTS"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(CacheManager.getInstance(app).get("PRODUCTS"));
    }
}

/*
 * Drives each public call of WMMPaymentSDK as a host app would, under Robolectric, against a
 * StubBackend listening on a local port. setUp points the SDK's API and pay hosts at that backend,
 * clears the product cache and makes PayTask refuse payment unless a test allows it. SDK answers
 * land in a Result, which records the data or the failure code and sets done; await polls until
 * done is set. Page flows start from a plain host activity and build the activity the SDK started
 * for result. They then drive its web page through TestSupport.callPage, wait for it to finish and
 * hand its result intent to the handler the SDK returned.
 */
package com.jalnovia.android.wo.music.mall;

import static com.jalnovia.android.TestSupport.callPage;
import static com.jalnovia.android.TestSupport.click;
import static com.jalnovia.android.TestSupport.waitFor;
import static com.jalnovia.android.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ailk.openplatform.entitys.OpenConsumer;
import com.jalnovia.android.TestSupport;
import com.alipay.sdk.app.PayTask;
import com.jalnovia.android.api.ApiConfig;
import com.jalnovia.android.api.account.AccountStore;
import com.jalnovia.android.api.model.OrderRequest;
import com.jalnovia.android.api.ui.WebActivity;
import com.jalnovia.android.commerce.purchase.LoginApi;
import com.jalnovia.android.commerce.purchase.MemberBinder;
import com.jalnovia.android.commerce.purchase.OrderApi;
import com.jalnovia.android.commerce.purchase.ProductCatalog;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.CacheManager;
import com.jalnovia.android.wo.music.mall.activity.AliWapPayActivity;
import com.jalnovia.android.wo.music.mall.activity.BindMemberActivity;
import com.jalnovia.android.wo.music.mall.activity.PreOrderActivity;
import com.jalnovia.android.wo.music.mall.activity.WxPayResultActivity;
import com.jalnovia.android.wo.music.mall.model.WMMOrder;
import com.jalnovia.android.wo.music.mall.model.WMMProduct;
import com.jalnovia.android.wo.music.mall.model.WMMResponse.ErrorCode;
import com.jalnovia.android.wo.music.mall.model.WMMUserRight;
import com.jalnovia.android.wo.music.mall.util.IWMMCallback;
import com.jalnovia.android.wo.music.mall.util.WMMActivityResultHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;
import stub.StubBackend;

/** Each job of WMMPaymentSDK, as a host app calls it, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class WMMPaymentSDKTest {

    /**
     * The consumer's app id also serves as the productStoreId in requests and page URLs.
     */
    private static final OpenConsumer CONSUMER = new OpenConsumer("mall-demo", "secret");
    /**
     * Tests also use the backend to read login codes, mark orders paid and inspect the last order.
     */
    private final StubBackend backend = TestSupport.backend();
    private Application app;
    private String host;

    /**
     * Keeps the single answer of an SDK call. onException throws, so no test here expects the
     * exception path.
     */
    static class Result<T> implements IWMMCallback<T> {
        T data;
        String code;
        String description;
        /**
         * Both onSuccess and onFailed set this flag. So done with null data and a null code means
         * success with no value.
         */
        boolean done;

        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        public void onFailed(String code, String description) {
            this.code = code;
            this.description = description;
            done = true;
        }

        public void onException(Throwable e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both hosts point at the local backend; the pay host adds /MallManagement, which the page
        // URLs below begin with.
        host = "http://127.0.0.1:" + backend.port();
        WMMPaymentSDK.init(app, CONSUMER, host, host + "/MallManagement");
        // Without this, listProducts could be answered from a cache filled by an earlier test.
        ProductCatalog.clearProductCache(app);
        // Alipay payments are refused by default; order_aliPayPaid_successOnceTheOrderIsPaid turns
        // them on.
        PayTask.allowPayment(false);
    }

    private static List<String> ids(List<WMMProduct> products) {
        List<String> ids = new ArrayList<String>();
        for (WMMProduct product : products) {
            ids.add(product.getProductId());
        }
        return ids;
    }

    private <T> T await(Result<T> result) {
        // Uses TestSupport.waitFor to poll until a callback has run. The returned data is null
        // after a failure.
        waitFor("the callback", () -> result.done);
        return result.data;
    }

    /** The first order of a number, which makes it a member: the path PreOrderActivity takes. */
    private WMMOrder firstOrder(String mdn, String productId, double amount) {
        // Always orders a quantity of 2 by ALI_PAY with the "create" reference. The new order's
        // owner member id then becomes what getMemberId returns, as getMemberId_theStoredPartyId
        // shows.
        OrderRequest request = new OrderRequest();
        request.setOrderReference("create");
        request.setProductId(productId);
        request.setQuantity(2);
        request.setProductStoreId(CONSUMER.getAppId());
        request.setMdn(mdn);
        request.setAmount(amount);
        request.setPaymentMethodTypeId("ALI_PAY");
        Result<WMMOrder> created = new Result<WMMOrder>();
        OrderApi.createOrder(app, request, created);
        return await(created);
    }

    private Activity hostActivity() {
        // Returns a plain Activity taken through its whole setup, whose shadow records the
        // activities it starts.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ActivityController<PreOrderActivity> preOrderPage(Activity hostActivity) {
        // Builds PreOrderActivity from the intent the SDK started for result, so the page sees the
        // same data URL and form extra.
        Intent page = shadowOf(hostActivity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PreOrderActivity.class, page).setup();
    }

    private void setNetwork(Activity activity, NetworkInfo network) {
        // Sets the network the SDK sees; null leaves no active network.
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private void finishWith(ActivityController<PreOrderActivity> page, WMMActivityResultHandler<WMMOrder> handler) {
        // The result intent is read only once the page is finishing, then passed to the SDK's
        // handler with request code 0.
        waitFor("the pre-order page to finish", () -> page.get().isFinishing());
        handler.handleResult(0, shadowOf(page.get()).getResultIntent());
    }

    @Test
    public void init_takesConsumerAndHostsInEachForm_debugFlagSetsLogLevel() {
        // init reads this debug flag from the SDK's preferences: true gives log level 5, and
        // false, further down, gives 0.
        app.getSharedPreferences("com.wo.android.mall.sdk.preferences.app", 0).edit().putBoolean("enableDebugMode", true).commit();
        // Set to true beforehand to show that init turns it off.
        ApiConfig.openMode = true;
        OpenConsumer other = new OpenConsumer("other-store", "s");
        // The two-argument form leaves the hosts set in setUp in place.
        WMMPaymentSDK.init(app, other);
        assertSame(other, AccountStore.getConsumer());
        assertFalse(ApiConfig.openMode);
        assertEquals(host, ApiConfig.apiHost);
        assertEquals(5, AppLog.getLevel());

        // The three-argument form replaces only the API host; the pay host from setUp stays.
        WMMPaymentSDK.init(app, CONSUMER, "http://api.test");
        assertEquals("http://api.test", ApiConfig.apiHost);
        assertEquals(host + "/MallManagement", ApiConfig.payHost);

        app.getSharedPreferences("com.wo.android.mall.sdk.preferences.app", 0).edit().putBoolean("enableDebugMode", false).commit();
        // The four-argument form sets both hosts.
        WMMPaymentSDK.init(app, CONSUMER, host, "http://pay.test");
        assertEquals("http://pay.test", ApiConfig.payHost);
        assertEquals(0, AppLog.getLevel());
    }

    @Test
    public void listProducts_withUpgradeLinks_secondCallFromCache() {
        Result<List<WMMProduct>> first = new Result<List<WMMProduct>>();
        WMMPaymentSDK.listProducts(app, first);
        List<WMMProduct> products = await(first);
        // The products keep the backend's order.
        assertEquals(Arrays.asList("MUSIC_BASIC", "MUSIC_HQ", "MUSIC_VIP", "MUSIC_TRIAL"), ids(products));
        // Upgrade links point at the very entries of the returned list. For example, MUSIC_HQ's
        // first upgrade is the same object as the MUSIC_VIP entry at index 2.
        assertEquals(Arrays.asList("MUSIC_HQ", "MUSIC_VIP"), ids(products.get(0).getUpgradeProducts()));
        assertSame(products.get(2), products.get(1).getUpgradeProducts().get(0));

        Result<List<WMMProduct>> second = new Result<List<WMMProduct>>();
        WMMPaymentSDK.listProducts(app, second);
        // The cached list is delivered before listProducts returns, as the same list object.
        assertTrue(second.done);
        assertSame(products, second.data);
    }

    @Test
    public void listProducts_emptyAnswerFailsAsNetworkError() throws IOException {
        // Port 0 lets the system pick a free port.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // Status 200 with length -1 sends no body, which the SDK has to report as
            // NETWORK_ERROR.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            WMMPaymentSDK.init(app, CONSUMER, "http://127.0.0.1:" + empty.getAddress().getPort());
            Result<List<WMMProduct>> products = new Result<List<WMMProduct>>();
            WMMPaymentSDK.listProducts(app, products);
            await(products);
            assertEquals(ErrorCode.NETWORK_ERROR.code(), products.code);
        } finally {
            // Stopped even when an assert fails, so the port is freed.
            empty.stop(0);
        }
    }

    @Test
    public void getProduct_byNumber_unknownGivesNull() {
        Result<WMMProduct> found = new Result<WMMProduct>();
        WMMPaymentSDK.getProduct(app, "MUSIC_HQ", found);
        assertEquals("MUSIC_HQ", await(found).getProductId());

        Result<WMMProduct> unknown = new Result<WMMProduct>();
        WMMPaymentSDK.getProduct(app, "NO_SUCH_PRODUCT", unknown);
        // An unknown id still ends in onSuccess, with null data and no failure code.
        assertTrue(unknown.done);
        assertNull(unknown.data);
        assertNull(unknown.code);
    }

    @Test
    public void getUserRight_quantityOfTheMembersPaidOrders() {
        // Two orders for the same number and product, and only the first is marked paid. The
        // right's quantity is 2, which is the quantity firstOrder puts on each order; a count of
        // both orders would also give 2.
        WMMOrder paid = firstOrder("18600000011", "MUSIC_HQ", 10);
        backend.markPaid(paid.getOrderId());
        firstOrder("18600000011", "MUSIC_HQ", 10);

        Result<WMMUserRight> right = new Result<WMMUserRight>();
        WMMPaymentSDK.getUserRight(app, "MUSIC_HQ", right);
        assertEquals("MUSIC_HQ", await(right).getProductId());
        assertEquals(2, right.data.getQuantity());
    }

    @Test
    public void listOrders_firstPageOfTenOfTheMembersOrders() {
        // Eleven orders in all, so the first page of ten leaves one out, and the order created
        // first comes first.
        WMMOrder first = firstOrder("18600000012", "MUSIC_BASIC", 5);
        for (int i = 0; i < 10; i++) {
            firstOrder("18600000012", "MUSIC_VIP", 15);
        }
        Result<List<WMMOrder>> orders = new Result<List<WMMOrder>>();
        WMMPaymentSDK.listOrders(app, orders);
        assertEquals(10, await(orders).size());
        assertEquals(first.getOrderId(), orders.data.get(0).getOrderId());
        // Every order for one number shares a single owner member id.
        assertEquals(first.getOwnerMemberId(), orders.data.get(9).getOwnerMemberId());
    }

    @Test
    public void bindMember_codeLoginStoresPartyIdAndHandsItToTheHost() {
        Activity hostActivity = hostActivity();
        Result<String> bound = new Result<String>();
        WMMActivityResultHandler<String> handler = WMMPaymentSDK.bindMember(hostActivity, bound);
        // bindMember starts BindMemberActivity for result; its page loads bindParty.n on the pay
        // host with the consumer's id as productStoreId.
        Intent page = shadowOf(hostActivity).getNextStartedActivityForResult().intent;
        BindMemberActivity bind = Robolectric.buildActivity(BindMemberActivity.class, page).setup().get();
        assertEquals(host + "/MallManagement/open/web/party/bindParty.n?productStoreId=mall-demo",
                shadowOf(webView(bind)).getLastLoadedUrl());

        // An empty number is turned away with a toast; idling the main looper lets that toast be
        // shown.
        callPage(bind, "party", "sendCode", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

        callPage(bind, "party", "sendCode", "18600000021");
        waitFor("the code", () -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The matching code for this number is read from the backend.
        callPage(bind, "party", "bind", backend.loginCode("18600000021"), "18600000021");
        waitFor("binding", bind::isFinishing);
        // The page's result carries the party id that reaches bound.data; AccountStore holds the
        // same id and the number.
        handler.handleResult(0, shadowOf(bind).getResultIntent());

        assertNotNull(bound.data);
        assertEquals(bound.data, AccountStore.create(app).getPartyId());
        assertEquals("18600000021", AccountStore.create(app).getMdn());
    }

    @Test
    public void bindMember_wrongCodeStoresNothing() {
        Activity hostActivity = hostActivity();
        WMMPaymentSDK.bindMember(hostActivity, new Result<String>());
        Intent page = shadowOf(hostActivity).getNextStartedActivityForResult().intent;
        BindMemberActivity bind = Robolectric.buildActivity(BindMemberActivity.class, page).setup().get();

        callPage(bind, "party", "sendCode", "18600000022");
        waitFor("the code", () -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the page open and stores no party id.
        callPage(bind, "party", "bind", "wrong", "18600000022");
        waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(bind.isFinishing());
        assertNull(AccountStore.create(app).getPartyId());
    }

    @Test
    public void bindMember_loginCodeAndPartyIdStreamsComplete() {
        // sendLoginCode must emit exactly one item and complete; toList waits for completion, with
        // a ten-second limit.
        assertEquals(1, LoginApi.sendLoginCode(app, "18600000023").timeout(10, TimeUnit.SECONDS).toList().toBlocking().single().size());
        TestSubscriber<String> partyId = new TestSubscriber<String>();
        MemberBinder.getPartyId(app, "18600000023").subscribe(partyId);
        waitFor("the party id", () -> !partyId.getOnNextEvents().isEmpty());
        // The party id stream must complete after its value, not only emit it.
        partyId.assertCompleted();
    }

    @Test
    public void getMemberId_theStoredPartyId() {
        // There is no member until an order has been created for a number.
        assertNull(WMMPaymentSDK.getMemberId(app));
        WMMOrder order = firstOrder("18600000013", "MUSIC_BASIC", 5);
        assertEquals(order.getOwnerMemberId(), WMMPaymentSDK.getMemberId(app));
    }

    @Test
    public void order_placeOrderOpensThePreOrderPageOnEachNetworkPath() {
        Activity hostActivity = hostActivity();
        // While no member is stored, the pre-order URL ends with an empty partyId.
        String page = host + "/MallManagement/open/web/order/preOrder.n?productId=MUSIC_BASIC&quantity=1"
                + "&productStoreId=mall-demo&operation=create&partyId=";

        // On mobile data the page is started before order returns, with no number in the form.
        setNetwork(hostActivity, network(ConnectivityManager.TYPE_MOBILE));
        WMMPaymentSDK.order(hostActivity, "MUSIC_BASIC", 1, "partner-1", new Result<WMMOrder>());
        Intent onMobile = shadowOf(hostActivity).getNextStartedActivityForResult().intent;
        assertEquals(page, onMobile.getDataString());
        assertNull(((OrderRequest) onMobile.getSerializableExtra(PreOrderActivity.DATA_FORM)).getMdn());

        setNetwork(hostActivity, network(ConnectivityManager.TYPE_WIFI));
        // On Wi-Fi, with the phone-state permission and a subscriber id, the number is looked up
        // before the page opens, hence the wait. The form then carries the number the backend
        // returns.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) hostActivity.getSystemService(Activity.TELEPHONY_SERVICE)).setSubscriberId("460011234500001");
        WMMPaymentSDK.order(hostActivity, "MUSIC_BASIC", 1, "partner-1", new Result<WMMOrder>());
        waitFor("the number look-up", () -> shadowOf(hostActivity).peekNextStartedActivityForResult() != null);
        Intent onWifi = shadowOf(hostActivity).getNextStartedActivityForResult().intent;
        assertEquals("18600000001", ((OrderRequest) onWifi.getSerializableExtra(PreOrderActivity.DATA_FORM)).getMdn());

        // A stored member puts its party id in the URL and its stored number in the form.
        AccountStore.create(app).setPartyId("M-known");
        AccountStore.create(app).setMdn("18600000031");
        WMMPaymentSDK.order(hostActivity, "MUSIC_BASIC", 1, "partner-1", new Result<WMMOrder>());
        Intent known = shadowOf(hostActivity).getNextStartedActivityForResult().intent;
        assertEquals(page + "M-known", known.getDataString());
        assertEquals("18600000031", ((OrderRequest) known.getSerializableExtra(PreOrderActivity.DATA_FORM)).getMdn());

        AccountStore.create(app).clear();
        // With no active network the call fails with NETWORK_ERROR before returning and starts no
        // page.
        setNetwork(hostActivity, null);
        Result<WMMOrder> offline = new Result<WMMOrder>();
        WMMPaymentSDK.order(hostActivity, "MUSIC_BASIC", 1, "partner-1", offline);
        assertEquals(ErrorCode.NETWORK_ERROR.code(), offline.code);
        assertNull(shadowOf(hostActivity).peekNextStartedActivityForResult());
    }

    @Test
    public void order_zeroAmount_logsInWithCodeCreatesAndSucceeds() {
        Activity hostActivity = hostActivity();
        Result<WMMOrder> result = new Result<WMMOrder>();
        WMMActivityResultHandler<WMMOrder> handler = WMMPaymentSDK.order(hostActivity, "MUSIC_TRIAL", 1, "partner-1", result);
        ActivityController<PreOrderActivity> page = preOrderPage(hostActivity);
        // With no member and no known number, the page's getMdn returns null.
        assertNull(callPage(page.get(), "order", "getMdn"));

        callPage(page.get(), "order", "sendCode", "18600000041");
        waitFor("the code", () -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The arguments are login code, number, amount and payment method. With amount "0" the
        // order is created after login and the result is a success.
        callPage(page.get(), "order", "orderAndPay", backend.loginCode("18600000041"), "18600000041", "0", "ALI_PAY");
        finishWith(page, handler);

        assertEquals(0, result.data.getAmount().signum());
        // Logging in with the code stores the new member id and the number.
        assertEquals(result.data.getOwnerMemberId(), WMMPaymentSDK.getMemberId(app));
        assertEquals("18600000041", AccountStore.create(app).getMdn());
    }

    @Test
    public void order_wrongLoginCodeCreatesNothing() {
        Activity hostActivity = hostActivity();
        WMMPaymentSDK.order(hostActivity, "MUSIC_BASIC", 1, null, new Result<WMMOrder>());
        ActivityController<PreOrderActivity> page = preOrderPage(hostActivity);
        // Compared by identity after the attempt, to show that no new order reached the backend.
        Object lastOrder = backend.lastOrder();

        callPage(page.get(), "order", "orderAndPay", "wrong", "18600000042", "5.00", "ALI_PAY");
        waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(lastOrder, backend.lastOrder());
        assertFalse(page.get().isFinishing());
    }

    /**
     * Stores a party id first, so the order for MUSIC_BASIC is placed as that member with an empty
     * login code and an amount of 5.00. handler is filled through the array because the method
     * returns the page.
     */
    private ActivityController<PreOrderActivity> memberPays(String method, WMMActivityResultHandler<WMMOrder>[] handler,
                                                           Result<WMMOrder> result) {
        AccountStore.create(app).setPartyId("M-" + method);
        Activity hostActivity = hostActivity();
        handler[0] = WMMPaymentSDK.order(hostActivity, "MUSIC_BASIC", 1, null, result);
        ActivityController<PreOrderActivity> page = preOrderPage(hostActivity);
        callPage(page.get(), "order", "orderAndPay", "", "18600000051", "5.00", method);
        return page;
    }

    @Test
    public void order_aliPayUnpaid_payFailed() {
        WMMActivityResultHandler<WMMOrder>[] handler = new WMMActivityResultHandler[1];
        Result<WMMOrder> result = new Result<WMMOrder>();
        ActivityController<PreOrderActivity> page = memberPays("ALI_PAY", handler, result);
        // Alipay's answer arrives as a KEY_RESULT extra on the page's intent; the page is then
        // paused and resumed before it finishes.
        waitFor("Alipay's answer", () -> page.get().getIntent().hasExtra("KEY_RESULT"));
        page.pause().resume();
        finishWith(page, handler[0]);

        // Payment was refused, so the order stays unpaid and the result is PAY_FAILED with this
        // description.
        assertEquals(ErrorCode.PAY_FAILED.code(), result.code);
        assertEquals("支付失败:未支付", result.description);
    }

    @Test
    public void order_aliPayPaid_successOnceTheOrderIsPaid() {
        PayTask.allowPayment(true);
        WMMActivityResultHandler<WMMOrder>[] handler = new WMMActivityResultHandler[1];
        Result<WMMOrder> result = new Result<WMMOrder>();
        ActivityController<PreOrderActivity> page = memberPays("ALI_PAY", handler, result);
        waitFor("Alipay's answer", () -> page.get().getIntent().hasExtra("KEY_RESULT"));
        // Marked paid before the resume, because success is reported only once the order reads as
        // paid.
        backend.markPaid(backend.lastOrder().getString("orderId"));
        page.pause().resume();
        finishWith(page, handler[0]);

        assertNull(result.code);
        assertTrue(result.data.isPaid());
        assertEquals(backend.lastOrder().getString("orderId"), result.data.getOrderId());
    }

    @Test
    public void order_aliWapPay_closeAsksAndHandsTheAnswerBack() {
        WMMActivityResultHandler<WMMOrder>[] handler = new WMMActivityResultHandler[1];
        Result<WMMOrder> result = new Result<WMMOrder>();
        ActivityController<PreOrderActivity> page = memberPays("ALI_WAP_PAY", handler, result);
        // ALI_WAP_PAY starts AliWapPayActivity with a plain start, not for result, and its loaded
        // HTML contains a pay.success() call.
        waitFor("the wap page", () -> shadowOf(page.get()).peekNextStartedActivity() != null);
        Intent wapIntent = shadowOf(page.get()).getNextStartedActivity();
        AliWapPayActivity wap = Robolectric.buildActivity(AliWapPayActivity.class, wapIntent).setup().get();
        assertTrue(shadowOf(webView(wap)).getLastLoadDataWithBaseURL().data.contains("pay.success()"));

        // Closing the wap page asks whether payment succeeded. Marking the order paid before the
        // positive answer lets it come back as paid.
        click(wap, "back");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否成功支付？", shadowOf(dialog).getMessage());
        backend.markPaid(backend.lastOrder().getString("orderId"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer starts an intent back to the pre-order page, delivered here as a new intent
        // between pause and resume.
        Intent back = shadowOf(wap).getNextStartedActivity();
        page.pause().newIntent(back).resume();
        finishWith(page, handler[0]);

        assertNull(result.code);
        assertTrue(result.data.isPaid());
    }

    @Test
    public void order_wxPayWithoutWeChat_promptsAndPaysNothing() {
        Object lastOrder = backend.lastOrder();
        WMMActivityResultHandler<WMMOrder>[] handler = new WMMActivityResultHandler[1];
        ActivityController<PreOrderActivity> page = memberPays("WX_PAY", handler, new Result<WMMOrder>());
        // Lets the toast posted on the main looper be shown.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertSame(lastOrder, backend.lastOrder());
        assertFalse(page.get().isFinishing());
    }

    @Test
    public void order_wxPayResultActivityTurnsWeChatsResponseIntoTheResult() {
        AccountStore.create(app).setPartyId("M-wx");
        Activity hostActivity = hostActivity();
        Result<WMMOrder> result = new Result<WMMOrder>();
        WMMActivityResultHandler<WMMOrder> handler = WMMPaymentSDK.order(hostActivity, "MUSIC_BASIC", 1, null, result);
        ActivityController<PreOrderActivity> page = preOrderPage(hostActivity);

        // An errCode of -2 with an errStr, as WeChat sends it, becomes an intent back to
        // PreOrderActivity. The errStr ends up after the failure prefix in the description.
        Intent response = new Intent(app, WxPayResultActivity.class).putExtra("errCode", -2).putExtra("errStr", "用户取消");
        WxPayResultActivity wx = Robolectric.buildActivity(WxPayResultActivity.class, response).setup().get();
        Intent back = shadowOf(wx).getNextStartedActivity();
        assertEquals(PreOrderActivity.class.getName(), back.getComponent().getClassName());
        page.pause().newIntent(back).resume();
        finishWith(page, handler);

        assertEquals(ErrorCode.PAY_FAILED.code(), result.code);
        assertEquals("支付失败:用户取消", result.description);
    }

    @Test
    public void order_closeGivesCancel() {
        Activity hostActivity = hostActivity();
        Result<WMMOrder> result = new Result<WMMOrder>();
        WMMActivityResultHandler<WMMOrder> handler = WMMPaymentSDK.order(hostActivity, "MUSIC_BASIC", 1, null, result);
        ActivityController<PreOrderActivity> page = preOrderPage(hostActivity);
        // Pressing the page's back view finishes it, and the result is CANCEL.
        click(page.get(), "back");
        finishWith(page, handler);
        assertEquals(ErrorCode.CANCEL.code(), result.code);
    }

    @Test
    public void renew_addsTheQuantityAsked() {
        AccountStore.create(app).setPartyId("M-renew");
        Activity hostActivity = hostActivity();
        WMMActivityResultHandler<WMMOrder> handler = WMMPaymentSDK.renew(hostActivity, "MUSIC_TRIAL", 3, new Result<WMMOrder>());
        ActivityController<PreOrderActivity> page = preOrderPage(hostActivity);
        // renew sends operation=add with the quantity asked, here 3, for the stored member.
        assertTrue(page.get().getIntent().getDataString().contains("quantity=3&productStoreId=mall-demo&operation=add&partyId=M-renew"));
        callPage(page.get(), "order", "orderAndPay", "", "18600000061", "0", "ALI_PAY");
        finishWith(page, handler);

        assertEquals("add", backend.lastOrder().getString("operation"));
        assertEquals(3, backend.lastOrder().getIntValue("quantity"));
    }

    @Test
    public void upgrade_replacesWithQuantityZero() {
        AccountStore.create(app).setPartyId("M-upgrade");
        Activity hostActivity = hostActivity();
        WMMActivityResultHandler<WMMOrder> handler = WMMPaymentSDK.upgrade(hostActivity, "MUSIC_TRIAL", new Result<WMMOrder>());
        ActivityController<PreOrderActivity> page = preOrderPage(hostActivity);
        callPage(page.get(), "order", "orderAndPay", "", "18600000062", "0", "ALI_PAY");
        finishWith(page, handler);

        // upgrade sends operation=replace and always a quantity of 0.
        assertEquals("replace", backend.lastOrder().getString("operation"));
        assertEquals(0, backend.lastOrder().getIntValue("quantity"));
    }

    @Test
    public void version() {
        // The version is a double, compared with no tolerance.
        assertEquals(1.0, WMMPaymentSDK.version(), 0);
    }

    @Test
    public void reset_forgetsTheMemberAndTheProductCache() {
        AccountStore.create(app).setPartyId("M-reset");
        AccountStore.create(app).setMdn("18600000071");
        Result<List<WMMProduct>> products = new Result<List<WMMProduct>>();
        // Fills the PRODUCTS cache entry first, so reset has something to clear.
        WMMPaymentSDK.listProducts(app, products);
        await(products);

        WMMPaymentSDK.reset(app);
        assertNull(WMMPaymentSDK.getMemberId(app));
        assertNull(AccountStore.create(app).getMdn());
        assertNull(CacheManager.getInstance(app).get("PRODUCTS"));
    }

    @Test
    public void webActivity_loadsUrlOrHtmlUnderItsTitleBar_closeFinishes() {
        // ACTION_LOAD_URL loads the intent's data URL under a title bar showing the TITLE extra.
        Intent url = new Intent(WebActivity.ACTION_LOAD_URL, Uri.parse(host + "/help"), app, WebActivity.class)
                .putExtra(WebActivity.TITLE, "帮助");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, url).setup().get();
        WebView webView = webView(page);
        assertEquals(host + "/help", shadowOf(webView).getLastLoadedUrl());
        // The web view is the second child of its parent, after the title bar.
        assertEquals(1, ((ViewGroup) webView.getParent()).indexOfChild(webView));
        ArrayList<View> titles = new ArrayList<View>();
        page.getWindow().getDecorView().findViewsWithText(titles, "帮助", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());
        click(page, "back");
        assertTrue(page.isFinishing());

        // ACTION_LOAD_DATA takes its HTML from an extra under the same name. It is loaded as it
        // is, with the #, % and non-ASCII text kept intact.
        Intent html = new Intent(WebActivity.ACTION_LOAD_DATA, null, app, WebActivity.class)
                .putExtra(WebActivity.ACTION_LOAD_DATA, "<p>说明 #1: 100%</p>");
        WebActivity inline = Robolectric.buildActivity(WebActivity.class, html).setup().get();
        assertEquals("<p>说明 #1: 100%</p>", shadowOf(webView(inline)).getLastLoadDataWithBaseURL().data);
    }
}

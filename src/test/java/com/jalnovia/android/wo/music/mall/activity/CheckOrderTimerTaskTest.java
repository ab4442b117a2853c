/*
 * Checks that an order-status polling task, given a count of 1, leaves the pre-order page open
 * after its first check and then closes it with a PAY_FAILED result on the next check, while the
 * order stays unpaid. The setup points the payment SDK at the stub backend on loopback. The test
 * then creates an order through OrderApi, opens PreOrderActivity under Robolectric with the same
 * request, and runs the task by hand. Between runs it waits, because each check's effects arrive
 * asynchronously.
 */
package com.jalnovia.android.wo.music.mall.activity;

import static com.jalnovia.android.TestSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ailk.openplatform.entitys.OpenConsumer;
import com.jalnovia.android.TestSupport;
import com.jalnovia.android.api.account.AccountStore;
import com.jalnovia.android.api.model.OrderRequest;
import com.jalnovia.android.commerce.purchase.OrderApi;
import com.jalnovia.android.wo.music.mall.WMMPaymentSDK;
import com.jalnovia.android.wo.music.mall.model.WMMOrder;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;
import com.jalnovia.android.wo.music.mall.util.IWMMCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CheckOrderTimerTaskTest {

    @Before
    public void setUp() {
        String host = "http://127.0.0.1:" + TestSupport.backend().port();
        // Both hosts point at the same stub server, which tells API calls from pages by path
        // alone.
        WMMPaymentSDK.init(RuntimeEnvironment.getApplication(), new OpenConsumer("mall-demo", "secret"), host, host);
    }

    @Test
    public void statusChecks_endInPayFailedAfterTheirCount() {
        Application app = RuntimeEnvironment.getApplication();
        AccountStore.create(app).setPartyId("M-checks");
        OrderRequest request = new OrderRequest();
        request.setOrderReference("create");
        request.setProductId("MUSIC_BASIC");
        request.setQuantity(1);
        // A nonzero amount makes the stub store the order as ORDER_CREATED rather than already
        // paid, and the final assertion relies on that.
        request.setAmount(5.0);
        request.setPartyId("M-checks");
        final WMMOrder[] created = new WMMOrder[1];
        OrderApi.createOrder(app, request, new IWMMCallback<WMMOrder>() {
            public void onSuccess(WMMOrder data) {
                created[0] = data;
            }

            public void onFailed(String code, String description) {
            }

            public void onException(Throwable e) {
            }
        });
        // onFailed and onException do nothing, so a failed create shows up only as this wait never
        // seeing an order.
        waitFor("the order", () -> created[0] != null);
        final WMMOrder order = created[0];
        PreOrderActivity page = Robolectric.buildActivity(PreOrderActivity.class,
                new Intent(app, PreOrderActivity.class).putExtra(PreOrderActivity.DATA_FORM, request)).setup().get();
        PreOrderActivity.CheckOrderTimerTask task = new PreOrderActivity.CheckOrderTimerTask(page, order, 1);

        // Clearing the status lets the next wait tell that the task's check has written a fresh
        // status into this same order object.
        order.setStatusId(null);
        task.run();
        waitFor("the first check", () -> order.getStatusId() != null);
        assertFalse(page.isFinishing());

        // With the count of 1 spent, this second check is expected to finish the page with
        // PAY_FAILED, because nothing has marked the order paid.
        task.run();
        waitFor("the last check", page::isFinishing);
        WMMResponse<?> result = (WMMResponse<?>) shadowOf(page).getResultIntent().getSerializableExtra("KEY_RESULT");
        assertEquals(WMMResponse.ErrorCode.PAY_FAILED.code(), result.getReturnCode());
        assertEquals(StubBackend.CREATED, order.getStatusId());
    }
}

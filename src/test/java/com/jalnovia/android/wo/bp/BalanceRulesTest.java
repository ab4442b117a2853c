/*
 * Checks three rules the balance-payment code rests on, under Robolectric. The first is how
 * ResultCallback sorts a raw reply into success, failure or exception. The second is how
 * PaymentObserver reports, from the SMS inbox, only a correctly signed reply naming its request's
 * content id. The third is how BalancePaymentViews lays out its label/value grid in one or two
 * columns. Callbacks append to the events list, and each test compares that list, in order, with
 * what it expects. The observer test must register InboxProvider under the "sms" authority before
 * it builds the observer.
 */
package com.jalnovia.android.wo.bp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ailk.openplatform.entitys.OpenConsumer;
import com.jalnovia.android.wo.bp.callback.IPaymentCallback;
import com.jalnovia.android.wo.bp.model.PaymentRequest;
import com.jalnovia.android.wo.bp.model.PaymentResponse;
import com.jalnovia.android.wo.bp.service.PaymentObserver;
import com.jalnovia.android.wo.bp.task.ResultCallback;
import com.jalnovia.android.wo.bp.ui.payinfo.BalancePaymentViews;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the balance-payment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BalanceRulesTest {

    /**
     * Holds one string per callback, in call order. JUnit 4 makes a new instance for each test, so
     * every test starts with this list empty.
     */
    private final List<String> events = new ArrayList<String>();

    @Test
    public void resultCallback_successCodesFailureEmptyBodyAndBadJson() {
        ResultCallback callback = new ResultCallback() {
            public void onSuccess(JSONObject result) {
                events.add("success:" + result.optString("mobile"));
            }

            public void onFailed(JSONObject result, String code, String description) {
                events.add("failed:" + code + ":" + description);
            }

            public void onException(Throwable throwable) {
                events.add("exception:" + throwable.getClass().getSimpleName());
            }
        };
        // Both "0" and "000000" count as success. onSuccess gets the parsed object, which is why
        // the mobile field can be read back from it.
        callback.onResult("{\"returnCode\":\"0\",\"mobile\":\"18600000001\"}", null);
        callback.onResult("{\"returnCode\":\"000000\",\"mobile\":\"18600000002\"}", null);
        // The failure text is taken from resultDescription here and from description on the next
        // line, so both keys reach onFailed.
        callback.onResult("{\"returnCode\":\"100002\",\"resultDescription\":\"验证码错误\"}", null);
        callback.onResult("{\"returnCode\":\"600100\",\"description\":\"余额不足\"}", null);
        // A null body with no error is reported as a failure with code 400002, not as an
        // exception.
        callback.onResult(null, null);
        // A passed error goes to onException as it is, whatever the body holds.
        callback.onResult("", new IOException());
        // Text that is not JSON reaches onException as a JSONException instead of a failure code.
        callback.onResult("<html>", null);
        assertEquals(Arrays.asList("success:18600000001", "success:18600000002", "failed:100002:验证码错误",
                "failed:600100:余额不足", "failed:400002:网络连接异常", "exception:IOException", "exception:JSONException"), events);
    }

    @Test
    public void paymentObserver_readsOnlySignedRepliesFromTheGatewayForItsContent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The reply helper below must be given this same secret for a message's signature to
        // match.
        BalancePaymentSDK.openConsumer = new OpenConsumer("mall-demo", "secret");
        // These fields are static, so values left by an earlier test are reset here.
        BalancePaymentSDK.isCancelled = false;
        InboxProvider.messages.clear();
        // Routes the observer's SMS queries to the messages list.
        Robolectric.setupContentProvider(InboxProvider.class, "sms");
        PaymentRequest request = new PaymentRequest();
        request.setContentId("c1");
        request.setCallback(new IPaymentCallback<PaymentResponse<String>>() {
            public void onSuccess(PaymentResponse<String> response) {
                events.add("success:" + response.getBody());
            }

            public void onFailed(String code, String message) {
                events.add("failed:" + code + ":" + message);
            }

            public void onException(Throwable t) {
                events.add("exception:" + t);
            }
        });
        // The observer looks for replies naming content id c1, the id set on this request.
        PaymentObserver observer = new PaymentObserver(app, request, new Handler());

        // A correctly signed reply already in the inbox, under an address other than the one
        // receive uses. It must yield no event.
        InboxProvider.messages.add(new Object[]{1, "10010", InboxProvider.reply("0", "c1", "成功", "secret"), 0});
        // The next four messages must all be ignored: plain text, an unsigned result, a reply
        // signed with the wrong secret, and a correct signature for another content id.
        InboxProvider.receive(app, "您的话费余额为10元");
        InboxProvider.receive(app, "(支付结果:0#c1#成功)");
        InboxProvider.receive(app, InboxProvider.reply("0", "c1", "成功", "wrong"));
        InboxProvider.receive(app, InboxProvider.reply("0", "c9", "成功", "secret"));
        // Calling onChange directly runs the inbox check now, inside the test.
        observer.onChange(false);
        assertEquals(0, events.size());

        // Only this reply is both signed with the consumer's secret and names c1. Since 600100 is
        // not a success code, its code and description go to onFailed.
        InboxProvider.receive(app, InboxProvider.reply("600100", "c1", "余额不足", "secret"));
        observer.onChange(false);
        assertEquals(Arrays.asList("failed:600100:余额不足"), events);
    }

    /**
     * Reads each cell of one row as "label=value", taking the cell's first TextView as the label
     * and the second as the value.
     */
    private static List<String> row(TableLayout grid, int index) {
        List<String> texts = new ArrayList<String>();
        ViewGroup row = (ViewGroup) grid.getChildAt(index);
        for (int i = 0; i < row.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) row.getChildAt(i);
            texts.add(((TextView) cell.getChildAt(0)).getText() + "=" + ((TextView) cell.getChildAt(1)).getText());
        }
        return texts;
    }

    /**
     * Returns the text colour of the value view in the first cell of the given row.
     */
    private static int valueColor(TableLayout grid, int index) {
        return ((TextView) ((ViewGroup) ((ViewGroup) grid.getChildAt(index)).getChildAt(0)).getChildAt(1)).getCurrentTextColor();
    }

    @Test
    public void infoGrid_oneColumnInPortrait_twoInLandscape() {
        Application app = RuntimeEnvironment.getApplication();
        String[] labels = {"a", "b", "c", "d", "e"};
        // The values are of mixed types, which shows that each is shown through its string form,
        // so the double 2.0 appears as "2.0".
        List<Object> values = new ArrayList<Object>(Arrays.<Object>asList("1", 2.0, "3", "4", "5元"));

        // The last argument is the column count. With 1, each of the five pairs gets its own row.
        TableLayout portrait = (TableLayout) new BalancePaymentViews().buildInfoGrid(app, labels, values, 1);
        assertEquals(5, portrait.getChildCount());
        assertEquals(Arrays.asList("a=1"), row(portrait, 0));
        assertEquals(Arrays.asList("b=2.0"), row(portrait, 1));
        assertEquals(Arrays.asList("e=5元"), row(portrait, 4));
        // Row 3's value is white while the last value is red.
        assertEquals(Color.WHITE, valueColor(portrait, 3));
        assertEquals(Color.RED, valueColor(portrait, 4));

        // With 2 columns, 5 pairs need ceil(5/2) = 3 rows, and the last row holds a single cell.
        TableLayout landscape = (TableLayout) new BalancePaymentViews().buildInfoGrid(app, labels, values, 2);
        assertEquals(3, landscape.getChildCount());
        assertEquals(Arrays.asList("a=1", "b=2.0"), row(landscape, 0));
        assertEquals(Arrays.asList("c=3", "d=4"), row(landscape, 1));
        assertEquals(Arrays.asList("e=5元"), row(landscape, 2));
        assertEquals(Color.RED, valueColor(landscape, 2));
    }
}

/*
 * Drives each payment flow as a host app would: init, the screen that needs a code, and the
 * code-less SMS screen. Each payment starts from a plain host Activity. The screen the SDK starts
 * for a result is then built and operated through its views. The result reaches the Payment
 * callback twice, first directly and then through the returned PayActivityResultHandler fed with
 * the screen's result Intent.
 */
package com.jalnovia.android.wo.bp;

import static com.jalnovia.android.TestSupport.click;
import static com.jalnovia.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ailk.openplatform.entitys.OpenConsumer;
import com.jalnovia.android.TestSupport;
import com.ailk.openplatform.utils.MD5;
import com.jalnovia.android.wo.bp.callback.IPaymentCallback;
import com.jalnovia.android.wo.bp.callback.PayActivityResultHandler;
import com.jalnovia.android.wo.bp.model.PaymentResponse;
import com.jalnovia.android.wo.bp.status.PayResultCode;
import com.jalnovia.android.wo.bp.ui.PayWithCodeActivity;
import com.jalnovia.android.wo.bp.ui.PayWithoutCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stub.StubBackend;

/** Each job of BalancePaymentSDK, as a host app calls it, against the stand-in backend and gateway. */
@RunWith(RobolectricTestRunner.class)
public class BalancePaymentSDKTest {

    /**
     * The signature test below appends this secret, "#secret", when it recomputes the SMS
     * signature.
     */
    private static final OpenConsumer CONSUMER = new OpenConsumer("mall-demo", "secret");
    private final StubBackend backend = TestSupport.backend();
    private Application app;
    private String host;
    private Activity hostActivity;

    /**
     * Records the last success or failure and counts deliveries, so tests can check that exactly
     * two arrive.
     */
    static class Payment implements IPaymentCallback<PaymentResponse<String>> {
        PaymentResponse<String> response;
        String code;
        String message;
        int calls;

        public void onSuccess(PaymentResponse<String> response) {
            this.response = response;
            calls++;
        }

        public void onFailed(String code, String message) {
            this.code = code;
            this.message = message;
            calls++;
        }

        /**
         * Any exception path fails the test at once.
         */
        public void onException(Throwable t) {
            throw new AssertionError(t);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = "http://127.0.0.1:" + backend.port();
        // setUp calls init before every test, so state from an earlier test, including failed
        // inits, is overwritten.
        BalancePaymentSDK.init(app, CONSUMER, host, "演示应用", "4000000000", "演示公司");
        // Emptying the provider's message list makes the indexes asserted later count from the
        // first reply of this test.
        InboxProvider.messages.clear();
        // Registers the provider under the "sms" authority, so the SDK's inbox queries reach it.
        Robolectric.setupContentProvider(InboxProvider.class, "sms");
        hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Wi-Fi is the default network. Only the mobile-network test changes it.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private void setNetwork(int type) {
        // Marks the network as connected and available with the given type.
        shadowOf((ConnectivityManager) hostActivity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private <A extends Activity> A screen(Class<A> type) {
        // Consumes the intent that the SDK started for a result from the host activity. It must be
        // called after a pay call; otherwise there is no intent and this throws.
        return Robolectric.buildActivity(type, shadowOf(hostActivity).getNextStartedActivityForResult().intent).setup().get();
    }

    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches substrings without regard to case, so the loop below keeps
        // only the exact text. The labels' trailing full-width spaces must therefore match too.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static String valueUnder(Activity activity, String label) {
        // Relies on the layout placing the value as the second child of the label's parent.
        ViewGroup cell = (ViewGroup) withText(activity, label).getParent();
        return ((TextView) cell.getChildAt(1)).getText().toString();
    }

    private static EditText field(Activity activity, String tag) {
        return (EditText) activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String toastAfter(Runnable action) {
        action.run();
        // Toasts are posted to the main looper, so the looper is idled before reading. If the
        // action showed no new toast, the previous one's text is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void finished(Activity screen, Payment payment, PayActivityResultHandler<String> handler) {
        // The first delivery comes straight from the screen. The handler call below gives the
        // second, which is why calls goes from 1 to 2.
        waitFor("the result", () -> payment.calls == 1);
        assertTrue(screen.isFinishing());
        handler.handleResult(0, shadowOf(screen).getResultIntent());
        assertEquals(2, payment.calls);
    }

    @Test
    public void init_rejectsMissingArguments_keepsWhatBothPayScreensShow() {
        try {
            // An empty service phone is rejected. The next call shows that a null consumer is
            // rejected with the same message.
            BalancePaymentSDK.init(app, CONSUMER, host, "演示应用", "", "演示公司");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("非法参数", e.getMessage());
        }
        try {
            BalancePaymentSDK.init(app, null, host, "演示应用", "4000000000", "演示公司");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("非法参数", e.getMessage());
        }
        // The rejected calls left the configuration from setUp in place.
        assertSame(CONSUMER, BalancePaymentSDK.openConsumer);
        assertEquals(host + "/v1/pay/sendPayVerifyCode", ApiConfig.buildUrl("v1/pay/sendPayVerifyCode"));
        assertEquals(app.getResources().getDisplayMetrics().density, BalancePaymentSDK.density, 0);
        // Besides the field, the density is also stored in the "BanlancePayment" preferences file.
        assertEquals(BalancePaymentSDK.density, app.getSharedPreferences("BanlancePayment", 0).getFloat("density", 0), 0);

        BalancePaymentSDK.payWithCode(hostActivity, "product-1", "演示产品", "content-1", 2, 60, new Payment());
        Activity withCode = screen(PayWithCodeActivity.class);
        BalancePaymentSDK.payWithoutCode(hostActivity, "product-1", "演示产品", "content-1", 2, 60, new Payment());
        Activity withoutCode = screen(PayWithoutCodeActivity.class);
        for (Activity screen : new Activity[]{withCode, withoutCode}) {
            assertEquals("演示应用", valueUnder(screen, "应用名称　　　"));
            assertEquals("演示公司", valueUnder(screen, "应用提供商　　"));
            assertEquals("4000000000", valueUnder(screen, "客服电话　　　"));
            assertEquals("演示产品", valueUnder(screen, "您将购买产品　"));
            // The price argument 2 is shown as "2.0元/按次扣费" on both screens.
            assertEquals("2.0元/按次扣费", valueUnder(screen, "需支付金额　　"));
        }
    }

    @Test
    public void payWithCode_onMobileNetworkPrefillsTheLookedUpNumber() {
        // A mobile network, the phone-state permission and a subscriber id together make the SDK
        // look up the number before it opens the screen.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) hostActivity.getSystemService(Activity.TELEPHONY_SERVICE)).setSubscriberId("460011234500002");
        BalancePaymentSDK.payWithCode(hostActivity, "product-1", "演示产品", "content-1", 1, 60, new Payment());
        // The screen starts only once the look-up returns, so the test waits for the started
        // activity instead of reading it at once.
        waitFor("the number look-up", () -> shadowOf(hostActivity).peekNextStartedActivityForResult() != null);
        Activity screen = screen(PayWithCodeActivity.class);
        // The looked-up number is already in the phone field.
        assertEquals("18600000002", field(screen, "phone").getText().toString());
    }

    @Test
    public void payWithCode_promptsForAMissingNumberOrCode() {
        BalancePaymentSDK.payWithCode(hostActivity, "product-1", "演示产品", "content-1", 1, 60, new Payment());
        Activity screen = screen(PayWithCodeActivity.class);
        // On Wi-Fi there is no look-up, so the phone field starts empty.
        assertEquals("", field(screen, "phone").getText().toString());

        // Each missing input is reported by a toast, in order: number first, then code.
        assertEquals("请输入手机号", toastAfter(() -> click(screen, "access_code")));
        assertEquals("请输入手机号", toastAfter(() -> withText(screen, "确认支付").performClick()));
        field(screen, "phone").setText("18600000081");
        assertEquals("请输入验证码", toastAfter(() -> withText(screen, "确认支付").performClick()));
        // No code was requested for this number, so validation stopped every click before any
        // request was sent.
        assertNull(backend.payCode("18600000081"));
    }

    /**
     * The handler is returned through a one-element array because the method already returns the
     * screen.
     */
    private Activity codeEntered(String number, Payment payment, PayActivityResultHandler<String>[] handler) {
        handler[0] = BalancePaymentSDK.payWithCode(hostActivity, "product-1", "演示产品", "content-1", 1, 60, payment);
        Activity screen = screen(PayWithCodeActivity.class);
        field(screen, "phone").setText(number);
        click(screen, "access_code");
        // Waits for the toast that confirms the code was sent, so the backend has stored a code
        // before it is read.
        waitFor("the code", () -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // Types the code that the backend issued for this number.
        field(screen, "verifyCode").setText(backend.payCode(number));
        withText(screen, "确认支付").performClick();
        return screen;
    }

    @Test
    public void payWithCode_unpaidGivesPayFailWithTheBackendsReason() {
        Payment payment = new Payment();
        PayActivityResultHandler<String>[] handler = new PayActivityResultHandler[1];
        Activity screen = codeEntered("18600000082", payment, handler);
        finished(screen, payment, handler[0]);
        assertEquals(PayResultCode.PAY_FAIL.getCode(), payment.code);
        assertEquals("话费余额不足，未扣费", payment.message);
    }

    @Test
    public void payWithCode_allowedPaymentSucceedsWithTheContentId() {
        // Only numbers registered here are charged. Without this, 18600000082 in the previous test
        // fails with the backend's insufficient-balance message.
        backend.allowBalancePayment("18600000083");
        Payment payment = new Payment();
        PayActivityResultHandler<String>[] handler = new PayActivityResultHandler[1];
        Activity screen = codeEntered("18600000083", payment, handler);
        finished(screen, payment, handler[0]);
        assertEquals(PayResultCode.SUCCESS.getCode(), payment.response.getReturnCode());
        assertEquals("content-1", payment.response.getBody());
    }

    @Test
    public void payWithCode_closeGivesCancel() {
        Payment payment = new Payment();
        PayActivityResultHandler<String> handler = BalancePaymentSDK.payWithCode(hostActivity, "product-1", "演示产品", "content-1", 1, 60, payment);
        Activity screen = screen(PayWithCodeActivity.class);
        // Tapping the view tagged "back" closes the screen with CANCEL, without any backend call.
        click(screen, "back");
        finished(screen, payment, handler);
        assertEquals(PayResultCode.CANCEL.getCode(), payment.code);
    }

    private Activity confirmedWithoutCode(Payment payment, PayActivityResultHandler<String>[] handler) {
        // Uses product-2 and content-2, with price 1 and 60 as the last numeric argument. The
        // alarm check below shows the 60 as seconds.
        handler[0] = BalancePaymentSDK.payWithoutCode(hostActivity, "product-2", "演示产品", "content-2", 1, 60, payment);
        Activity screen = screen(PayWithoutCodeActivity.class);
        withText(screen, "确认支付").performClick();
        return screen;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Activity.ALARM_SERVICE));
    }

    @Test
    public void payWithoutCode_signedSmsAlarmAndInbox_gatewaysSignedReplySucceeds() throws Exception {
        Payment payment = new Payment();
        PayActivityResultHandler<String>[] handler = new PayActivityResultHandler[1];
        long sentAt = System.currentTimeMillis();
        Activity screen = confirmedWithoutCode(payment, handler);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The confirmed purchase is sent as a text message to this number.
        assertEquals("1065515899", sms.getDestinationAddress());
        String[] parts = sms.getText().split("#");
        assertEquals(7, parts.length);
        // The message has seven #-separated fields. The first 23 characters are exactly
        // "mall-demo#1#1#product-2".
        assertEquals("mall-demo#1#1#product-2", sms.getText().substring(0, 23));
        assertEquals("content-2", parts[5]);
        String signed = sms.getText().substring(0, sms.getText().lastIndexOf('#'));
        // The last field is the first 8 hex digits, upper-cased, of the MD5 of everything before
        // the last '#', followed by "#secret".
        assertEquals(MD5.hexdigest(signed + "#secret").substring(0, 8).toUpperCase(), parts[6]);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A wake-up alarm is set at least 60 seconds after the send, taken from the 60 passed in.
        assertTrue(alarm.triggerAtTime >= sentAt + 60 * 1000L);

        // A reply signed with the wrong secret and a reply for another content id are both
        // ignored, so after idling no callback has run.
        InboxProvider.receive(app, InboxProvider.reply("0", "content-2", "成功", "not-the-secret"));
        InboxProvider.receive(app, InboxProvider.reply("0", "content-other", "成功", "secret"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, payment.calls);

        InboxProvider.receive(app, InboxProvider.reply("0", "content-2", "成功", "secret"));
        finished(screen, payment, handler[0]);
        assertEquals("content-2", payment.response.getBody());
        // The success description is the SDK's own "支付成功", not the reply's "成功".
        assertEquals("支付成功", payment.response.getDescription());
        // Success cancels the timeout alarm.
        assertNull(alarms().peekNextScheduledAlarm());
        // Index 2 is the third reply received, the accepted one. The SDK set its column 3 to 1.
        assertEquals(1, InboxProvider.messages.get(2)[3]);
    }

    @Test
    public void payWithoutCode_timeOutAlarmEndsInFailure() throws Exception {
        Payment payment = new Payment();
        PayActivityResultHandler<String>[] handler = new PayActivityResultHandler[1];
        Activity screen = confirmedWithoutCode(payment, handler);
        // Firing the alarm's PendingIntent by hand simulates the timeout and ends the payment with
        // "支付超时".
        alarms().getNextScheduledAlarm().operation.send();
        finished(screen, payment, handler[0]);
        assertEquals(PayResultCode.PAY_FAIL.getCode(), payment.code);
        assertEquals("支付超时", payment.message);
    }

    @Test
    public void payWithoutCode_failedSendEndsInFailure() throws Exception {
        Payment payment = new Payment();
        PayActivityResultHandler<String>[] handler = new PayActivityResultHandler[1];
        Activity screen = confirmedWithoutCode(payment, handler);
        // Reporting a generic send failure through the sent PendingIntent ends the payment with
        // "发送支付信息失败".
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        finished(screen, payment, handler[0]);
        assertEquals(PayResultCode.PAY_FAIL.getCode(), payment.code);
        assertEquals("发送支付信息失败", payment.message);
    }

    @Test
    public void version() {
        // A delta of 0 requires the returned double to be exactly 1.84.
        assertEquals(1.84, BalancePaymentSDK.version(), 0);
    }
}

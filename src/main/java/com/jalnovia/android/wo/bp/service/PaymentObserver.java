/*
 * Completes a pending payment from a confirming SMS. On each content change it scans the newest
 * inbox messages from one sender, parses a parenthesised, #-separated payload, and checks an
 * 8-character MD5-based code built with the consumer's app secret. The first message whose body
 * matches the request's contentId decides the result. Acceptance, an unexpected error or
 * cancellation all call destroy, which cancels the timeout alarm and unregisters the observer.
 */
package com.jalnovia.android.wo.bp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.ailk.openplatform.utils.MD5;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.wo.bp.BalancePaymentSDK;
import com.jalnovia.android.wo.bp.model.PaymentRequest;
import com.jalnovia.android.wo.bp.model.PaymentResponse;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 交易结果监听器
 */
public class PaymentObserver extends ContentObserver {

    private final static String TAG = PaymentObserver.class.getSimpleName();

    private Context context;
    private PaymentRequest request;

    public PaymentObserver(Context context, PaymentRequest request, Handler handler) {
        super(handler);
        this.context = context;
        this.request = request;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The cancel flag is global, so a cancellation from any payment stops this observer at its
        // next change.
        if (BalancePaymentSDK.isCancelled) {
        	destroy();
        	return;
        }
        try {

            ContentResolver contentResolver = context.getContentResolver();

            // Sorted newest first, so the loop checks the most recent messages.
            Cursor cursor = contentResolver.query(Uri.parse("content://sms/inbox"), new String[]{"_id", "address", "body"}, "address = ?", new String[]{"1065515899"}, "date desc");

            // Caps the scan at ten messages per change.
            int count = 10;

            while (cursor != null && cursor.moveToNext() && count > 0 && !BalancePaymentSDK.isCancelled) {
            	count--;
            	try {
                    String body = cursor.getString(2);
                    PaymentResponse<String> response = parseResponse(body);
                    // Only a reply whose body equals this request's contentId is accepted; valid
                    // replies for other requests are skipped.
                    if (response != null && response.getBody() != null && response.getBody().equals(request.getContentId())) {
                        // Unregisters before invoking the callback.
                        this.destroy();
                        if (response.hasError()) {
                            request.getCallback().onFailed(response.getReturnCode(), response.getDescription());
                        } else {
                            request.getCallback().onSuccess(response);
                        }
                        int smsId = cursor.getInt(0);
                        try {
                            ContentValues val = new ContentValues();
                            val.put("read", 1);
                            // Marks the consumed message read; a failure here is only logged and
                            // does not change the result already delivered.
                            int result = contentResolver.update(Uri.parse("content://sms"), val, "_id=" + smsId, null);
                            AppLog.info(TAG, "短信标记为已读" + (result == 1 ? "成功" : "失败"));
                        } catch (Exception ex2) {
                            AppLog.info(TAG, "短信标记为已读失败" + smsId);
                        }

                        cursor.close();
                        return;
                    }
            	} catch (Exception e) {
            		// A bad message is logged and skipped, so later messages are still examined.
            		AppLog.error(TAG, e, e.getMessage());
            	}
            }
            if (cursor != null) {
                cursor.close();
            }
            // A cancellation that arrives mid-scan ends the loop early and tears the observer down
            // here.
            if (BalancePaymentSDK.isCancelled) {
            	this.destroy();
            }
        } catch (Exception ex) {
            // Reached when something outside the per-message handling throws, such as the query
            // itself; the error is reported through onException.
            this.destroy();
            request.getCallback().onException(ex);
            return;
        }
    }

    private PaymentResponse<String> parseResponse(String body) throws UnsupportedEncodingException {
        AppLog.info(TAG, String.format("parse content: %s", body));
        if (!StringUtils.isEmpty(body) && !BalancePaymentSDK.isCancelled) {
            // Takes the text after the first colon inside the first parenthesised group, e.g.
            // "(x:A#B#C#D)" yields "A#B#C#D".
            Pattern pattern = Pattern.compile("\\(.+?:(.+?)\\)");
            Matcher matcher = pattern.matcher(body);
            if (!matcher.find()) {
                return null;
            }
            String message = matcher.group(1);
            if (message == null) {
                return null;
            }
        	if (message.contains("#")) {
            	String[] fields = message.split("#");
            	// At least four fields are required; anything past the fourth is ignored.
            	if (fields.length < 4) {
            		return null;
            	}
	            PaymentResponse<String> response = new PaymentResponse<String>(fields[0], fields[2], fields[1]);
	            // The expected code is the first eight hex characters, upper-cased, of an MD5 over
	            // return code, body and description joined by '#' with the app secret appended; a
	            // message whose code fails StringUtils.isMatch is treated as no reply.
	            String authCode = MD5.hexdigest(response.getReturnCode() + "#" + response.getBody() + "#" + response.getDescription() + "#" + BalancePaymentSDK.openConsumer.getAppSecret()).substring(0, 8).toUpperCase();
	            if (!StringUtils.isMatch(authCode, fields[3])) {
	            	return null;
	            }
	            return response;
        	}
        }
        return null;
    }

    private void destroy() {
        AppLog.info(TAG, "destroy");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.jalnovia.android.wo.bp.PAYTIMEOUT");
        // Rebuilds an equal broadcast PendingIntent, since AlarmManager.cancel removes only alarms
        // registered with a matching one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        context.getContentResolver().unregisterContentObserver(this);
    }
}

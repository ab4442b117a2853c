/*
 * Runs backend GET requests off the main thread with AsyncTask. get creates a GetTask whose
 * background step calls OpenPlatformProvider.doGet with the URL, the SDK's shared openConsumer and
 * the parameters. It packs either the response string or the thrown error into a Pair, and
 * onPostExecute hands that pair to the ResponseCallback on the main thread. Exceptions never
 * escape the background step; they travel in the pair instead.
 */
package com.jalnovia.android.wo.bp.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.ailk.openplatform.entitys.OpenPlatformProvider;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.ResponseCallback;
import com.jalnovia.android.util.UrlUtils;
import com.jalnovia.android.wo.bp.BalancePaymentSDK;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步http调用
 */
public class TaskRunner {

    private final static String TAG = TaskRunner.class.getSimpleName();
    private static abstract class BaseTask extends AsyncTask<Void, Integer, Pair<String, Throwable>> {

        private Context context;

        private final String url;

        private final ResponseCallback callback;

        public BaseTask(Context context, String url, ResponseCallback callback) {
            this.context = context;
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        @Override
        protected void onPostExecute(Pair<String, Throwable> pair) {
            onResult(pair);
        }

        protected void onResult(Pair<String, Throwable> pair) {
            if (callback != null) {
                // pair.first is the response text and pair.second the error; a caught failure
                // leaves first null.
                callback.onResult(pair.first, pair.second);
            }
        }

        protected void onProgress(Integer... values) {
        }

        public String getUrl() {
            return url;
        }

        public Context getContext() {
            return context;
        }
    }

    private static class GetTask extends BaseTask {

        private Map<String, String> params;

        /**
         * Always false when created through get.
         */
        private boolean secure = false;

        public GetTask(Context context, boolean secure, String url, Map<String, String> params, ResponseCallback callback) {
            super(context, url, callback);
            this.secure = secure;
            this.params = params;
        }

        private Pair<String, Throwable> fetch(Void... params) {

            try {
                OpenPlatformProvider provider = new OpenPlatformProvider(getUrl(), BalancePaymentSDK.openConsumer, getContext());
                // Replaces a null map with an empty one so the provider and the logging below
                // never see null.
                if (this.params == null) {
                    this.params = new HashMap<String, String>();
                }
                String result = provider.doGet(this.params, this.secure);
                try {
                    AppLog.debug(TAG, "Get:%s,with:%s completed\n(%s)", getUrl(), UrlUtils.buildQuery(this.params), result);
                } catch (UnsupportedEncodingException ex) {
                    AppLog.debug(TAG, "Get:%s,with:%s completed", getUrl(), UrlUtils.buildQuery(this.params));
                }
                return new Pair<String, Throwable>(result, null);
            } catch (Throwable ex) {
                try {
                    AppLog.debug(TAG, "Get:%s,with:%s fail", getUrl(), UrlUtils.buildQuery(this.params));
                } catch (UnsupportedEncodingException ex1) {
                    AppLog.debug(TAG, "Get:%s fail", getUrl());
                }
                return new Pair<String, Throwable>(null, ex);
            }
        }

        @Override
        protected Pair<String, Throwable> doInBackground(Void... params) {
            return fetch(params);
        }
    }


    public static AsyncTask get(Context context, String url, Map<String, String> params, ResponseCallback callback) {
        BaseTask task = new GetTask(context, false, url, params, callback);
        // Each call creates and starts a new task; the returned AsyncTask lets the caller cancel
        // it.
        return task.execute();
    }
}

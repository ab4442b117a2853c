/*
 * Runs platform API calls as Android AsyncTasks. get and post each start a task that, in the
 * background, builds an OpenPlatformProvider from the URL, the account consumer and the context.
 * The task sends the parameters and packs the response string or the thrown error into a Pair.
 * onPostExecute hands that Pair to the ResponseCallback as onResult(response, error) on the UI
 * thread. Both entry points pass secure=false, and each returns the started task; a cancelled
 * AsyncTask skips onPostExecute, so its callback is then never called.
 */
package com.jalnovia.android.net.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.ailk.openplatform.entitys.OpenConsumer;
import com.ailk.openplatform.entitys.OpenPlatformProvider;
import com.jalnovia.android.api.account.AccountStore;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.ResponseCallback;
import com.jalnovia.android.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PlatformRequest {
    private static final String TAG = PlatformRequest.class.getSimpleName();

    public static AsyncTask post(Context context, String url, Map<String, String> params,
            ResponseCallback callback) {
        return new PostTask(context, false, url, params, callback).execute();
    }

    public static AsyncTask get(Context context, String url, Map<String, String> params,
            ResponseCallback callback) {
        return new GetTask(context, false, url, params, callback).execute();
    }

    /**
     * Sends the parameters with doPost; apart from that call and the log text, its flow matches
     * GetTask.
     */
    private static class PostTask extends BaseRequestTask {
        private Map<String, String> params;
        private boolean secure = false;

        public PostTask(Context context, boolean secure, String url, Map<String, String> params, ResponseCallback callback) {
            super(context, url, callback);
            this.secure = secure;
            this.params = params;
        }

        @Override
        protected Pair<String, Throwable> runRequest(Void... params) {
            try {
                OpenConsumer consumer = AccountStore.getConsumer();
                OpenPlatformProvider provider = new OpenPlatformProvider(getUrl(), consumer, getContext());
                // A null map is replaced with an empty one, so both the provider call and the
                // logged URL get a map.
                if (this.params == null) {
                    this.params = new HashMap<>();
                }
                String responseString = provider.doPost(this.params, secure);
                // A URL-encoding failure while logging is swallowed, so it cannot turn a
                // successful response into an error.
                try {
                    AppLog.info(TAG, "Post completed:%s\n(%s)", UrlUtils.buildUrl(getUrl(), this.params), responseString);
                } catch (UnsupportedEncodingException e2) {
                }
                return new Pair<String, Throwable>(responseString, null);
            } catch (Throwable ex) {
                try {
                    AppLog.info(TAG, "Post fail:%s", UrlUtils.buildUrl(getUrl(), this.params));
                } catch (UnsupportedEncodingException e1) {
                }
                return new Pair<String, Throwable>(null, ex);
            }
        }
    }

    /**
     * Same flow as PostTask, except the request is sent with doGet.
     */
    private static class GetTask extends BaseRequestTask {
        private Map<String, String> params;
        private boolean secure = false;

        public GetTask(Context context, boolean secure, String url, Map<String, String> params, ResponseCallback callback) {
            super(context, url, callback);
            this.secure = secure;
            this.params = params;
        }

        @Override
        protected Pair<String, Throwable> runRequest(Void... params) {
            try {
                OpenConsumer consumer = AccountStore.getConsumer();
                OpenPlatformProvider provider = new OpenPlatformProvider(getUrl(), consumer, getContext());
                if (this.params == null) {
                    this.params = new HashMap<>();
                }
                // A null response string here is still paired with a null error, which the JSON
                // and typed callbacks report as NETWORK_ERROR.
                String responseString = provider.doGet(this.params, secure);
                try {
                    AppLog.info(TAG, "Get completed:%s\n(%s)", UrlUtils.buildUrl(getUrl(), this.params), responseString);
                } catch (UnsupportedEncodingException e2) {
                }
                return new Pair<String, Throwable>(responseString, null);
            } catch (Throwable ex) {
                try {
                    AppLog.info(TAG, "Get fail:%s", UrlUtils.buildUrl(getUrl(), this.params));
                } catch (UnsupportedEncodingException e1) {
                }
                return new Pair<String, Throwable>(null, ex);
            }
        }
    }

    /**
     * Holds the URL, context and callback shared by both request kinds. doInBackground delegates
     * to runRequest, and onPostExecute delegates to deliverResult. The progress and post-execute
     * overrides are final, so subclasses hook in through onProgressValues and deliverResult.
     */
    private static abstract class BaseRequestTask extends AsyncTask<Void, Integer, Pair<String, Throwable>> {
        private final String url;
        /**
         * The context stays referenced for the task's lifetime and is used by the provider on the
         * background thread.
         */
        private Context context;

        public BaseRequestTask(Context context, String url, ResponseCallback callback) {
            this.context = context;
            this.url = url;
            this.callback = callback;
        }

        private final ResponseCallback callback;

        protected abstract Pair<String, Throwable> runRequest(Void... params);

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Pair<String, Throwable> doInBackground(Void... params) {
            return runRequest(params);
        }

        protected void deliverResult(Pair<String, Throwable> result) {
            // With no callback the result is dropped, which makes the request fire-and-forget.
            if (callback != null) {
                callback.onResult(result.first, result.second);
            }
        }

        protected void onProgressValues(Integer... values) {

        }

        public String getUrl() {
            return url;
        }

        public Context getContext() {
            return context;
        }

        @Override
        protected final void onProgressUpdate(Integer... values) {
            onProgressValues(values);
        }

        @Override
        protected final void onPostExecute(Pair<String, Throwable> pair) {
            deliverResult(pair);
        }
    }
}

// Stand-in for the open platform SDK's HTTP client (outside code that can't be had here):
// sends the params to the URL over plain HTTP, as a query (doGet) or a form body (doPost),
// and returns the response body. Params whose value is null are left out; the consumer's app id
// goes along as appId. secure is accepted and not used: this stand-in encrypts nothing.
package com.ailk.openplatform.entitys;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class OpenPlatformProvider {

    private final String url;

    private final OpenConsumer consumer;

    public OpenPlatformProvider(String url, OpenConsumer consumer, Context context) {
        this.url = url;
        this.consumer = consumer;
    }

    public String doGet(Map<String, String> params, boolean secure) throws IOException {
        String query = encode(params);
        String target = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        return send((HttpURLConnection) new URL(target).openConnection(), null);
    }

    public String doPost(Map<String, String> params, boolean secure) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return send(connection, encode(params).getBytes("UTF-8"));
    }

    private String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (consumer != null) {
            sb.append("appId=").append(URLEncoder.encode(consumer.getAppId(), "UTF-8"));
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private String send(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (body != null) {
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

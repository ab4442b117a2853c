/*
 * Builds URL-encoded query strings from key/value pairs and appends them to a URL; the map form
 * drops null values and delegates to the varargs form.
 */
package com.jalnovia.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UrlUtils {

    public static String buildQuery(Object... args) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length / 2; i++) {
            // Each pair is prefixed with "&" and the first one is stripped at the end, e.g.
            // ("a","1","b","x y") gives "a=1&b=x+y"; an odd trailing argument is ignored.
            sb.append("&");
            sb.append(URLEncoder.encode(args[i * 2].toString(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(args[i * 2 + 1].toString(), "UTF-8"));
        }
        return sb.length() == 0 ? "" : sb.toString().substring(1);
    }

    /**
     * 参数中值为null的项不拼接
     */
    public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        List<Object> args = new ArrayList<Object>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    args.add(entry.getKey());
                    args.add(entry.getValue());
                }
            }
        }
        // Pairs come out in the map's iteration order.
        return buildQuery(args.toArray());
    }

    public static String buildUrl(String url, Map<String, String> params) throws UnsupportedEncodingException {
        String query = buildQuery(params);
        // Uses "&" when the URL already has a "?", so "/p?x=1" plus a=1 gives "/p?x=1&a=1"; an
        // empty query returns the URL unchanged.
        return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
    }
}

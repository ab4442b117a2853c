package com.jalnovia.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {

    public static String buildQuery(Object... args) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length / 2; i++) {
            sb.append("&");
            sb.append(URLEncoder.encode(args[i * 2].toString(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(args[i * 2 + 1].toString(), "UTF-8"));
        }
        return sb.length() == 0 ? "" : sb.toString().substring(1);
    }
}

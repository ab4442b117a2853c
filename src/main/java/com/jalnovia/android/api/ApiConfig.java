package com.jalnovia.android.api;

/**
 * Static settings shared by the whole process; changing any field changes every URL built
 * afterwards.
 */
public class ApiConfig {


    /** api根地址 */
    public static String apiHost = "https://api.mall.example";

    /** pay根地址 */
    public static String payHost = "https://pay.mall.example/MallManagement";

    public static boolean openMode = false;

    /**
     * 生成完整的支付请求URL
     * @param path 地址
     * @return 完整的请求URL
     */
    public static String payUrl(String path){
        return String.format("%s/%s", payHost, path);
    }

    /**
     * 生成完整的商城请求URL
     * @param path 地址
     * @return 完整的请求URL
     */
    public static String mallUrl(String path){
        return String.format("%s/%s/%s%s",
            apiHost,
            openMode?"open":"v1/mall",
            path,
            openMode?".n":"");
    }

    /**
     * 生成完整的请求URL
     * @param path 地址
     * @return 完整的请求URL
     */
    public static String baseUrl(String path){
        return String.format("%s/%s", apiHost, path);
    }
}

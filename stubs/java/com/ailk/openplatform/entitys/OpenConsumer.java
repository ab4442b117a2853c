// Stand-in for the open platform SDK's consumer (outside code that can't be had here):
// the app id and secret that the host app is given, built by the host.
package com.ailk.openplatform.entitys;

public class OpenConsumer {

    private final String appId;

    private final String appSecret;

    public OpenConsumer(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }
}

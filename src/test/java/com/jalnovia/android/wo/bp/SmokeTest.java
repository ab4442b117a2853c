package com.jalnovia.android.wo.bp;

import static org.junit.Assert.*;

import android.app.Application;
import com.ailk.openplatform.entitys.OpenConsumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void init() {
        Application app = RuntimeEnvironment.getApplication();
        BalancePaymentSDK.init(app, new OpenConsumer("a", "b"), "http://127.0.0.1:1", "c", "d", "e");
        assertEquals("http://127.0.0.1:1", ApiConfig.baseUrl);
        assertEquals(16, app.getApplicationInfo().targetSdkVersion);
    }
}

/*
 * Runnable example that logs three events, advances Robolectric's main looper by the one-minute
 * upload delay, and polls for up to about 10 s for the store to empty. It then prints whatever
 * remains and makes no assertions.
 */
package com.facebook.ads.internal.eventmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.ads.internal.SdkSettings;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventLoggingExample {

    @Test
    public void logAndUpload() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AdEventManager manager = AdEventManager.getInstance(context);
        Map<String, String> data = Map.of("placement", "example");
        manager.logEvent("app_open", data);
        manager.logImpression("impression", data);
        manager.logClick("click", data);

        shadowOf(Looper.getMainLooper()).idleFor(SdkSettings.getUploadDelay(context), TimeUnit.MILLISECONDS);
        // Stops early once getPayload returns null, meaning nothing is left stored.
        for (int i = 0; i < 100 && manager.getPayload() != null; i++) {
            Thread.sleep(100);
        }
        JSONObject left = manager.getPayload();
        System.out.println("Left in the store: " + ((left != null) ? left : "nothing"));
    }
}

/*
 * Sets up HttpManager once with a cache folder, sends a single GET and prints whichever callback
 * comes first. Callbacks are posted to the main looper, so the test thread keeps running that
 * looper until one of them sets done.
 */
package org.velreren.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.net.callback.BaseHttpCallBack;
import org.velreren.net.exception.HttpException;

/**
 * The README's example, not part of the test run: Robolectric plays the Android host. It inits
 * HttpManager, sends a GET to the URL given as -Durl=... and prints the status and the body.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * volatile so the loop sees the flag whichever thread sets it.
     */
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        File cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "http");
        HttpManager.getInstance().initHttpEnvironment(RuntimeEnvironment.getApplication(),
                new HttpManager.Builder().cacheDir(cacheDir));
        // Without the url property the request goes to port 8000 on this machine.
        new Request.Builder<String>().url(System.getProperty("url", "http://127.0.0.1:8000/")).build(String.class)
                .sendRequest(new BaseHttpCallBack<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        System.out.println("status " + response.statusCode + "\n" + response.result);
                        done = true;
                    }

                    @Override
                    public void onResponse(String result) {
                    }

                    @Override
                    public void onErrorResponse(HttpException error) {
                        System.out.println("error " + error);
                        done = true;
                    }
                });
        // With no callback at all this loop never ends; each pass runs the posted callbacks and
        // then waits 10 ms.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

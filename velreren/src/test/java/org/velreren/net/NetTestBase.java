/*
 * Gives each test a local server, a fresh cache folder and helpers to init HttpManager and send
 * requests. Callbacks are posted to the main looper, so await and idleFor run that looper on the
 * test thread until the expected callback arrives.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.net.callback.BaseHttpCallBack;
import org.velreren.net.exception.HttpException;

/** A local server on 127.0.0.1, a cache folder and a callback that records what it hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class NetTestBase {
    /**
     * A new temporary folder per test, removed afterwards.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    protected final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected HttpManager.Builder builder() throws Exception {
        // Each call makes a new folder, so two inits in one test don't share cache entries.
        return new HttpManager.Builder().cacheDir(tmp.newFolder());
    }

    protected static HttpManager init(HttpManager.Builder builder) {
        // The instance is a singleton, so each call sets it up again over any earlier init.
        HttpManager.getInstance().initHttpEnvironment(RuntimeEnvironment.getApplication(), builder);
        return HttpManager.getInstance();
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    protected static <T> Recorder<T> send(Request.Builder<T> builder, Class<T> type) {
        Recorder<T> recorder = new Recorder<>();
        // Sends at once without waiting; await waits for the callbacks.
        builder.build(type).sendRequest(recorder);
        return recorder;
    }

    /** Runs the main looper until the given time has passed. */
    protected static void idleFor(long millis) throws InterruptedException {
        // Each pass runs whatever the main looper holds, then sleeps 10 ms until the time is up.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Keeps every response it gets in a thread-safe list; the latch is released by the first final
     * response or error.
     */
    static class Recorder<T> extends BaseHttpCallBack<T> {
        final List<Response<T>> responses = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile HttpException error;
        volatile Thread thread;

        @Override
        public void onResponse(Response<T> response) {
            responses.add(response);
            thread = Thread.currentThread();
            // Intermediate results, such as a cached answer followed by a network one, don't
            // release the latch.
            if (!response.intermediate) {
                done.countDown();
            }
        }

        @Override
        public void onResponse(T response) {
        }

        @Override
        public void onErrorResponse(HttpException error) {
            this.error = error;
            done.countDown();
        }

        boolean heard() {
            return !responses.isEmpty() || error != null;
        }

        /** Runs the main looper until the request is done. */
        Recorder<T> await() throws InterruptedException {
            // Gives up after 1000 rounds of about 10 ms each, roughly 10 seconds, then fails with
            // "no final callback".
            for (int i = 0; i < 1000 && done.getCount() > 0; i++) {
                idleFor(10);
            }
            assertEquals("no final callback", 0, done.getCount());
            return this;
        }

        T result() {
            // The last response is the final one; with none received this throws
            // IndexOutOfBoundsException.
            return responses.get(responses.size() - 1).result;
        }
    }
}

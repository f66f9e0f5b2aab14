/*
 * Tests HttpManager against a MockWebServer on the loopback address. The server's dispatcher
 * echoes each request's path as the body, so a test can read which URL actually arrived. Before
 * each test the singleton manager is initialised again with a new temporary cache folder, and with
 * /common registered as a pingback URL, a whitelisted URL and a HIGH-priority URL. Requests are
 * built by get() to call back on the worker thread. send() hands the callback to a Recorder, whose
 * latch lets the test thread wait for the one result or error.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.net.Request.CACHE_MODE;
import org.velreren.net.callback.IAutoAddParamHandler;
import org.velreren.net.callback.IHttpCallback;
import org.velreren.net.callback.IOnPreCancelListener;
import org.velreren.net.callback.IOnPreExecuteLister;
import org.velreren.net.exception.HttpException;

/** What this module's HttpManager adds, against a local server that echoes the path. */
@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {
    /**
     * Gives each test a new folder, which is removed after the test, so cache files never leak
     * from one test into another.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * The manager is a process-wide singleton, so a test that changes a switch such as the white
     * list resets it itself.
     */
    private final HttpManager manager = HttpManager.getInstance();
    private File cacheDir;

    @Before
    public void startAndInit() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The path includes any query, so a URL rewritten to /with?secure=true comes back
                // as exactly that body. /slow paths hold the headers for 500 ms, which keeps such
                // a request running while a test cancels it.
                return new MockResponse().setBody(request.getPath()).setHeadersDelay(
                        request.getPath().startsWith("/slow") ? 500 : 0, TimeUnit.MILLISECONDS);
            }
        });
        // Port 0 lets the system pick a free port; url() reads it back, so the URLs registered
        // below must be built after this line.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        cacheDir = tmp.newFolder();
        // Each registration is keyed by the full URL, port included, so it matches only requests
        // to this server's /common.
        manager.initHttpEnvironment(RuntimeEnvironment.getApplication(), new HttpManager.Builder().cacheDir(cacheDir)
                .netThreadPoolSize(1, 1).addPingBackUrl(set(url("/common"))).addWhiteListUrl(set(url("/common")))
                .specifyPriorityForUrl(Collections.singletonMap(url("/common"), Request.Priority.HIGH)));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a mutable set holding one value, the form the builder's URL options take.
     */
    private static HashSet<String> set(String value) {
        return new HashSet<>(Collections.singleton(value));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /**
     * Sends asynchronously and returns the recorder at once; call await() or read its latch to
     * learn the outcome.
     */
    private static Recorder send(Request<String> request) {
        Recorder recorder = new Recorder();
        request.sendRequest(recorder);
        return recorder;
    }

    private Request.Builder<String> get(String path) {
        // Calling back on the worker thread means delivery runs directly on the pool thread and
        // never waits on a looper.
        return new Request.Builder<String>().url(url(path)).callBackOnWorkThread();
    }

    /**
     * The fields are volatile because the worker thread writes them and the test thread reads them
     * after the latch opens. Only the first callback releases the latch; a later countDown on zero
     * does nothing.
     */
    static class Recorder implements IHttpCallback<String> {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String result;
        volatile HttpException error;

        @Override
        public void onResponse(String response) {
            result = response;
            done.countDown();
        }

        @Override
        public void onErrorResponse(HttpException error) {
            this.error = error;
            done.countDown();
        }

        String await() throws InterruptedException {
            // Fails after 5 s without a callback; it returns null when only an error arrived.
            assertTrue("no callback", done.await(5, TimeUnit.SECONDS));
            return result;
        }
    }

    @Test
    public void theParamHandlerRewritesTheUrlAfterItsRulesMatchedTheCallersUrl() throws Exception {
        final List<String> heard = new CopyOnWriteArrayList<>();
        manager.addParamHandler(new IAutoAddParamHandler() {
            @Override
            public String appendCommonParamsToUrl(Context context, Request request) {
                // Passing other URLs back unchanged keeps the handler from touching requests that
                // are not under test.
                if (!request.getUrl().endsWith("/common")) {
                    return request.getUrl();
                }
                heard.add(request.getUrl());
                return request.getUrl().replace("/common", "/with") + "?secure=" + request.autoAddNetSecurityParam();
            }
        });
        manager.enableWhiteList(true);
        Request<String> request = get("/common").autoAddNetSecurityParams().build(String.class);
        // The echoed body proves that the rewritten URL, not the caller's URL, was the one sent.
        assertEquals("/with?secure=true", send(request).await());
        assertTrue(request.isPingBack());
        assertEquals(Request.Priority.HIGH, request.getPriority());
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, request.getThreadPriority());
        // A request that turns the automatic params off is sent to its own path, /own.
        assertEquals("/own", send(get("/own").disableAutoAddParams().build(String.class)).await());
        manager.enableWhiteList(false);
        // The handler saw /common exactly once, with the caller's original URL.
        assertEquals(Collections.singletonList(url("/common")), heard);
    }

    @Test
    public void aPreExecuteListenerThatAnswersTrueTakesTheRequestOver() throws Exception {
        manager.setPreExecuteListener(new IOnPreExecuteLister() {
            @Override
            public boolean onPreExecute(Request request) {
                // Answering true only for /taken means that request alone is taken over.
                return request.getUrl().endsWith("/taken");
            }
        });
        Recorder taken = send(get("/taken").build(String.class));
        assertEquals("/sent", send(get("/sent").build(String.class)).await());
        // A count still at 1 means the taken request never called back.
        assertEquals(1, taken.done.getCount());
        assertEquals("/sent", server.takeRequest().getPath());
        // Only one request reached the server, so /taken was never sent.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void thePreCancelListenerHearsTheTagBeforeTheQueueCancels() throws Exception {
        final Request<String> running = get("/slow").tag("t").build(String.class);
        final List<String> heard = new CopyOnWriteArrayList<>();
        manager.setPreCancelListener(new IOnPreCancelListener() {
            @Override
            public void onPreCancel(String tag) {
                // Records whether the request was already marked canceled at the moment the
                // listener ran.
                heard.add(tag + (running.isCanceled() ? " after" : " before"));
            }
        });
        Recorder silenced = send(running);
        Recorder other = send(get("/other").build(String.class));
        // /slow is still waiting on its delayed headers here, so the cancel hits a running
        // request.
        manager.cancelRequestByTag("t");
        assertEquals("/other", other.await());
        assertEquals(Collections.singletonList("t before"), heard);
        // The canceled request gets no callback at all, neither a response nor an error.
        assertFalse(silenced.done.await(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void clearCacheEmptiesTheCacheDirectory() throws Exception {
        // One cached request leaves exactly one file in the cache folder.
        send(get("/cached").cacheMode(CACHE_MODE.ONLY_CACHE, "key", 0).build(String.class)).await();
        assertEquals(1, cacheDir.list().length);
        HttpManager.clearCache(cacheDir);
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void executeReturnsTheErrorsResponse() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        Response<String> response = new Request.Builder<String>().url(url("/missing")).build(String.class).execute();
        assertEquals(404, response.statusCode);
        assertFalse(response.isSuccess());
        assertNull(response.result);
    }
}

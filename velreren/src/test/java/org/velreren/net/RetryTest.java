/*
 * Tests how requests time out and retry against a mock server whose queued responses are slow,
 * failing or served over untrusted TLS. Each test calls init, queues the responses, then runs
 * requests and checks either the result or the cause of the error. getTimeoutMs is checked after
 * execute, when it holds the connect timeout as grown by retries.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.velreren.net.dispatcher.RetryPolicy;

public class RetryTest extends NetTestBase {
    /**
     * Queues count responses, each holding back its headers for delayMs, so any read timeout
     * shorter than delayMs fails.
     */
    private void enqueueSlow(int count, long delayMs) {
        for (int i = 0; i < count; i++) {
            server.enqueue(new MockResponse().setBody("slow").setHeadersDelay(delayMs, TimeUnit.MILLISECONDS));
        }
    }

    private Request.Builder<String> get() {
        return new Request.Builder<String>().url(url("/"));
    }

    /**
     * A request that times out has its SocketTimeoutException as the cause of the response error.
     */
    private static boolean timedOut(Response<String> response) {
        return response.error.getCause() instanceof SocketTimeoutException;
    }

    @Test
    public void timeoutsComeFromTheRequestOrTheGlobalSettingAndLeaveTheSharedClientAlone() throws Exception {
        HttpManager manager = init(builder());
        // Four slow responses, one each for quick, the 2000 ms request, shared and global.
        enqueueSlow(4, 300);
        Request<String> quick = get().readTimeOut(100).maxRetry(0).build(String.class);
        assertFalse(quick.isDefault());
        // maxRetry(0) makes the 100 ms read timeout fail against the 300 ms delay with no second
        // attempt.
        assertTrue(timedOut(quick.execute()));
        assertEquals("slow", get().readTimeOut(2000).build(String.class).execute().result);
        Request<String> shared = get().build(String.class);
        assertTrue(shared.isDefault());
        assertEquals("slow", shared.execute().result);

        manager.setGlobalTimeOut(100);
        // The test expects 0 to leave the global value at 100, which global then takes.
        manager.setGlobalTimeOut(0);
        Request<String> global = get().maxRetry(0).build(String.class);
        assertEquals(100, global.getTimeoutMs());
        assertTrue(timedOut(global.execute()));
        // Resets the global timeout so later requests don't keep 100 ms.
        manager.setGlobalTimeOut(RetryPolicy.DEFAULT_TIMEOUT_MS);
    }

    @Test
    public void timeoutsAreRetriedWithGrowingTimes() throws Exception {
        init(builder());
        enqueueSlow(3, 500);
        long start = System.currentTimeMillis();
        Request<String> request = get().connectTimeOut(1000).readTimeOut(100).maxRetry(2).backoffMultiplier(0.5f)
                .build(String.class);
        assertTrue(timedOut(request.execute()));
        // With multiplier 0.5 each retry grows the read timeout by half: 100, 150, 225, so three
        // attempts take at least 475 ms.
        assertTrue(System.currentTimeMillis() - start >= 100 + 150 + 225);
        assertEquals(3, server.getRequestCount());
        // The connect timeout grows the same way: 1000, 1500, 2250.
        assertEquals(2250, request.getTimeoutMs());
    }

    @Test
    public void serverErrorsAreRetriedOnlyWhenAskedFor() throws Exception {
        init(builder());
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(503));
        assertEquals("ok", get().shouldRetryServerErrors(true).build(String.class).execute().result);
        // Without shouldRetryServerErrors the 503 comes back as the result, making three requests
        // in all.
        assertEquals(503, get().build(String.class).execute().statusCode);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void failedHandshakesAreRetriedOnlyWhenAskedFor() throws Exception {
        // The client doesn't trust this self-signed certificate, so every handshake fails.
        HeldCertificate untrusted = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(untrusted).build().sslSocketFactory(), false);
        init(builder());
        String url = "https://127.0.0.1:" + server.getPort() + "/";
        Request<String> retried = new Request.Builder<String>().url(url).connectTimeOut(1000).maxRetry(2)
                .retryOnSslError(true).build(String.class);
        assertTrue(retried.execute().error.getCause() instanceof SSLException);
        // The default growth doubles the connect timeout on each of the two retries: 1000, 2000,
        // 4000.
        assertEquals(4000, retried.getTimeoutMs());
        Request<String> once = new Request.Builder<String>().url(url).connectTimeOut(1000).maxRetry(2)
                .build(String.class);
        assertTrue(once.execute().error.getCause() instanceof SSLException);
        assertEquals(1000, once.getTimeoutMs());
    }
}

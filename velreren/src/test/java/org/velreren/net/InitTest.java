/*
 * Checks what happens before and during init: adding an interceptor before init is refused, a
 * request sent before init is never sent and never answered, and init without a cache folder
 * fails. Once HttpManager is initialised properly, an interceptor's header reaches the server.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.velreren.net.dispatcher.IHttpInterceptor;

/** Runs in a JVM of its own, so that HttpManager starts uninitialised. */
public class InitTest extends NetTestBase {
    @Test
    public void requestsAndInterceptorsNeedInitWithACacheDir() throws Exception {
        IHttpInterceptor interceptor = request -> request.addHeader("X-Seen", "yes");
        try {
            // Before init, adding an interceptor throws IllegalStateException.
            HttpManager.getInstance().addInterceptor(interceptor);
            fail("interceptor added before init");
        } catch (IllegalStateException expected) {
        }
        // Sent before init; the later checks show it never reaches the server and never gets a
        // callback.
        Recorder<String> early = send(new Request.Builder<String>().url(url("/early")), String.class);
        try {
            // A builder without cacheDir fails with NullPointerException and the message "cacheDir
            // is null!".
            init(new HttpManager.Builder());
            fail("init without cacheDir");
        } catch (NullPointerException e) {
            assertEquals("cacheDir is null!", e.getMessage());
        }

        init(builder()).addInterceptor(interceptor);
        server.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", send(new Request.Builder<String>().url(url("/late")), String.class).await().result());
        // The interceptor ran on the later request and its header reached the server.
        assertEquals("yes", server.takeRequest().getHeader("X-Seen"));
        assertEquals(1, server.getRequestCount());
        assertFalse(early.heard());
    }
}

/*
 * Checks how requests are queued and sent: priority order on a single busy thread, the separate
 * pingback pool, white-list thread priorities, cancelling and dropping repeats. A slow path keeps
 * the network thread busy while other requests queue up. The order the server received them shows
 * which one ran next.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.velreren.net.Request.Priority;
import org.velreren.net.Request.REPEATTYPE;
import org.velreren.net.dispatcher.IHttpInterceptor;

public class DispatchTest extends NetTestBase {
    /** Echoes the path; paths that start with /slow answer after 800 ms. */
    @Before
    public void echoThePath() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Holding back the headers for 800 ms keeps the only network thread busy while the
                // test queues more requests.
                return new MockResponse().setBody(request.getPath()).setHeadersDelay(
                        request.getPath().startsWith("/slow") ? 800 : 0, TimeUnit.MILLISECONDS);
            }
        });
    }

    private Request.Builder<String> get(String path) {
        return new Request.Builder<String>().url(url(path));
    }

    private List<String> served(int count) throws InterruptedException {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            // Paths come back in arrival order; after 5 s with no request takeRequest gives null
            // and this throws.
            paths[i] = server.takeRequest(5, TimeUnit.SECONDS).getPath();
        }
        return Arrays.asList(paths);
    }

    @Test
    public void theBusyThreadTakesHigherPrioritiesFirst() throws Exception {
        Map<String, Priority> byUrl = Collections.singletonMap(url("/urgent"), Priority.IMMEDIATE);
        // One network thread, and every URL starting with /urgent is given IMMEDIATE priority.
        init(builder().netThreadPoolSize(1, 1).specifyPriorityForUrl(byUrl));
        Recorder<String> blocker = send(get("/slow"), String.class);
        // The wait lets /slow start, so the later requests queue behind it instead of racing for
        // the thread.
        Thread.sleep(200);
        send(get("/low").priority(Priority.LOW), String.class);
        send(get("/normal").priority(Priority.NORMAL), String.class);
        send(get("/high").priority(Priority.HIGH), String.class);
        // The URL rule overrides the LOW asked for here, so this request jumps ahead of /high.
        Recorder<String> last = send(get("/urgent/x").priority(Priority.LOW), String.class);
        blocker.await();
        last.await();
        assertEquals(Arrays.asList("/slow", "/urgent/x", "/high", "/normal", "/low"), served(5));
    }

    @Test
    public void pingbackUrlsRunOnTheirOwnPool() throws Exception {
        // /ping goes to a pingback pool of one thread while /slow still holds the only network
        // thread.
        init(builder().netThreadPoolSize(1, 1).pingbackThreadPoolSize(1, 1)
                .addPingBackUrl(new HashSet<>(Collections.singleton(url("/ping")))));
        Recorder<String> blocker = send(get("/slow"), String.class);
        Thread.sleep(200);
        // Built by hand rather than through send so the test keeps the request and can ask
        // isPingBack.
        Request<String> ping = get("/ping?id=1").build(String.class);
        Recorder<String> pinged = new Recorder<>();
        ping.sendRequest(pinged);
        assertTrue(ping.isPingBack());
        assertEquals("/ping?id=1", pinged.await().result());
        // The ping's answer arrives before /slow has answered, so it didn't wait for the network
        // thread.
        assertFalse("the network thread is still busy", blocker.heard());
        blocker.await();
    }

    @Test
    public void withTheWhiteListOnUnlistedUrlsRunInTheBackground() throws Exception {
        HttpManager manager = init(builder().addWhiteListUrl(new HashSet<>(Collections.singleton(url("/listed")))));
        final Map<String, Integer> priorities = new ConcurrentHashMap<>();
        manager.addInterceptor(new IHttpInterceptor() {
            @Override
            public void intercept(Request<?> request) {
                // Records the worker's thread priority at the moment the request is intercepted.
                priorities.put(request.getUrl(), Process.getThreadPriority(Process.myTid()));
            }
        });
        send(get("/before"), String.class).await();
        // From here, URLs outside the white list run at background priority; listed ones keep the
        // default.
        manager.enableWhiteList(true);
        send(get("/listed/a"), String.class).await();
        send(get("/other"), String.class).await();
        // Switched off again so the white-list setting doesn't carry over to later requests on the
        // shared manager.
        manager.enableWhiteList(false);
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, (int) priorities.get(url("/before")));
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, (int) priorities.get(url("/listed/a")));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, (int) priorities.get(url("/other")));
    }

    @Test
    public void cancelByTagSilencesRunningAndQueuedRequestsAndUntaggedOnesByUrl() throws Exception {
        HttpManager manager = init(builder().netThreadPoolSize(1, 1));
        Recorder<String> running = send(get("/slow").tag("t"), String.class);
        // The wait lets /slow start on the only thread, so the next three are still queued when
        // the cancels come.
        Thread.sleep(200);
        Recorder<String> queued = send(get("/queued").tag("t"), String.class);
        Recorder<String> untagged = send(get("/untagged"), String.class);
        Recorder<String> other = send(get("/other").tag("o"), String.class);
        manager.cancelRequestByTag("t");
        // An untagged request is cancelled by passing its URL where a tag would go.
        manager.cancelRequestByTag(url("/untagged"));
        assertEquals("/other", other.await().result());
        // The extra 200 ms gives any late callback for the cancelled requests time to arrive.
        idleFor(200);
        assertFalse(running.heard() || queued.heard() || untagged.heard());
        // The running /slow still reached the server, but its callback is silenced; the queued
        // ones were never sent.
        assertEquals(Arrays.asList("/slow", "/other"), served(2));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void abortDropsARepeatWhileTheFirstIsUnderWay() throws Exception {
        init(builder());
        Recorder<String> first = send(get("/slow").repeatType(REPEATTYPE.ABORT), String.class);
        // A repeat with ABORT is dropped while the first is still under way.
        Recorder<String> repeat = send(get("/slow").repeatType(REPEATTYPE.ABORT), String.class);
        Recorder<String> again = send(get("/slow2"), String.class);
        // Without ABORT the repeat of /slow2 is sent too, so the server counts three requests.
        Recorder<String> againRepeat = send(get("/slow2"), String.class);
        first.await();
        again.await();
        againRepeat.await();
        idleFor(200);
        assertFalse(repeat.heard());
        assertEquals(3, server.getRequestCount());
    }
}

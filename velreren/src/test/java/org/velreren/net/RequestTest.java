/*
 * Checks single requests from end to end: which thread callbacks run on, synchronous execute,
 * error reporting, how bodies and headers are sent, choosing a converter and stream results. The
 * server either answers from a queue of prepared responses or reports what it received.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.velreren.net.convert.ConvertFactory;
import org.velreren.net.convert.IResponseConvert;

public class RequestTest extends NetTestBase {
    @Test
    public void asyncGetDeliversOnTheBuildersLooperOrTheWorkerThread() throws Exception {
        init(builder());
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setBody("worker"));
        Recorder<String> main = send(new Request.Builder<String>().url(url("/a")), String.class).await();
        assertEquals("hello", main.result());
        assertEquals(200, main.responses.get(0).statusCode);
        // 5 is the length of "hello".
        assertEquals(5, main.responses.get(0).contentLength);
        // By default callbacks arrive on the builder's looper, here the main looper run by the
        // test thread.
        assertSame(Thread.currentThread(), main.thread);

        Recorder<String> worker = send(new Request.Builder<String>().url(url("/b")).callBackOnWorkThread(), String.class);
        // A worker-thread callback needs no looper, so the test waits on the latch directly.
        assertTrue(worker.done.await(5, TimeUnit.SECONDS));
        assertEquals("worker", worker.result());
        assertNotSame(Thread.currentThread(), worker.thread);

        // An empty URL brings no callback and no request; the server's count stays at two.
        Recorder<String> empty = send(new Request.Builder<String>().url(""), String.class);
        idleFor(100);
        assertFalse(empty.heard());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void executeReturnsTheResultOrTheStatusOfTheFailure() throws Exception {
        init(builder());
        server.enqueue(new MockResponse().setBody("sync"));
        server.enqueue(new MockResponse().setResponseCode(404));
        Response<String> ok = new Request.Builder<String>().url(url("/ok")).build(String.class).execute();
        assertEquals("sync", ok.result);
        assertEquals(200, ok.statusCode);
        Response<String> missing = new Request.Builder<String>().url(url("/missing")).build(String.class).execute();
        // A 404 still returns a response, marked unsuccessful and carrying the status.
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.statusCode);
        Response<String> refused = new Request.Builder<String>().url("http://127.0.0.1:1/").build(String.class).execute();
        // Nothing listens on port 1, so there is no status (-1) and no network response on the
        // error.
        assertEquals(-1, refused.statusCode);
        assertNull(refused.error.getNetworkResponse());
    }

    @Test
    public void serverErrorReachesTheCallbackAndTheStatisticsCallback() throws Exception {
        final List<Request<?>> reported = new ArrayList<>();
        // The statistics callback is told about the failed request.
        init(builder().statisticsCallback((request, error) -> reported.add(request)));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        Request.Builder<String> builder = new Request.Builder<String>().url(url("/err"));
        Recorder<String> recorder = send(builder, String.class).await();
        assertEquals(500, recorder.error.networkResponse.statusCode);
        // The error keeps the failed reply's status and body.
        assertEquals("boom", new String(recorder.error.networkResponse.data));
        assertEquals(url("/err"), reported.get(0).getUrl());
    }

    @Test
    public void bodiesAndHeadersReachTheServer() throws Exception {
        init(builder());
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse());
        }
        new Request.Builder<String>().url(url("/form")).method(Request.Method.POST).paramEncode("GBK")
                .addParam("q", "\u4e2d").build(String.class).execute();
        RecordedRequest form = server.takeRequest();
        assertEquals("POST", form.getMethod());
        // The parameter is percent-encoded with the GBK charset, and each pair ends with '&'.
        assertEquals("q=%D6%D0&", form.getBody().readUtf8());
        // The form content type names the chosen encoding.
        assertEquals("application/x-www-form-urlencoded; charset=GBK", form.getHeader("Content-Type"));

        new Request.Builder<String>().url(url("/put")).method(Request.Method.PUT).addParam("a", "1")
                .build(String.class).execute();
        RecordedRequest put = server.takeRequest();
        // PUT with the default encoding sends the form body in the same shape.
        assertEquals("PUT a=1&", put.getMethod() + " " + put.getBody().readUtf8());

        Request<String> json = new Request.Builder<String>().url(url("/json")).method(Request.Method.DELETE)
                .addHeader("X-Token", "t1").shouldKeepAlive(false).build(String.class);
        // The content type and the JSON body are set on the built request, replacing the form
        // body.
        json.setBodyContentType("application/json");
        json.setJsonBody("{\"id\":1}");
        json.execute();
        RecordedRequest delete = server.takeRequest();
        assertEquals("DELETE {\"id\":1}", delete.getMethod() + " " + delete.getBody().readUtf8());
        // The server sees "; charset=UTF-8" added to the given type.
        assertEquals("application/json; charset=UTF-8", delete.getHeader("Content-Type"));
        assertEquals("t1", delete.getHeader("X-Token"));
        // shouldKeepAlive(false) becomes a Connection: close header.
        assertEquals("close", delete.getHeader("Connection"));
    }

    @Test
    public void convertersComeFromTheBuilderOrTheFactories() throws Exception {
        init(builder().addConvertFactory(new ConvertFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> IResponseConvert<T> getConvert(Class<T> type) {
                // null tells the caller this factory has no converter for the type.
                return type == Integer.class ? (data, charset) -> (T) Integer.valueOf(new String(data, charset)) : null;
            }
        }));
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("42"));
        }
        IResponseConvert<Long> parser = (data, charset) -> Long.parseLong(new String(data, charset)) + 1;
        // The builder's own parser wins: 42 + 1 gives 43.
        assertEquals(Long.valueOf(43), send(new Request.Builder<Long>().url(url("/p")).parser(parser), Long.class)
                .await().result());
        // With no parser set, the factory's converter for Integer is used.
        assertEquals(Integer.valueOf(42), send(new Request.Builder<Integer>().url(url("/f")), Integer.class)
                .await().result());
        Recorder<Double> none = send(new Request.Builder<Double>().url(url("/n")), Double.class).await();
        // No converter for Double, so the request ends in an error and no response.
        assertTrue(none.responses.isEmpty() && none.error != null);
    }

    @Test
    public void streamRequestsGetTheOpenBody() throws Exception {
        init(builder());
        server.enqueue(new MockResponse().setBody("streamed"));
        Recorder<InputStream> recorder = send(new Request.Builder<InputStream>().url(url("/s")), InputStream.class);
        // The open body is read here; closing the Scanner closes the stream.
        try (Scanner body = new Scanner(recorder.await().result())) {
            assertEquals("streamed", body.nextLine());
        }
    }
}

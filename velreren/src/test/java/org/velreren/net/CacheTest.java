/*
 * Checks the cache modes against a server whose answers count its requests. Every key is also the
 * request path, and the body shows which network call produced a result.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.velreren.net.Request.CACHE_MODE;
import org.velreren.net.cache.ICacheTime;

public class CacheTest extends NetTestBase {
    @Before
    public void answerWithACount() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // "answerN" is the Nth request the server has seen, so a repeated N means the
                // result came from the cache.
                return new MockResponse().setBody("answer" + server.getRequestCount());
            }
        });
    }

    /**
     * The key is used both as the path and as the cache key; expiredTime is the request's own
     * lifetime for the entry.
     */
    private Recorder<String> get(CACHE_MODE mode, String key, long expiredTime) throws Exception {
        return send(new Request.Builder<String>().url(url("/" + key)).cacheMode(mode, key, expiredTime), String.class)
                .await();
    }

    @Test
    public void cacheAndNetDeliversTheCachedResultFirst() throws Exception {
        init(builder());
        get(CACHE_MODE.CACHE_AND_NET, "k", 0);
        Recorder<String> second = get(CACHE_MODE.CACHE_AND_NET, "k", 0);
        // The first callback is the stored answer1, marked intermediate; the second is the fresh
        // network answer2.
        assertEquals(2, second.responses.size());
        Response<String> cached = second.responses.get(0);
        assertEquals("answer1", cached.result);
        assertTrue(cached.intermediate && cached.fromCache);
        assertEquals("answer2", second.result());
        assertFalse(second.responses.get(1).fromCache);
    }

    @Test
    public void onlyCacheServesFreshEntriesByTheRequestTheGlobalOrThePermanentRule() throws Exception {
        HttpManager manager = init(builder().addPermanentCacheKey(new HashSet<>(Collections.singleton("forever"))));
        get(CACHE_MODE.ONLY_CACHE, "k", 300);
        // With a 300 ms lifetime the second call is answered from the store without a new request.
        Response<String> cached = get(CACHE_MODE.ONLY_CACHE, "k", 300).responses.get(0);
        assertTrue(cached.fromCache && !cached.intermediate);
        assertEquals("answer1", cached.result);
        // After 400 ms the entry is stale, so the next call fetches answer2 and the one after
        // reads it back from the cache: two requests in all.
        Thread.sleep(400);
        assertEquals("answer2", get(CACHE_MODE.ONLY_CACHE, "k", 300).result());
        assertEquals("answer2", get(CACHE_MODE.ONLY_CACHE, "k", 300).result());
        assertEquals(2, server.getRequestCount());

        get(CACHE_MODE.ONLY_CACHE, "g", 0);
        get(CACHE_MODE.ONLY_CACHE, "forever", 0);
        // Here "g" holds answer3 and "forever" holds answer4; a 50 ms global lifetime plus a 100
        // ms wait makes "g" stale but not the permanent key.
        manager.setGlobalExpired(50);
        Thread.sleep(100);
        assertEquals("answer4", get(CACHE_MODE.ONLY_CACHE, "forever", 0).result());
        assertEquals("answer5", get(CACHE_MODE.ONLY_CACHE, "g", 0).result());
        // A global lifetime of 0 no longer expires anything, so answer5 comes back from the store.
        manager.setGlobalExpired(0);
        assertEquals("answer5", get(CACHE_MODE.ONLY_CACHE, "g", 0).result());
    }

    @Test
    public void onlyNetAndStreamRequestsStoreNothing() throws Exception {
        HttpManager manager = init(builder());
        get(CACHE_MODE.ONLY_NET, "k", 0);
        // Even in ONLY_CACHE mode a stream result is not stored; closing it frees the open body.
        send(new Request.Builder<InputStream>().url(url("/s")).cacheMode(CACHE_MODE.ONLY_CACHE, "s", 0),
                InputStream.class).await().result().close();
        assertEquals(0, manager.getCacheSize());
    }

    @Test
    public void theCacheSurvivesARestart() throws Exception {
        File dir = tmp.newFolder();
        init(new HttpManager.Builder().cacheDir(dir));
        get(CACHE_MODE.ONLY_CACHE, "k", 0);
        // A second init on the same folder reads back the entry, so only one request ever reaches
        // the server.
        init(new HttpManager.Builder().cacheDir(dir));
        assertEquals("answer1", get(CACHE_MODE.ONLY_CACHE, "k", 0).result());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void storesPastTheCacheSizeDropTheOldestEntries() throws Exception {
        // Keys a, b and c store answer1 to answer3; the limit of 100 leaves room for c but not a,
        // so a is fetched again as answer4.
        HttpManager manager = init(builder().cacheSize(100));
        for (String key : new String[]{"a", "b", "c"}) {
            get(CACHE_MODE.ONLY_CACHE, key, 0);
            assertTrue(manager.getCacheSize() <= 100);
        }
        assertEquals("answer3", get(CACHE_MODE.ONLY_CACHE, "c", 0).result());
        assertEquals("answer4", get(CACHE_MODE.ONLY_CACHE, "a", 0).result());
    }

    @Test
    public void clearCacheEmptiesTheCacheAndAGivenDirectory() throws Exception {
        File old = tmp.newFolder();
        init(new HttpManager.Builder().cacheDir(old));
        get(CACHE_MODE.ONLY_CACHE, "k", 0);
        HttpManager manager = init(builder());
        get(CACHE_MODE.ONLY_CACHE, "k", 0);
        assertTrue(manager.getCacheSize() > 0);
        manager.clearCache();
        assertEquals(0, manager.getCacheSize());
        // clearCache() clears only the current folder; the earlier folder still holds its one
        // entry until it is named.
        assertEquals(1, old.list().length);
        manager.clearCache(old);
        assertEquals(0, old.list().length);
        // Both stores are now empty, so the third network answer follows answer1 and answer2.
        assertEquals("answer3", get(CACHE_MODE.ONLY_CACHE, "k", 0).result());
    }

    /**
     * Takes the cache's store time through ICacheTime.
     */
    static class Stamped implements ICacheTime {
        long cacheTimestamp;

        @Override
        public void setCacheTimestamp(long cacheTimestamp) {
            this.cacheTimestamp = cacheTimestamp;
        }
    }

    @Test
    public void cachedResultsLearnWhenTheyWereStored() throws Exception {
        init(builder());
        Request.Builder<Stamped> builder = new Request.Builder<Stamped>().url(url("/t"))
                .cacheMode(CACHE_MODE.ONLY_CACHE, "t", 0).parser((data, charset) -> new Stamped());
        long before = System.currentTimeMillis();
        send(builder, Stamped.class).await();
        long after = System.currentTimeMillis();
        // The wait makes a stamp taken at read time fall after "after", so the check proves the
        // stored time is kept.
        Thread.sleep(50);
        long stamp = send(builder, Stamped.class).await().result().cacheTimestamp;
        assertTrue(stamp >= before && stamp <= after);
    }
}

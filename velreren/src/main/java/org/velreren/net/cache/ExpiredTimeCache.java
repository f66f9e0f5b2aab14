/*
 * Looks up a request's cache entry and decides whether it is fresh. The rule has three steps:
 * permanent keys never expire, the request's own expiry time wins over the global one, and an
 * expiry time of zero or less means no limit. RequestQueue relies on it to choose between serving
 * from the cache and going to the network.
 */
package org.velreren.net.cache;

import org.velreren.net.HttpManager;
import org.velreren.net.Request;

/**
 * Holds the cache and the rule that tells whether a stored entry is still fresh for a request.
 */
public class ExpiredTimeCache {
    /**
     * Null until setCache is called; while it is null, every lookup misses.
     */
    private static Cache sCache;

    public static void setCache(Cache cache) {
        sCache = cache;
    }

    /**
     * @return the request's cached entry if it is fresh: its key is permanent, or its age is within
     * the request's expired time, else within the global one; with both 0 it never goes stale
     */
    public static Cache.Entry getFreshEntry(Request<?> request) {
        // Reading the field once means a concurrent setCache cannot change the cache between the
        // null check and the get.
        Cache cache = sCache;
        Cache.Entry entry = cache == null ? null : cache.get(request.getCacheKey());
        if (entry == null || HttpManager.getInstance().getPermanentKey().contains(request.getCacheKey())) {
            return entry;
        }
        // For example, with a request expiry of 0 and a global expiry of 60000, an entry stored 90
        // s ago is stale (90000 > 60000). With a request expiry of 120000 the same entry is fresh.
        long expired = request.getCacheExpiredTime() > 0 ? request.getCacheExpiredTime()
                : HttpManager.getInstance().getGlobalExpired();
        return expired <= 0 || System.currentTimeMillis() - entry.timestamp <= expired ? entry : null;
    }
}

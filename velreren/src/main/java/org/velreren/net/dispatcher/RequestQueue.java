/*
 * Takes requests in, decides where they run, and delivers their results. add registers a request
 * as in flight, gives it a sequence number, and may cancel it at once when it repeats a URL that
 * is already running. It then hands a RequestTask to the priority pool, or to the pingback pool.
 * The task serves a fresh cache entry when it can, goes to the network, stores the answer and
 * posts the result, and the delivery calls finish. start() has to run before the first request
 * that is not a pingback.
 */
package org.velreren.net.dispatcher;

import android.os.Handler;
import android.os.Process;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.velreren.net.Request;
import org.velreren.net.Response;
import org.velreren.net.adapter.NetworkResponse;
import org.velreren.net.cache.Cache;
import org.velreren.net.cache.ExpiredTimeCache;
import org.velreren.net.exception.HttpException;
import org.velreren.net.thread.ThreadPoolManager;

/**
 * Runs requests on a pool whose waiting line is ordered by priority then sequence; pingback
 * requests run on the pingback pool. Serves the cache mode, stores answers and delivers them.
 */
public class RequestQueue {
    private final Cache mCache;
    private final BasicNetwork mNetwork;
    private final int mMaxThreads;
    private final int mCoreThreads;
    /**
     * Incremented once per add, starting at 1, so later requests get larger numbers.
     */
    private final AtomicInteger mSequenceGenerator = new AtomicInteger();
    /** requests added and not yet finished */
    private final Set<Request<?>> mCurrentRequests = new HashSet<>();
    /**
     * Null until start() runs.
     */
    private ThreadPoolExecutor mExecutor;

    public RequestQueue(Cache cache, BasicNetwork network, int maxThreads, int coreThreads) {
        mCache = cache;
        mNetwork = network;
        mMaxThreads = maxThreads;
        mCoreThreads = coreThreads;
    }

    public void start() {
        // With an unbounded queue the executor only starts threads up to the core size, and other
        // tasks wait in priority order. Extra threads that sit idle for 60 s end. Tasks have to be
        // Comparable, which RequestTask is.
        mExecutor = new ThreadPoolExecutor(mCoreThreads, mMaxThreads, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    /** Lets queued and running requests finish, then ends this queue's threads. */
    public void stop() {
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
    }

    public <T> Request<T> add(Request<T> request) {
        request.setRequestQueue(this);
        request.setSequence(mSequenceGenerator.incrementAndGet());
        request.addMarker("add-to-queue");
        synchronized (mCurrentRequests) {
            // An ABORT request whose URL is already in flight is canceled and returned without
            // being queued, so it never runs and never calls back.
            if (request.getRepeatType() == Request.REPEATTYPE.ABORT) {
                for (Request<?> current : mCurrentRequests) {
                    if (current.getUrl().equals(request.getUrl())) {
                        request.cancel();
                        return request;
                    }
                }
            }
            mCurrentRequests.add(request);
        }
        RequestTask<T> task = new RequestTask<>(request);
        // Pingback requests skip this queue's priority order and run on the shared pool instead.
        if (request.isPingBack()) {
            ThreadPoolManager.getInstance().execute(task);
        } else {
            mExecutor.execute(task);
        }
        return request;
    }

    /**
     * Cancels every queued or running request whose tag equals the given one: no callback follows.
     */
    public void cancelAll(String tag) {
        // Canceling only marks the request; the task checks the mark when it starts and again
        // before delivery.
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                if (request.getTag().equals(tag)) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * Drops the request from the in-flight set, so a later ABORT request for the same URL can run.
     */
    public void finish(Request<?> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.remove(request);
        }
    }

    /**
     * Comparable so the priority queue can order tasks; the order comes entirely from
     * Request.compareTo.
     */
    private class RequestTask<T> implements Runnable, Comparable<RequestTask<T>> {
        private final Request<T> mRequest;

        RequestTask(Request<T> request) {
            mRequest = request;
        }

        @Override
        public int compareTo(RequestTask<T> other) {
            return mRequest.compareTo(other.mRequest);
        }

        @Override
        public void run() {
            // Pool threads are reused, so each task sets its own thread priority.
            Process.setThreadPriority(mRequest.getThreadPriority());
            // A request canceled while it was waiting never touches the cache or the network.
            if (mRequest.isCanceled()) {
                mRequest.finish("canceled-at-start");
                return;
            }
            if (mRequest.shouldCache()) {
                Cache.Entry entry = ExpiredTimeCache.getFreshEntry(mRequest);
                if (entry != null) {
                    try {
                        // A cached entry is parsed as a 200 answer with its stored headers, just
                        // like a body from the network.
                        Response<T> response = mRequest.parseNetworkResponse(new NetworkResponse(200,
                                entry.data, null, entry.data.length, entry.responseHeaders));
                        response.fromCache = true;
                        response.setCacheTimestamp(entry.timestamp);
                        // With CACHE_AND_NET the cached result is delivered as an intermediate
                        // one, and the network call still follows.
                        response.intermediate = mRequest.getCacheMode() == Request.CACHE_MODE.CACHE_AND_NET;
                        postResponse(response, null);
                        if (!response.intermediate) {
                            return;
                        }
                    } catch (Exception e) {
                        // A cache entry that fails to parse falls through to the network instead
                        // of failing the request.
                        mRequest.addMarker("cache-parse-failed");
                    }
                }
            }
            try {
                NetworkResponse networkResponse = mNetwork.performRequest(mRequest);
                Response<T> response = mRequest.parseNetworkResponse(networkResponse);
                // Only answers whose parse produced a cache entry are stored.
                if (mRequest.shouldCache() && response.cacheEntry != null) {
                    mCache.put(mRequest.getCacheKey(), response.cacheEntry);
                }
                postResponse(response, null);
            } catch (HttpException e) {
                postResponse(null, mRequest.parseNetworkError(e));
            } catch (Exception e) {
                // Other failures, such as a parse error or a failing converter, are wrapped so the
                // callback always gets an HttpException.
                postResponse(null, mRequest.parseNetworkError(new HttpException(e)));
            }
        }

        /**
         * Delivers on the request's looper, or on this thread with callBackOnWorkThread().
         */
        private void postResponse(final Response<T> response, final HttpException error) {
            Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    // Checking again here silences a request canceled during the network call;
                    // this is how cancelAll stops callbacks that are already in progress.
                    if (mRequest.isCanceled()) {
                        mRequest.finish("canceled-at-delivery");
                        return;
                    }
                    mRequest.markDelivered();
                    if (error != null) {
                        mRequest.deliverError(error);
                    } else {
                        mRequest.deliverResponse(response);
                    }
                    // An intermediate cache delivery leaves the request in flight; only the final
                    // delivery or an error finishes it.
                    if (error != null || !response.intermediate) {
                        mRequest.finish("done");
                    }
                }
            };
            if (mRequest.isCallBackOnWorkThread()) {
                delivery.run();
            } else {
                // Posts to the request's looper, so delivery runs on that thread and after this
                // task returns.
                new Handler(mRequest.getLooper()).post(delivery);
            }
        }
    }
}

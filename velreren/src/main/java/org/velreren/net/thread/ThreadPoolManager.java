/*
 * Holds one shared executor for pingback requests, apart from the network pool. buildThreadPool
 * must run before execute, or execute throws NullPointerException; both are synchronized, so a
 * task never meets a pool that is being swapped.
 */
package org.velreren.net.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pingback pool: requests whose URL is a pingback one run here, apart from the network pool.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private ThreadPoolExecutor mPingbackPool;

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * A rebuild shuts the old pool down; tasks it already queued still run, but it takes no new
     * ones.
     */
    public synchronized void buildThreadPool(int coreSize, int maxSize) {
        if (mPingbackPool != null) {
            mPingbackPool.shutdown();
        }
        // Idle threads above coreSize end after 60 seconds; the queue has no bound, so excess
        // tasks wait in it and no more than coreSize threads start.
        mPingbackPool = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public synchronized void execute(Runnable task) {
        mPingbackPool.execute(task);
    }
}

/*
 * Holds one request's timeouts and counts its retries. Each call to retry either grows all three
 * timeouts for the next try, or throws the last failure once the maximum is passed.
 */
package org.velreren.net.dispatcher;

import org.velreren.net.exception.HttpException;

/**
 * The timeouts and retries of one request. Each retry grows every timeout by timeout * multiplier.
 */
public class RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 10000;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    /**
     * The connect, read and write timeout (ms) of each policy created after it is set.
     */
    public static int sDefaultTimeOut = DEFAULT_TIMEOUT_MS;

    /**
     * Read when the policy is created, so a change to sDefaultTimeOut affects only policies
     * created later.
     */
    private int mCurrentConnectTimeout = sDefaultTimeOut;
    private int mCurrentReadTimeout = sDefaultTimeOut;
    private int mCurrentWriteTimeout = sDefaultTimeOut;
    private int mMaxRetryTimes = DEFAULT_MAX_RETRIES;
    /**
     * Counts the retries used; it is never reset, so one policy covers one request.
     */
    private int mCurrentRetryCount = 0;
    private float mBackoffMultiplier = DEFAULT_BACKOFF_MULT;
    private boolean mRetryOnSslError = false;
    private boolean mDnsHiJack = false;

    public void setCurrentConnectTimeout(int timeout) {
        mCurrentConnectTimeout = timeout;
    }

    public void setCurrentReadTimeout(int timeout) {
        mCurrentReadTimeout = timeout;
    }

    public void setCurrentWriteTimeout(int timeout) {
        mCurrentWriteTimeout = timeout;
    }

    public int getCurrentConnectTimeout() {
        return mCurrentConnectTimeout;
    }

    public int getCurrentReadTimeout() {
        return mCurrentReadTimeout;
    }

    public int getCurrentWriteTimeout() {
        return mCurrentWriteTimeout;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        mMaxRetryTimes = maxRetryTimes;
    }

    public void setBackoffMultiplier(float backoffMultiplier) {
        mBackoffMultiplier = backoffMultiplier;
    }

    public void setRetryOnSslError(boolean retryOnSslError) {
        mRetryOnSslError = retryOnSslError;
    }

    public boolean isRetryOnSslError() {
        return mRetryOnSslError;
    }

    public void setDnsHiJack(boolean dnsHiJack) {
        mDnsHiJack = dnsHiJack;
    }

    /**
     * @return true while nothing was changed from the defaults
     */
    public boolean isDefault() {
        // Compares against the DEFAULT_ constants, so a fresh policy counts as default only while
        // sDefaultTimeOut equals DEFAULT_TIMEOUT_MS; after a retry the grown timeouts make it
        // non-default.
        return mCurrentConnectTimeout == DEFAULT_TIMEOUT_MS && mCurrentReadTimeout == DEFAULT_TIMEOUT_MS
                && mCurrentWriteTimeout == DEFAULT_TIMEOUT_MS && mMaxRetryTimes == DEFAULT_MAX_RETRIES
                && mBackoffMultiplier == DEFAULT_BACKOFF_MULT && !mRetryOnSslError && !mDnsHiJack;
    }

    /**
     * Prepares the next try, with each timeout grown by timeout * multiplier.
     *
     * @throws HttpException the last failure, once the maximum of retries is passed
     */
    public void retry(HttpException error) throws HttpException {
        // The check uses the count before the increment. With the default maximum of 1, the first
        // failure gives 0 >= 1, which is false, so one retry follows; the second gives 1 >= 1 and
        // throws. A maximum of 0 never retries.
        if (mCurrentRetryCount++ >= mMaxRetryTimes) {
            throw error;
        }
        // With 10000 ms and a multiplier of 1, the timeout becomes 20000 and then 40000; the cast
        // drops any fraction, and a multiplier of 0 keeps the timeout as it is.
        mCurrentConnectTimeout += (int) (mCurrentConnectTimeout * mBackoffMultiplier);
        mCurrentReadTimeout += (int) (mCurrentReadTimeout * mBackoffMultiplier);
        mCurrentWriteTimeout += (int) (mCurrentWriteTimeout * mBackoffMultiplier);
    }
}

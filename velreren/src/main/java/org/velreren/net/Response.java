package org.velreren.net;

import org.velreren.net.cache.Cache;
import org.velreren.net.cache.ICacheTime;
import org.velreren.net.exception.HttpException;

public class Response<T> {
    /**
     * 强转后的返回数据(bean或者string)
     */
    public final T result;
    /**
     * 缓存实体(header和data)
     */
    public final Cache.Entry cacheEntry;

    /**
     * 请求失败时的错误
     */
    public final HttpException error;
    /**
     * Holds the HTTP status, or -1 when no status was available.
     */
    public final int statusCode;
    public final long contentLength;
    /**
     * True if this response was a soft-expired one and a second one MAY be coming.
     */
    public boolean intermediate = false;
    /**
     * Always initialised false here. Neither constructor sets it.
     */
    public boolean fromCache = false;

    /**
     * Returns a successful response containing the parsed result.
     */
    public static <T> Response<T> success(T result, Cache.Entry cacheEntry, int statusCode, long contentLength) {
        return new Response<T>(result, cacheEntry, statusCode, contentLength);
    }

    /**
     * Returns a failed response containing the given error and status code.
     */
    public static <T> Response<T> error(HttpException error, int statusCode) {
        return new Response<T>(error, statusCode);
    }

    /**
     * Whether or not this response is considered successful.
     */
    public boolean isSuccess() {
        // Success is decided only by the absence of an error, never by statusCode.
        return error == null;
    }

    /**
     * The success form always leaves error null, so isSuccess() is true even when statusCode is
     * not 2xx.
     */
    private Response(T result, Cache.Entry cacheEntry, int statusCode, long contentLength) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
        this.statusCode = statusCode;
        this.contentLength = contentLength;
    }

    /**
     * The failure form always has a null result and cacheEntry and a contentLength of 0.
     * statusCode is -1 when no HTTP status was received, as Request.execute does on exceptions.
     */
    private Response(HttpException error, int statusCode) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
        this.statusCode = statusCode;
        this.contentLength = 0;
    }

    /**
     * 如果返回的ResultBean恰好实现了ICacheTime的方法，那么默认设置时间的方法
     *
     * @param cacheTimestamp
     */
    public void setCacheTimestamp(long cacheTimestamp) {
        // Only results that implement ICacheTime receive the timestamp. Any other result type is
        // left untouched.
        if (result != null && result instanceof ICacheTime) {
            if (HttpLog.DEBUG) {
                HttpLog.d("Response setCacheTimestame:" + cacheTimestamp);
            }
            ((ICacheTime) result).setCacheTimestamp(cacheTimestamp);
        }
    }
}

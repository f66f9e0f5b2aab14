/*
 * Holds everything needed for one HTTP call: method, URL, headers, params, body encoding, cache
 * settings, retry policy, priority, converter and callback. A nested Builder collects these
 * settings, and build() hands them to the package-private constructor. sendRequest stores the
 * callback and passes the request to HttpManager for asynchronous dispatch. execute instead runs
 * it synchronously through HttpManager.execute and turns the NetworkResponse into a Response via
 * parseNetworkResponse. In a queue, compareTo orders requests by priority and then by sequence.
 * cancel clears the callback so that later deliveries do nothing, and finish removes the request
 * from its queue and flushes the marker log on the main thread.
 */
package org.velreren.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.velreren.net.adapter.NetworkResponse;
import org.velreren.net.cache.Cache;
import org.velreren.net.callback.BaseHttpCallBack;
import org.velreren.net.callback.IHttpCallback;
import org.velreren.net.convert.IResponseConvert;
import org.velreren.net.dispatcher.RequestQueue;
import org.velreren.net.dispatcher.RetryPolicy;
import org.velreren.net.exception.AuthFailureException;
import org.velreren.net.exception.HttpException;
import org.velreren.net.toolbox.HttpHeaderParser;

/**
 * T is the type the response is converted into; when T is exactly InputStream, the raw stream is
 * passed through without conversion and caching is forced off in Builder.build.
 */
public class Request<T> implements Comparable<Request<T>> {
    /**
     * An enumeration representing possible HttpMethod values 枚举类型代表了请求的方式
     */
    public enum Method {
        GET, POST, PUT, DELETE, HEAD
    }

    /**
     * 定义缓存模式
     * ONLY_NET: 不从缓存中取数据  CACHE_AND_NET :先将缓存的数据丢给业务层，然后再从网络上取数据
     * ONLY_CACHE:缓存不存在才去网络取数据
     */
    public enum CACHE_MODE {
        /**
         * shouldCache treats ONLY_CACHE and CACHE_AND_NET as cacheable only when a non-empty cache
         * key was given; ONLY_NET has its key cleared by Builder.cacheMode.
         */
        ONLY_NET, CACHE_AND_NET, ONLY_CACHE
    }

    /**
     * if repeat , add it to the repeat list, set the callback to nothing.
     * 如果重复的请求来了 就把回调设置为空
     */
    public enum REPEATTYPE {
        DEFAULT, ABORT
    }

    /**
     * 请求队列
     */
    private RequestQueue mRequestQueue;

    /**
     * 是否对服务器错误重试
     */
    private boolean shouldRetryServerErrors;

    /**
     * 缓存模式
     */
    private CACHE_MODE mCacheMode;


    /**
     * 超时重传
     */
    private RetryPolicy mRetryPolicy;

    /**
     * 监听回调
     */
    private IHttpCallback<T> mHttpCallback;

    /**
     * 请求的url
     */
    private String mUrl;

    /**
     * 请求缓存key
     */
    private String cacheKey;

    /**
     * 标签 当进行取消单个请求的时候，可以通过tag进行取消
     */
    private String mTag;

    /**
     * 缓存过期时间
     */
    private long expiredTime;

    /**
     * body的类型
     */
    private String mContentType = "";
    /**
     * 优先级
     */
    private Priority mPriority;

    /**
     * 请求队列的序列
     */
    private Integer mSequence;

    /**
     * 当前线程的优先级
     */
    private int mThreadPriority;

    /**
     * 是否取消
     */
    private boolean mCanceled = false;

    /**
     * 是否已经传递了
     */
    private boolean mResponseDelivered = false;

    /**
     * 请求方式
     */
    private final Method mMethod;

    /**
     * 编码格式
     */
    private String mParamEncode;

    /**
     * http的header
     */
    private Map<String, String> headers;

    /**
     * 参数
     */
    private Map<String, String> mParams;

    /**
     * 当前指定的转换器
     */
    private IResponseConvert<T> mConvert;

    /**
     * 缓存实体
     */
    private Cache.Entry mCacheEntry = null;

    /**
     * 日志
     */
    private final HttpLog.MarkerLog mEventLog = HttpLog.MarkerLog.ENABLED ? new HttpLog.MarkerLog() : null;

    /**
     * requst 所带的标签
     */
    private final int mDefaultTrafficStatsTag;

    /**
     * 模块名称
     */
    private String mModule = "";

    /**
     * Captured once in the constructor: the building thread's Looper, or the main Looper when that
     * thread has none.
     */
    private Looper mLooper;

    /**
     * 内部使用的标记,用来确定当前的请求是正常的请求还是pingback
     */
    private boolean isPingBack;

    /**
     * if callback to worker thread
     */
    private boolean runOnWorkThrad;

    /**
     * if autoAddParameter
     */
    private boolean autoAddSomeParam;

    /**
     * if auto add netSecurity parameter
     */
    private boolean autoAddNetSecParam;

    /**
     * json格式的body
     */
    private String mJsonBody = "";

    private REPEATTYPE mRepeatType = REPEATTYPE.DEFAULT;

    /**
     * generic type
     */
    private Class<T> genericType;

    public Looper getLooper() {
        return mLooper;
    }

    /**
     * The header map is copied, so later addHeader calls on this request do not touch the builder;
     * the params map is taken by reference and shared with the builder.
     */
    Request(Builder<T> builder, Class<T> genericType) {
        this.mMethod = builder.mMethod;
        this.mUrl = builder.mUrl;
        this.mRetryPolicy = builder.mRetryPolicy;
        this.mCacheMode = builder.mCacheMode;
        this.mTag = builder.mTag;
        // Computed from the URL given at build time only; reBuildUrl does not recompute it.
        this.mDefaultTrafficStatsTag = findDefaultTrafficStatsTag(this.mUrl);
        this.mPriority = builder.mPriority;
        this.headers = new HashMap<String, String>(builder.headers);
        this.mParamEncode = builder.mParmEncode;
        this.genericType = genericType;
        this.cacheKey = builder.cacheKey;
        this.expiredTime = builder.expiredTime;
        this.shouldRetryServerErrors = builder.mShouldRetryServerErrors;
        mLooper = (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        this.isPingBack = false;
        this.runOnWorkThrad = builder.runOnWorkThread;
        this.autoAddSomeParam = builder.autoAddSomeParam;
        this.autoAddNetSecParam = builder.autoAddNetSecParam;
        this.mConvert = builder.mConvert;
        this.mParams = builder.params;
        this.mRepeatType = builder.mRepeatType;
        this.mThreadPriority = Process.THREAD_PRIORITY_DEFAULT;
        // Runs after the builder headers are copied, so a Connection header set explicitly on the
        // builder wins over the keep-alive choice.
        addHeaderIfNotExist("Connection", builder.shouldKeepAlive ? "Keep-Alive" : "close");
    }

    /**
     * Also true when there is no retry policy at all; the value is shown in toString.
     */
    public boolean isDefault() {
        return mRetryPolicy == null || mRetryPolicy.isDefault();
    }

    public void setModule(String name) {
        // A null name is ignored, so mModule is never null.
        if (name != null) {
            mModule = name;
        }
    }

    public String getModule() {
        return mModule;
    }

    public IHttpCallback<T> getHttpCallBack() {
        return mHttpCallback;
    }

    public IResponseConvert<T> getConvert() {
        return mConvert;
    }

    public Class<T> getGenericType() {
        return genericType;
    }

    public boolean autoAddSomeParam() {
        return this.autoAddSomeParam;
    }

    public boolean autoAddNetSecurityParam() {
        return this.autoAddNetSecParam;
    }

    public boolean isCallBackOnWorkThread() {
        return this.runOnWorkThrad;
    }

    public boolean isStreamType() {
        // Compares class identity, so only exactly InputStream counts, not a subclass.
        return this.genericType == InputStream.class;
    }


    /**
     * 异步请求发送
     *
     * @param callBack 接口回调类
     */

    public void sendRequest(IHttpCallback<T> callBack) {
        // An empty URL is dropped before the callback is stored, so the caller gets no callback at
        // all.
        if (TextUtils.isEmpty(mUrl)) {
            HttpLog.e("request url is empty, so discard this request");
            return;
        }
        // The callback is stored before dispatch so that deliveries triggered by HttpManager can
        // find it.
        this.mHttpCallback = callBack;
        // 直接交给HttpManager去分发
        HttpManager.getInstance().sendRequest(this);
    }

    /**
     * 同步请求
     *
     * @return 返回一个Response
     */
    public Response<T> execute() {
        if (TextUtils.isEmpty(mUrl)) {
            HttpLog.e("request url is empty, so discard this request");
            // Unlike an error response, this returns null; callers must check for it.
            return null;
        }
        Response<T> response = null;
        try {
            NetworkResponse networkResponse = HttpManager.getInstance().execute(this);
            // Unsuccessful HTTP results become an error Response carrying the real status code.
            if (networkResponse.isSuccessful()) {
                response = parseNetworkResponse(networkResponse);
            } else {
                response = Response.<T>error(new HttpException(networkResponse), networkResponse.statusCode);
            }
        } catch (HttpException e) {
            // Thrown failures, including exceptions from the converter in parseNetworkResponse,
            // become an error Response with status code -1, wrapped in HttpException when needed.
            response = Response.<T>error(e, -1);
        } catch (Exception e) {
            response = Response.<T>error(new HttpException(e), -1);
        }
        return response;
    }


    public Method getMethod() {
        return mMethod;
    }


    public String getTag() {
        // Falls back to the URL when no tag is set; Builder.url already sets the tag to the URL
        // when it was empty.
        return TextUtils.isEmpty(mTag) ? getUrl() : mTag;
    }

    public int getTrafficStatsTag() {
        return mDefaultTrafficStatsTag;

    }

    /**
     * 计算生成请求的tag
     *
     * @param url
     *
     * @return
     */
    private static int findDefaultTrafficStatsTag(String url) {
        // Uses the hash of the URL's host, so every request to the same host shares a tag; an
        // empty URL, or one where Uri finds no host (for example, a string without a scheme),
        // yields 0.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String host = uri.getHost();
                if (host != null) {
                    return host.hashCode();
                }
            }
        }
        return 0;
    }

    public void addMarker(String tag) {
        // mEventLog is null when marker logging is disabled, so this guard also keeps the add call
        // from running on null.
        if (HttpLog.MarkerLog.ENABLED) {
            mEventLog.add(tag, Thread.currentThread().getId());
        }
    }


    /**
     * 添加头信息
     *
     * @param key
     * @param value
     */
    public void addHeader(String key, String value) {
        // Replaces any existing value for the key; an empty key or value is ignored.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            this.headers.put(key, value);
        }
    }

    public void addHeaderIfNotExist(String key, String value) {
        // Lookup is by exact key in a HashMap, so a differently cased header name counts as
        // absent.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && this.headers.get(key) == null) {
            this.headers.put(key, value);
        }
    }

    /**
     * 设置是否为pingback的标记
     *
     * @param isPingBack
     */
    public void setPingBack(boolean isPingBack) {
        this.isPingBack = isPingBack;
    }

    /**
     * 是否为pingback
     *
     * @return
     */
    public boolean isPingBack() {
        return isPingBack;
    }

    /**
     * 设置优先级Priority
     *
     * @param mPriority
     */
    public void setPriority(Priority mPriority) {
        this.mPriority = mPriority;
    }


    void setThreadPriority(int priority) {
        this.mThreadPriority = priority;
    }

    public int getThreadPriority() {
        return mThreadPriority;
    }

    /**
     * 整个请求结束 或者 请求被取消的时候 都会调用
     * 1. 从请求队列中删除
     * 2. 打印出当前 请求 所在时间段内的所有日志
     */
    public void finish(final String tag) {
        // Removal from the queue happens only if setRequestQueue was called; requests run through
        // execute may never have one.
        if (mRequestQueue != null) {
            mRequestQueue.finish(this);
        }
        if (HttpLog.MarkerLog.ENABLED) {
            // The thread id is read before posting, so the log records the calling thread rather
            // than the main thread.
            final long threadId = Thread.currentThread().getId();
            // Off the main thread, the final add and finish are posted to the main Looper, so
            // these final marker-log calls always happen on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mEventLog.add(tag, threadId);
                        mEventLog.finish(Request.this.toString());
                    }
                });
            } else {
                mEventLog.add(tag, threadId);
                mEventLog.finish(this.toString());
            }
        }
    }

    public void setRequestQueue(RequestQueue mRequestQueue) {
        this.mRequestQueue = mRequestQueue;
    }

    public final void setSequence(int sequence) {
        // Must be set before compareTo runs, because the comparison unboxes mSequence.
        mSequence = sequence;
    }

    public String getUrl() {
        return this.mUrl;
    }


	/**
	 * 重新设置请求的url, 空的url会被忽略
	 */
    public void reBuildUrl(String url) {
        // Only the URL changes; the tag and traffic stats tag keep the values derived from the
        // original URL.
        if (!TextUtils.isEmpty(url)) {
            this.mUrl = url;
        }
    }

    public String getCacheKey() {
        // Never returns null; a missing key reads as an empty string.
        return cacheKey == null ? "" : cacheKey;
    }

    public long getCacheExpiredTime() {
        return this.expiredTime;
    }

    /**
     * 设置当前请求的cache缓存 实体和header
     *
     * @param entry
     *
     * @return
     */
    public Request<T> setCacheEntry(Cache.Entry entry) {
        mCacheEntry = entry;

        return this;
    }

    public Cache.Entry getCacheEntry() {
        return mCacheEntry;
    }

    public void cancel() {
        // Dropping the callback is what silences the request: deliverResponse and deliverError
        // both check it for null, and nothing sets mCanceled back to false.
        mCanceled = true;
        mHttpCallback = null;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public Map<String, String> getHeaders() {
        // Returns the live map, so callers' changes affect what is sent.
        return this.headers;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public String getParamsEncoding() {
        return mParamEncode;
    }

    public void setParamEncode(String encode) {
        // Empty encodings are ignored, so the builder's value or the default UTF-8 stays.
        if (!TextUtils.isEmpty(encode)) {
            this.mParamEncode = encode;
        }

    }

    public String getBodyContentType() {
        // With no type set, the default is form encoding with the params charset, for example
        // "application/x-www-form-urlencoded; charset=UTF-8".
        if (TextUtils.isEmpty(mContentType)) {
            return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
        } else if (mContentType.contains("application/json")) {
            return "application/json; charset=" + getParamsEncoding();
        } else {
            return mContentType;
        }
    }

    /**
     * 设置body type
     */
    public void setBodyContentType(String contentType) {
        if (!TextUtils.isEmpty(contentType)) {
            this.mContentType = contentType;
        }
    }

    /**
     * 设置 json格式
     */
    public void setJsonBody(String requestBody) {
        if (!TextUtils.isEmpty(requestBody)) {
            this.mJsonBody = requestBody;
        }
    }

    public byte[] getBody() throws AuthFailureException {
        // A JSON body is encoded with the params charset; mJsonBody starts as an empty string, so
        // without setJsonBody this yields an empty array rather than null.
        if (getBodyContentType().contains("application/json")) {
            // Charset.forName throws an unchecked exception for an unknown or illegal encoding
            // name.
            return mJsonBody.getBytes(Charset.forName(getParamsEncoding()));
        } else {
            Map<String, String> params = getParams();
            if (params != null && params.size() > 0) {
                return encodeParameters(params, getParamsEncoding());
            }
            // Form requests with no params send no body.
            return null;
        }
    }

    /**
     * 参数拼接
     *
     * @param params
     * @param paramsEncoding
     *
     * @return
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        // Each pair is written as key=value followed by '&', so the result keeps a trailing '&';
        // for example, {a: "1 2"} gives "a=1+2&", because URLEncoder turns a space into '+'. Pair
        // order follows the map's iteration order.
        StringBuilder encodeParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodeParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodeParams.append('=');
                encodeParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodeParams.append('&');
            }

            return encodeParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // The checked encoding exception is rethrown unchecked, so getBody only declares
            // AuthFailureException.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    public final boolean shouldCache() {
        // Requires both a caching mode and a non-empty key; streams never qualify, because build
        // forces ONLY_NET for them.
        return (mCacheMode == CACHE_MODE.ONLY_CACHE || mCacheMode == CACHE_MODE.CACHE_AND_NET)
                && !TextUtils.isEmpty(cacheKey);
    }

    public final CACHE_MODE getCacheMode() {
        return mCacheMode;
    }

    public enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    public Priority getPriority() {
        return mPriority;
    }

    public final int getTimeoutMs() {
        // Reports the policy's current connect timeout only, not the read or write timeout.
        return mRetryPolicy.getCurrentConnectTimeout();
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public REPEATTYPE getRepeatType() {
        return mRepeatType;
    }

    /**
     * 当前请求的状态需要标记为, 请求已经结束
     */
    public void markDelivered() {
        // Set once the response has been handed over; nothing in this class clears it.
        mResponseDelivered = true;
    }

    public boolean hasHadResponseDelivered() {
        return mResponseDelivered;
    }

    /**
     * 解析网络结果 这里应该通过 {@link Response#success(Object, Cache.Entry, int, long)}
     * 返回一个Response
     *
     * @param response The raw {@link NetworkResponse} from the
     *                 network
     *
     * @return The response resource that should be delivered.
     */
    public Response<T> parseNetworkResponse(NetworkResponse response) throws Exception {
        // Stream requests skip conversion: response.content is cast to T unchecked and returned
        // with the parsed cache headers.
        if (this.isStreamType()) {
            // stream
            return Response.success((T) response.content, HttpHeaderParser.parseCacheHeaders(response),
                    response.statusCode, response.contentLength);
        } else {
            // otherwise
            if (mConvert !=null) {
                // The builder-supplied converter decodes the bytes using the charset that
                // HttpHeaderParser reads from the response headers.
                T parsed = mConvert.convert(response.data,HttpHeaderParser.parseCharset(response.headers));
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response), response.statusCode,
                        response.contentLength);
            } else {
                // Without a builder converter, HttpManager is asked for one matching genericType;
                // exceptions from either converter propagate to the caller.
                IResponseConvert<T> realConvert = HttpManager.getInstance().getConvert(null, genericType);
                T parsed = realConvert.convert(response.data,HttpHeaderParser.parseCharset(response.headers));
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response), response.statusCode,
                        response.contentLength);
            }
        }
    }

    public HttpException parseNetworkError(HttpException error) {
        // Records the error with HttpManager and returns the same instance unchanged.
        HttpManager.getInstance().addHttpException(this, error);
        return error;
    }

    public boolean shouldRetryServerErrors() {
        return this.shouldRetryServerErrors;
    }

    /**
     * 回调HttpCallBack 注意异常捕获
     *
     * @param response The parsed response returned by
     *                 {@link #parseNetworkResponse(NetworkResponse)}
     */
    public void deliverResponse(Response<T> response) {
        if (this.mHttpCallback != null && response != null) {
            try {
                // A BaseHttpCallBack receives the whole Response, with status code, cache entry
                // and error, while other callbacks get only the result.
                if (this.mHttpCallback instanceof BaseHttpCallBack) {
                    BaseHttpCallBack<T> callback = (BaseHttpCallBack<T>) this.mHttpCallback;
                    callback.onResponse(response);
                } else {
                    this.mHttpCallback.onResponse(response.result);
                }
            } catch (Exception e) {
                // Exceptions thrown by the callback are caught and printed here, so they do not
                // reach the dispatching code.
                e.printStackTrace();
            }
        }
    }

    /**
     * 失败的回调
     *
     * @param error
     */
    public void deliverError(HttpException error) {
        if (mHttpCallback != null) {
            // This call is not wrapped in a try block, so an exception from onErrorResponse
            // propagates to the caller.
            mHttpCallback.onErrorResponse(error);
        }
    }

    /**
     * 请求优先级比较
     * 高优先级会放在前面
     * 相同的优先级则序列号小的在前面
     */
    @Override
    public int compareTo(@NonNull Request<T> other) {
        // Both priorities are read through getPriority, so setPriority changes take effect on the
        // next comparison.
        Priority left = this.getPriority();
        Priority right = other.getPriority();

        // For different priorities, a higher ordinal sorts first: this HIGH (2) against LOW (0)
        // gives 0 - 2 = -2. For equal priorities, a lower sequence sorts first: 3 against 5 gives
        // -2.
        return left == right ?
                this.mSequence - other.mSequence :
                right.ordinal() - left.ordinal();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // This string is the label that finish passes to the marker log.
        sb.append("mCanceled:").append(mCanceled ? "[YES] " : "[NO] ").append(" url:").append(getUrl())
                .append(" priority:").append(getPriority()).append(" seqence:").append(mSequence).append(" module:")
                .append(mModule).append(" method:").append(mMethod.name()).append(" isDefault:").append(isDefault());

        return sb.toString();
    }

    /**
     * Defaults are GET, ONLY_NET, NORMAL priority, UTF-8 params, a fresh RetryPolicy, keep-alive
     * on, and automatic params on.
     */
    public static class Builder<T> {
        public static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
        /**
         * method. default is GET.
         */
        private Method mMethod = Method.GET;

        /**
         * request url
         */
        private String mUrl;

        /**
         * cache mode
         */
        private CACHE_MODE mCacheMode = CACHE_MODE.ONLY_NET;

        /**
         * cache key
         */
        private String cacheKey;

        /**
         * expiredTime
         */
        private long expiredTime;

        /**
         * should Retry service error
         */
        private boolean mShouldRetryServerErrors = false;

        /**
         * retry policy
         */
        private RetryPolicy mRetryPolicy = new RetryPolicy();

        /**
         * priority
         */
        private Priority mPriority = Priority.NORMAL;

        /**
         * param encode
         */
        private String mParmEncode = DEFAULT_PARAMS_ENCODING;

        /**
         * request header
         */
        private Map<String, String> headers = new HashMap<String, String>(3);

        /**
         * request param
         */
        private Map<String, String> params;

        /**
         * callback whether to worker thread. you can check result by {@link Response#isSuccess}
         */
        private boolean runOnWorkThread = false;

        /**
         * 添加有一些默认参数
         */
        private boolean autoAddSomeParam = true;

        /**
         * Off unless autoAddNetSecurityParams is called; the request exposes it through
         * autoAddNetSecurityParam.
         */
        private boolean autoAddNetSecParam = false;

        /**
         * 标签 当进行取消单个请求的时候，可以通过tag进行取消
         */
        private String mTag = "";

        private REPEATTYPE mRepeatType = REPEATTYPE.DEFAULT;

        /**
         * When left null, parseNetworkResponse asks HttpManager for a converter by the generic
         * type.
         */
        private IResponseConvert<T> mConvert;

        /**
         * Chooses the value of the Connection header, Keep-Alive or close, that the request
         * constructor adds when none was set.
         */
        private boolean shouldKeepAlive = true;
        /**
         * default constructor
         */
        public Builder() {

        }

        /**
         * set tag for cancel
         *
         * @param tag
         *
         * @return
         */
        public Builder<T> tag(String tag) {
            // Overwrites a tag that url() derived from the URL; if tag is called before url(),
            // url() keeps this tag.
            this.mTag = tag;

            return this;
        }

        /**
         * if you concer about whether there is dns hijack, then call this set it true
         * @param antiDnsHijack
         *
         * @return
         */
        public Builder<T> antiDnsHiJack(boolean antiDnsHijack) {
            if (mRetryPolicy!=null) {
                // Only forwards the flag to the retry policy; what it changes is decided there.
                mRetryPolicy.setDnsHiJack(antiDnsHijack);
            }

            return this;
        }

        /**
         * request url
         *
         * @param url
         */
        public Builder<T> url(String url) {
            if (url == null) {
               // In debug builds a null URL throws; otherwise it is logged and stored, so
               // sendRequest and execute later discard the request.
               if (HttpLog.DEBUG) {
                   throw new NullPointerException("url==null");
               }else {
                   HttpLog.e("url==null");
                   this.mUrl = url;
                   return this;
               }
            }

            if (url.length() == 0) {
                // An empty URL gets the same treatment: it throws in debug builds and is stored
                // and later discarded otherwise.
                if (HttpLog.DEBUG) {
                    throw new IllegalArgumentException("url length==0");
                }else {
                    HttpLog.e("url length==0");
                    this.mUrl = url;
                    return this;
                }
            }

            if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                url = "http:" + url.substring(3);
            } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                url = "https:" + url.substring(4);
            }

            String finalUrl;
            if (!url.startsWith("http")) {
                finalUrl = "http://" + url;
            } else {
                finalUrl = url;
            }

            this.mUrl = finalUrl;
            // 默认的tag是url
            if (TextUtils.isEmpty(this.mTag)) {
                this.mTag = finalUrl;
            }
            return this;
        }

        /**
         * method. default is GET.
         */
        public Builder<T> method(Method method) {
            this.mMethod = method;

            return this;
        }

        /**
         * cacheMode
         *
         * @param cacheMode
         * @param cacheKey
         * @param expiredTime
         */
        public Builder<T> cacheMode(CACHE_MODE cacheMode, String cacheKey, long expiredTime) {
            this.mCacheMode = cacheMode;
            this.expiredTime = expiredTime;
            this.cacheKey = cacheKey;
            // ONLY_NET clears the key and expiry, so shouldCache returns false and no stale key is
            // kept.
            if (cacheMode == CACHE_MODE.ONLY_NET) {
                this.expiredTime = 0;
                this.cacheKey = "";
            }

            return this;
        }

        /**
         * should Retry service error
         *
         * @param retry
         */
        public Builder<T> shouldRetryServerErrors(boolean retry) {
            mShouldRetryServerErrors = retry;

            return this;
        }

        /**
         * priority
         *
         * @param priority
         */
        public Builder<T> priority(Priority priority) {
            this.mPriority = priority;

            return this;
        }

        /**
         * param encode
         *
         * @param encode
         */
        public Builder<T> paramEncode(String encode) {
            if (!TextUtils.isEmpty(encode)) {
                this.mParmEncode = encode;
            }

            return this;
        }

        /**
         * connectTimeOut ms
         */
        public Builder<T> connectTimeOut(int connectTimeOut) {
            // Non-positive values are ignored, so the policy's own timeout stays.
            if (connectTimeOut > 0)
                mRetryPolicy.setCurrentConnectTimeout(connectTimeOut);

            return this;
        }

        /**
         * readTimeOut ms
         */
        public Builder<T> readTimeOut(int readTimeOut) {
            if (readTimeOut > 0)
                mRetryPolicy.setCurrentReadTimeout(readTimeOut);
            return this;
        }

        /**
         * writeTimeOut ms
         */
        public Builder<T> writeTimeOut(int writeTimeOut) {
            if (writeTimeOut > 0)
                mRetryPolicy.setCurrentWriteTimeout(writeTimeOut);
            return this;
        }

        /**
         * max retry
         *
         * @param maxRetryCount
         */
        public Builder<T> maxRetry(int maxRetryCount) {
            if (mRetryPolicy != null) {
                // The count is passed on without a range check.
                mRetryPolicy.setMaxRetryTimes(maxRetryCount);
            }

            return this;
        }

        public Builder<T> retryOnSslError(boolean retryOnSslError) {
            if (mRetryPolicy != null) {
                mRetryPolicy.setRetryOnSslError(retryOnSslError);
            }

            return this;
        }

        /**
         * add header
         *
         * @param key
         * @param value
         */
        public Builder<T> addHeader(String key, String value) {
            // Builder headers are copied into the request at build time, and an empty key or value
            // is ignored.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                this.headers.put(key, value);
            }
            return this;
        }

        /**
         * if you'd like to send the @param key-value pairs, call add follow
         * it's a very normal use case can be used in post
         *
         *
         * if with jsonParser, params is jsonObject
         */
        public Builder<T> addParam(String key, String value) {
            // An empty key is ignored, while a null or empty value is stored as "", so keys are
            // kept even without a value.
            if (!TextUtils.isEmpty(key)) {
                if (TextUtils.isEmpty(value)) {
                    value = "";
                }
                // The map is created lazily, so getParams on the request returns null if addParam
                // never succeeded.
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                this.params.put(key, value);
            }
            return this;
        }

        /**
         * 设置退避乘数
         *
         * @param backoffMultiplier
         *
         * @return
         */
        public Builder<T> backoffMultiplier(float backoffMultiplier) {
            // Only values strictly between 0 and 1 are applied: 0.5 is set, while 0 and 1.5 are
            // ignored.
            if (backoffMultiplier > 0 && backoffMultiplier < 1) {
                mRetryPolicy.setBackoffMultiplier(backoffMultiplier);
            }
            return this;
        }

        /**
         * 设置超时时间
         *
         * @param connectTimeOut
         * @param readTimeOut
         * @param writeTimeOut
         */
        public Builder<T> timeOut(int connectTimeOut, int readTimeOut, int writeTimeOut) {
            // Each timeout is applied independently, so passing 0 for one keeps its current value
            // while the others change.
            if (connectTimeOut > 0) {
                mRetryPolicy.setCurrentConnectTimeout(connectTimeOut);
            }
            if (readTimeOut > 0) {
                mRetryPolicy.setCurrentReadTimeout(readTimeOut);
            }
            if (writeTimeOut > 0)
                mRetryPolicy.setCurrentWriteTimeout(writeTimeOut);
            return this;
        }

        /**
         * parser
         *
         * @param convert
         */
        public Builder<T> parser(IResponseConvert<T> convert) {
            this.mConvert = convert;
            return this;
        }

        /**
         * if you want callback to worker thread
         */
        public Builder<T> callBackOnWorkThread() {
            // Read back through isCallBackOnWorkThread; it can only be switched on.
            this.runOnWorkThread = true;
            return this;
        }

        /**
         * if you want to control request params by yourself, you could disable it, but it's not recommended
         */
        public Builder<T> disableAutoAddParams() {
            // Clears the flag read by autoAddSomeParam; it cannot be switched back on.
            this.autoAddSomeParam = false;
            return this;
        }

        /**
         * if you want add some parameters to prevent net hijack, you could auto add it
         */
        public Builder<T> autoAddNetSecurityParams() {
            this.autoAddNetSecParam = true;
            return this;
        }

        /**
         * 如果发生了重复请求  {@link REPEATTYPE #ABORT} 会将后面的请求回调置为空 适合稍微耗时的请求，但后一个请求时间要迟于前一个  例如签到接口
         * {@link REPEATTYPE #DEFAULT} 默认处理  适合屏幕一进来就请求的接口  看场景使用
         *
         * @param repeatType
         *
         * @return
         */
        public Builder<T> repeatType(REPEATTYPE repeatType) {
            // ABORT is read back through getRepeatType.
            this.mRepeatType = repeatType;
            return this;
        }

        public Builder<T> shouldKeepAlive(boolean shouldKeepAlive) {
            this.shouldKeepAlive = shouldKeepAlive;
            return this;
        }

        /**
         * build Request
         */
        public Request<T> build(@NonNull Class<T> genericType) {
            // Stream requests are forced to ONLY_NET with an empty key and zero expiry, overriding
            // any earlier cacheMode call, because a stream cannot be stored.
            if (genericType == InputStream.class) {
                this.cacheMode(CACHE_MODE.ONLY_NET, "", 0l);
            }
            return new Request<T>(this, genericType);
        }
    }
}

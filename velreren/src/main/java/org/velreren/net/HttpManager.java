/*
 * Holds one process-wide HTTP setup. A Builder collects cache, thread-pool, certificate, converter
 * and URL-rule settings, and initHttpEnvironment copies them into the singleton, builds the
 * network stack, disk cache and request queue, and starts the queue. After that, sendRequest tags
 * each request by URL prefix and adds it to the queue, while execute runs a request on the calling
 * thread through the same network. sendRequest and addInterceptor need initHttpEnvironment to have
 * run first. getConvert walks the converter list that the Builder built.
 */
package org.velreren.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.velreren.net.adapter.NetworkResponse;
import org.velreren.net.cache.Cache;
import org.velreren.net.cache.DiskBasedCache;
import org.velreren.net.cache.ExpiredTimeCache;
import org.velreren.net.callback.IStatisticsCallback;
import org.velreren.net.convert.BuildInConvertFactory;
import org.velreren.net.convert.ConvertFactory;
import org.velreren.net.convert.IResponseConvert;
import org.velreren.net.dispatcher.BasicNetwork;
import org.velreren.net.dispatcher.IHttpInterceptor;
import org.velreren.net.dispatcher.RequestQueue;
import org.velreren.net.dispatcher.RetryPolicy;
import org.velreren.net.exception.HttpException;
import org.velreren.net.httpengine.impl.OkHttpStackThirdX;
import org.velreren.net.thread.ThreadPoolManager;

public class HttpManager {

    /**
     * Holder idiom: this nested class is loaded, and INSTANCE created, only on the first
     * getInstance call, and class initialisation makes that creation happen once.
     */
    private static class SingleHolder {
        @SuppressLint("StaticFieldLeak")
        private static final HttpManager INSTANCE = new HttpManager();
    }

    public static HttpManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    private Context                             mGlobalContext;
    private Cache                               mCache;
    private RequestQueue                        mRequestQueue;
    private BasicNetwork                        mNetwork;
    private List<ConvertFactory>                mConvertFactories;
    private long                                mGlobalExpired      = 0L;
    /**
     * Set to true at the end of initHttpEnvironment; sendRequest and addInterceptor check it
     * before touching the queue or network.
     */
    private AtomicBoolean                       hasInit             = new AtomicBoolean(false);
    private IStatisticsCallback                 mStatisticsCallback;
    /**
     * URL prefixes copied from the Builder in initHttpEnvironment and matched with startsWith in
     * sendRequest.
     */
    private final Set<String>                   pingbackUrls        = new HashSet<>();
    private final Set<String>                   whiteListUrls       = new HashSet<>();
    /**
     * When true, requests whose URL matches no white-list prefix run at background thread
     * priority.
     */
    private boolean                             enableWhiteList     = false;
    /**
     * Maps a URL prefix to the priority given to matching requests.
     */
    private final Map<String, Request.Priority> priorityMap         = new HashMap<>();
    private final Set<String>                   permanentCacheKey   = new HashSet<>();

    public void setGlobalExpired(long globalExpired) {
        if (HttpLog.DEBUG)
            HttpLog.d("setGlobalExpired:%4d", globalExpired);
        mGlobalExpired = globalExpired;
    }

    public long getGlobalExpired() {
        return mGlobalExpired;
    }

    public void setGlobalTimeOut(int globalTimeOut) {
        if (HttpLog.DEBUG)
            HttpLog.d("setGlobalTimeOut:%4d", globalTimeOut);
        // Non-positive values are ignored, so the static default in RetryPolicy keeps its old
        // value. A positive value replaces that shared default for the whole process.
        if (globalTimeOut > 0) {
            RetryPolicy.sDefaultTimeOut = globalTimeOut;
        }
    }

    public void clearCache() {
        clearCache(null);
    }

    /**
     * Clears the active cache. If given a directory that exists, it also opens a separate
     * DiskBasedCache over it with the default size, only to clear it. Any exception is only
     * logged.
     */
    public void clearCache(File cache_dir) {
        try {
            if (mCache != null) {
                mCache.clear();
            }
            if (cache_dir != null) {
                if (cache_dir.exists()) {
                    Cache oldCache = new DiskBasedCache(cache_dir, Builder.DEFAULT_CACHE_SIZE);
                    oldCache.clear();
                }
            }
        } catch (Exception e) {
            HttpLog.e("clear http cache exception");
        }
    }

    public long getCacheSize() {
        if (mCache != null)
            return mCache.getSize();
        // Before initHttpEnvironment there is no cache, so the size reads as zero.
        return 0;
    }

    /**
     * cacheDir is required. The URL sets, priority map and permanent keys are added to, not
     * replaced, so calling this again keeps earlier rules alongside the new ones.
     */
    public void initHttpEnvironment(Context mContext, Builder builder) {
        if (builder.cacheDir == null) {
            throw new NullPointerException("cacheDir is null!");
        }
        mGlobalContext = mContext.getApplicationContext();
        mConvertFactories = builder.mConvertFactories;
        pingbackUrls.addAll(builder.pingBackUrl);
        whiteListUrls.addAll(builder.whiteListUrl);
        permanentCacheKey.addAll(builder.permanentCacheKey);
        priorityMap.putAll(builder.priorityMap);
        mStatisticsCallback = builder.mStatisticsCallback;
        // The OkHttp-based stack is given the Builder itself, which carries the certificate
        // streams, the password and onlyProxy.
        mNetwork = new BasicNetwork(new OkHttpStackThirdX(mContext, builder));
        mCache = new DiskBasedCache(builder.cacheDir, builder.cacheSize);
        // On re-initialisation the previous queue is stopped before it is replaced, so its workers
        // do not keep running beside the new queue.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        mRequestQueue = new RequestQueue(mCache, mNetwork, builder.maxNetThreadNum, builder.coreNetThreadNum);
        // ExpiredTimeCache is pointed at the same disk cache the request queue uses.
        ExpiredTimeCache.setCache(mCache);
        ThreadPoolManager.getInstance().buildThreadPool(builder.corePingBackThreadNum, builder.maxPingbackThreadNum);
        mRequestQueue.start();
        // Set only after the queue has started, so a request is accepted only once the queue
        // exists and is running.
        hasInit.set(true);
    }

    public void addHttpException(Request<?> mRequest, HttpException e) {
        if (mStatisticsCallback != null) {
            mStatisticsCallback.onHttpRequestError(mRequest, e);
        }
    }

    public Context getContext() {
        return mGlobalContext;
    }

    /**
     * If initialisation has not happened, the call returns quietly and nothing is delivered to the
     * request.
     */
    protected final void sendRequest(Request mRequest) {
        if (!hasInit.get()) {
            if (HttpLog.DEBUG)
                HttpLog.e("HttpManager has not init!");
            return;
        }
        try {
            // Only the first matching prefix counts, and HashSet iteration order, not insertion
            // order, decides which prefix that is.
            for (String url : pingbackUrls) {
                if (url != null && mRequest.getUrl().startsWith(url)) {
                    mRequest.setPingBack(true);
                    break;
                }
            }
            for (String url : priorityMap.keySet()) {
                if (url != null && mRequest.getUrl().startsWith(url)) {
                    mRequest.setPriority(priorityMap.get(url));
                    break;
                }
            }
            // The white list only lowers thread priority. A request outside it is still sent.
            if (enableWhiteList) {
                boolean isInWhiteList = false;
                for (String url : whiteListUrls) {
                    if (url != null && mRequest.getUrl().startsWith(url)) {
                        isInWhiteList = true;
                        break;
                    }
                }
                if (!isInWhiteList) {
                    mRequest.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
            }

            mRequestQueue.add(mRequest);
        } catch (Exception e) {
            HttpLog.e("HttpManager sendRequest error!");
            if (HttpLog.DEBUG) {
                e.printStackTrace();
            }
            mRequest.deliverError(new HttpException(e));
        }
    }

    /**
     * Bypasses the queue and cache. An HttpException that carries a network response is turned
     * into a normal return of that response; otherwise the exception propagates. Returns null when
     * the network has not been built yet.
     */
    public NetworkResponse execute(Request mRequest) throws HttpException {
        NetworkResponse response = null;
        if (mNetwork != null) {
            try {
                response = mNetwork.performRequest(mRequest);
            } catch (HttpException e) {
                if (e.getNetworkResponse() != null)
                    response = e.networkResponse;
                else {
                    throw e;
                }
            }
        }
        return response;
    }

    /**
     * Unlike sendRequest, this fails loudly before initialisation, because mNetwork would still be
     * null.
     */
    public void addInterceptor(IHttpInterceptor mInterceptor) {
        if (!hasInit.get()) {
            throw new IllegalStateException("HttpManager has not init!");
        }
        mNetwork.addInterceptor(mInterceptor);
    }

    public void enableWhiteList(boolean enable) {
        this.enableWhiteList = enable;
    }

    /**
     * Exceptions, including the one raised when no queue exists yet, are printed and swallowed.
     */
    public void cancelRequestByTag(String tag) {
        try {
            mRequestQueue.cancelAll(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first converter for clazz from the factories after skipPast. indexOf gives -1
     * for null or an absent skipPast, so start becomes 0 and every factory is tried. For example,
     * with [built-in, A] and skipPast set to built-in, start is 1 and only A is asked. If nothing
     * matches it returns null, and debug builds log the skipped and tried factories.
     */
    public <T> IResponseConvert<T> getConvert(ConvertFactory skipPast, Class<T> clazz) {
        final int start = mConvertFactories.indexOf(skipPast) + 1;
        final int count = mConvertFactories.size();
        for (int i = start; i < count; i++) {
            IResponseConvert<T> converter = mConvertFactories.get(i).getConvert(clazz);
            if (converter != null) {
                return converter;
            }
        }
        if (HttpLog.DEBUG) {
            StringBuilder builder = new StringBuilder("Could not locate response converter for ")
                    .append(clazz.getName()).append(".\n");
            if (skipPast != null) {
                builder.append("  Skipped:");
                for (int i = 0; i < start; i++) {
                    builder.append("\n   * ").append(mConvertFactories.get(i).getClass().getName());
                }
                builder.append('\n');
            }
            builder.append("  Tried:");
            for (int i = start; i < count; i++) {
                builder.append("\n   * ").append(mConvertFactories.get(i).getClass().getName());
            }
            HttpLog.d(builder.toString());
        }
        return null;
    }

    /**
     * Returns the live set rather than a copy, so changes made by callers affect it.
     */
    public Set<String> getPermanentKey() {
        return permanentCacheKey;
    }

    /**
     * Collects settings for initHttpEnvironment. Each setter returns this for chaining, and the
     * set and map adders merge into existing values while ignoring null or empty input.
     */
    public static class Builder {

        private static final int DEFAULT_CORE_NET_POOL_SIZE    = 4;
        private static final int DEFAULT_MAX_NET_POOL_SIZE     = 20;
        private static final int DEFAULT_CORE_PINGBACK_POOL_SIZE = 4;
        private static final int DEFAULT_MAX_PINGBACK_POOL_SIZE = 30;
        /**
         * 7 MiB. clearCache also uses this size when it opens a cache over another directory.
         */
        private static final int DEFAULT_CACHE_SIZE            = 7 * 1024 * 1024;

        private File                   cacheDir;
        private int                    cacheSize;
        private int                    maxNetThreadNum;
        private int                    coreNetThreadNum;
        private int                    maxPingbackThreadNum;
        private int                    corePingBackThreadNum;
        private InputStream            bksFile;
        private String                 password;
        private InputStream[]          mCertificate;
        private IStatisticsCallback    mStatisticsCallback;
        private HashSet<String>        pingBackUrl;
        private HashSet<String>        whiteListUrl;
        private Map<String, Request.Priority> priorityMap;
        private HashSet<String>        permanentCacheKey;
        private List<ConvertFactory>   mConvertFactories;
        /**
         * Public flag, false by default, that reaches the HTTP stack together with the Builder.
         */
        public  boolean                onlyProxy            = false;

        /**
         * The built-in converter always sits first in the list, so factories added later are asked
         * after it by getConvert.
         */
        public Builder() {
            int cpuCount = getCPUCount();
            this.cacheSize = DEFAULT_CACHE_SIZE;
            this.maxNetThreadNum = (cpuCount * 3 + 3);
            this.maxPingbackThreadNum = (cpuCount * 2);
            this.mConvertFactories = new ArrayList<>();
            mConvertFactories.add(BuildInConvertFactory.create());
            this.bksFile = null;
            this.password = null;
            this.mCertificate = null;
            this.pingBackUrl = new HashSet<>(0);
            this.whiteListUrl = new HashSet<>(0);
            this.priorityMap = new HashMap<>(0);
            this.permanentCacheKey = new HashSet<>(0);
            // These assignments run last, so the pool sizes start at the fixed defaults: 4 core
            // and 20 max for network threads, and 4 and 30 for pingback threads.
            this.maxNetThreadNum = DEFAULT_MAX_NET_POOL_SIZE;
            this.coreNetThreadNum = DEFAULT_CORE_NET_POOL_SIZE;
            this.maxPingbackThreadNum = DEFAULT_MAX_PINGBACK_POOL_SIZE;
            this.corePingBackThreadNum = DEFAULT_CORE_PINGBACK_POOL_SIZE;
        }

        private int getCPUCount() {
            int ret = Runtime.getRuntime().availableProcessors();
            // Clamps the processor count: below 2 becomes 4 and above 8 becomes 8. So 1 core gives
            // 4, 6 cores give 6, and 12 cores give 8.
            ret = ret < 2 ? 4 : ret > 8 ? 8 : ret;
            return ret;
        }

        public Builder cacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder cacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder netThreadPoolSize(int coreNetThreadNum, int maxNetThreadNum) {
            this.maxNetThreadNum = maxNetThreadNum;
            this.coreNetThreadNum = coreNetThreadNum;
            return this;
        }

        public Builder pingbackThreadPoolSize(int corePingBackThreadNum, int maxPingbackThreadNum) {
            this.maxPingbackThreadNum = maxPingbackThreadNum;
            this.corePingBackThreadNum = corePingBackThreadNum;
            return this;
        }

        public Builder addConvertFactory(ConvertFactory mConvertFactory) {
            if (mConvertFactory != null)
                mConvertFactories.add(mConvertFactory);
            return this;
        }

        /**
         * A null or empty argument leaves any earlier certificates in place.
         */
        public Builder beliveCertificate(InputStream... certificate) {
            if (certificate != null && certificate.length > 0)
                this.mCertificate = certificate;
            return this;
        }

        /**
         * Needs both a stream and a non-empty password; otherwise the call changes nothing.
         */
        public Builder selfCertificate(InputStream bksStream, String password) {
            if (bksStream != null && !TextUtils.isEmpty(password)) {
                this.bksFile = bksStream;
                this.password = password;
            }
            return this;
        }

        public Builder statisticsCallback(IStatisticsCallback callback) {
            this.mStatisticsCallback = callback;
            return this;
        }

        public Builder addPingBackUrl(HashSet<String> pingbackUrls) {
            if (pingbackUrls != null && pingbackUrls.size() > 0) {
                this.pingBackUrl.addAll(pingbackUrls);
            }
            return this;
        }

        public Builder addWhiteListUrl(HashSet<String> whiteListUrls) {
            if (whiteListUrls != null && whiteListUrls.size() > 0) {
                this.whiteListUrl.addAll(whiteListUrls);
            }
            return this;
        }

        public Builder addPermanentCacheKey(HashSet<String> permanentCacheKey) {
            if (permanentCacheKey != null && permanentCacheKey.size() > 0) {
                this.permanentCacheKey.addAll(permanentCacheKey);
            }
            return this;
        }

        public Builder specifyPriorityForUrl(Map<String, Request.Priority> priorityMap) {
            if (priorityMap != null && priorityMap.size() > 0) {
                this.priorityMap.putAll(priorityMap);
            }
            return this;
        }

        public InputStream[] getBeliveCertificate() {
            return mCertificate;
        }

        public InputStream getSelfCertificate() {
            return bksFile;
        }

        public String getSelfCertificatePwd() {
            return password;
        }
    }
}

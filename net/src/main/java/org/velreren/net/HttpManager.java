/*
 * Holds one shared networking setup and routes requests into it. initHttpEnvironment copies the
 * Builder's URL prefix sets, priority map, permanent cache keys and callbacks into the singleton,
 * builds a BasicNetwork over an OkHttpStackThirdX stack, a DiskBasedCache and a RequestQueue, and
 * then starts the queue. Until that call completes, sendRequest drops requests and addInterceptor
 * throws. sendRequest lets a pre-execute listener take a request, tags it by URL prefix, may
 * rewrite its URL, and then queues it, while execute sends a request straight to the network. The
 * cache is static, so the static clearCache can work on it, or build one, without any instance
 * setup.
 */
package org.velreren.net;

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
import org.velreren.net.callback.IAutoAddParamHandler;
import org.velreren.net.callback.IOnPreCancelListener;
import org.velreren.net.callback.IOnPreExecuteLister;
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
     * Prefix sets are HashSets and the priority map is a HashMap, so if two prefixes both match a
     * URL, which one wins depends on iteration order, not on the order they were added.
     */
    private final Set<String> pingbackUrls = new HashSet<String>();
    private final Set<String> whiteListUrls = new HashSet<String>();
    private boolean enableWhiteList = false;
    private final Map<String, Request.Priority> priorityMap = new HashMap<String, Request.Priority>();

    /**
     * getPermanentKey returns this same set, so callers see entries added by any later
     * initHttpEnvironment call.
     */
    private final Set<String> permanentCacheKey = new HashSet<String>();

    private RequestQueue mRequestQueue;
    private BasicNetwork mNetwork;

    /**
     * Set to true only as the last step of initHttpEnvironment, after the queue has started.
     */
    private AtomicBoolean hasInit = new AtomicBoolean(false);
    private IStatisticsCallback mStatisticsCallback;
    private IAutoAddParamHandler mParamHandler;
    private IOnPreExecuteLister mPreExecuterListener;
    private IOnPreCancelListener mPreCancelListener;

    /**
     * The Builder's own list is stored here, not a copy, and its order decides which converter
     * getConvert finds first.
     */
    private List<ConvertFactory> mConvertFactorys;

    /**
     * Static, so clearCache and the singleton share one cache; initHttpEnvironment also passes it
     * to ExpiredTimeCache.
     */
    private static Cache mCache;
    
    private long mGlobalExpired = 0L;

    private Context mGlobalContext;
    
    public void setGlobalExpired(long expiredTime) {
        if (HttpLog.DEBUG) {
            HttpLog.d("setGlobalExpired:%4d", expiredTime);
        }
        mGlobalExpired = expiredTime;
    }

    public long getGlobalExpired() {
        return mGlobalExpired;
    }
    
    /**
     * Zero or negative timeouts are ignored; a positive one goes into a static field of
     * RetryPolicy, so it is process-wide.
     */
    public void setGlobalTimeOut(int timeout){
        if (HttpLog.DEBUG) {
            HttpLog.d("setGlobalTimeOut:%4d", timeout);
        }
        if(timeout > 0){
        	RetryPolicy.sDefaultTimeOut = timeout;
        }
    }
    
    /**
     * If a cache already exists it is cleared. Otherwise one is built with the default 7 MiB
     * limit, kept in mCache and cleared, and initHttpEnvironment later replaces it. A null or
     * missing directory does nothing. Exceptions are caught and printed, never thrown.
     */
    public static void clearCache(File cache_dir) {
        try {
            if (mCache != null) {
                mCache.clear();
            } else {
                if (cache_dir != null && cache_dir.exists()) {
                    // A cache is only created when the directory exists.
                    mCache = new DiskBasedCache(cache_dir, Builder.DEFAULT_CACHE_SIZE);
                    mCache.clear();
                }
                if (HttpLog.DEBUG) {
                    HttpLog.d("clear Http Cache Success!");
                }
            }
        } catch (Exception e) {
            if (HttpLog.DEBUG) {
                HttpLog.e("clear Http Cache fail!");
            }
            e.printStackTrace();
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, so the JVM builds the instance
     * lazily and once, without locking.
     */
    private static class SingleHolder {
        public static final HttpManager INSTANCE = new HttpManager();
    }
    
    public static HttpManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * cacheDir is checked before any state changes, so a null directory throws and leaves the
     * manager unchanged. Calling this again replaces the network, cache and queue, but the prefix
     * sets, priority map and cache keys only grow because addAll merges into them.
     */
    public void initHttpEnvironment(Context context, Builder builder) {

        if (builder.cacheDir == null) {
            throw new NullPointerException("cacheDir is null!");
        }
        
        // Keeping the application context rather than the passed one keeps the stored context from
        // being tied to an activity's lifetime.
        mGlobalContext = context.getApplicationContext();
        
        this.mConvertFactorys = builder.mConvertFactorys;
        
        pingbackUrls.addAll(builder.pingBackUrl);
        whiteListUrls.addAll(builder.whiteListUrl);
        permanentCacheKey.addAll(builder.permanentCacheKey);
        priorityMap.putAll(builder.priorityMap);

        this.mStatisticsCallback = builder.mStatisticsCallback;

        mNetwork = new BasicNetwork(new OkHttpStackThirdX(context, builder));

        mCache  = new DiskBasedCache(builder.cacheDir, builder.cacheSize);
        // The old queue is stopped before it is replaced, so a re-init does not leave the earlier
        // queue running.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        mRequestQueue = new RequestQueue(mCache, mNetwork, builder.maxNetThreadNum, builder.coreNetThreadNum);
        
        ExpiredTimeCache.setCache(mCache);
        
        // The pingback pool and the cache are set up before the queue starts.
        ThreadPoolManager.getInstance().buildThreadPool(builder.corePingBackThreadNum, builder.maxPingbackThreadNum);
        
        mRequestQueue.start();

        hasInit.set(true);
    }

    /**
     * Does nothing when no statistics callback came from the Builder.
     */
    public void addHttpException(Request<?> mRequest, HttpException error) {
        if (mStatisticsCallback != null) {
            mStatisticsCallback.onHttpRequestError(mRequest, error);
        }
    }

    public Context getContext() {
        return mGlobalContext;
    }
    
    /**
     * Before init the request is dropped with only a debug log, and its listeners get neither a
     * result nor an error.
     */
    protected final void sendRequest(Request mRequest) {

        if (!hasInit.get()) {

            if (HttpLog.DEBUG) {
                HttpLog.e("HttpManager has not init!");
            }
            return;
        }

        // A true return means the listener has taken over the request: it is not tagged or queued,
        // and no error is delivered.
        if (mPreExecuterListener != null) {
            if (mPreExecuterListener.onPreExecute(mRequest)) {
                return;
            }
        }

        try {
            
            // Only the first matching pingback prefix matters, so the loop stops there.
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

            // While the white list is on, any request whose URL matches no white-list prefix is
            // lowered to background thread priority.
            if (enableWhiteList) {
                boolean is_white_url = false;
                for (String url : whiteListUrls) {
                    if (url != null && mRequest.getUrl().startsWith(url)) {
                        is_white_url = true;
                        break;
                    }
                }

                if (!is_white_url) {
                    mRequest.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
            }
            
            // The URL is rewritten only after all prefix matching, so the pingback, priority and
            // white-list checks always see the original URL.
            if (mRequest.autoAddSomeParam() && mParamHandler != null) {
                String finalUrl = mParamHandler.appendCommonParamsToUrl(mGlobalContext, mRequest);
                mRequest.reBuildUrl(finalUrl);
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
     * Skips the queue, the pre-execute listener and all prefix tagging. Before init it returns
     * null. On HttpException it returns the response held by the exception, which may itself be
     * null.
     */
    public NetworkResponse execute(Request mRequest) {
        if (mNetwork != null) {
            try {
                return mNetwork.performRequest(mRequest);
            } catch (HttpException e) {
                e.printStackTrace();
                return e.networkResponse;
            }
        }
        return null;
    }

    /**
     * Throws before init because mNetwork does not exist yet. A later re-init creates a new
     * BasicNetwork, so interceptors added earlier are not carried over.
     */
    public void addInterceptor(IHttpInterceptor mInterceptor) {
        if (!hasInit.get()) {
            throw new IllegalStateException("HttpManager has not init!");
        }
        mNetwork.addInterceptor(mInterceptor);
    }

    /**
     * A null handler is ignored, so an installed handler cannot be removed through this method;
     * the listener setters below work the same way.
     */
    public void addParamHandler(IAutoAddParamHandler mHandler) {
        if (mHandler != null) {
            this.mParamHandler = mHandler;

        }
    }

    public void setPreExecuteListener(IOnPreExecuteLister mListener) {
        if (mListener != null) {
            this.mPreExecuterListener = mListener;
        }
    }

    public void setPreCancelListener(IOnPreCancelListener mListener) {
        if (mListener != null) {
            this.mPreCancelListener= mListener;
        }
    }
    
    public void enableWhiteList(boolean enable) {
        this.enableWhiteList = enable;
        
    }
    
    /**
     * The pre-cancel listener is told before the queue cancels. Exceptions are swallowed,
     * including the NullPointerException from calling this before init, when there is no queue.
     */
    public void cancelRequestByTag(final String tag) {
        try {
            if (this.mPreCancelListener != null) {
                mPreCancelListener.onPreCancel(tag);
            }
            mRequestQueue.cancelAll(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * The search starts just after the given factory. For the list [BuildIn, A, B] and factory A,
     * indexOf gives 1, so start is 2 and only B is tried. A null or absent factory gives indexOf
     * -1, so start is 0 and every factory is tried. Returns null when none matches.
     */
    public <T> IResponseConvert<T> getConvert(ConvertFactory factory, Class<T> mTargetType ){
        int start = mConvertFactorys.indexOf(factory) + 1;
        int count = mConvertFactorys.size();
        for (int i = start; i < count; i++) {
            IResponseConvert<T> converter =  mConvertFactorys.get(i).getConvert(mTargetType);
            if (converter != null) {
                return converter;
            }
        }
        
        if (HttpLog.DEBUG) {
            StringBuilder builder = new StringBuilder("Could not locate response converter for ").append(mTargetType.getName())
                    .append(".\n");
            // The skipped list is logged only for a non-null factory; with an absent factory start
            // is 0, so it would be empty anyway.
            if (factory != null){
                builder.append("  Skipped:");
                for (int i = 0; i < start; i++) {
                    builder.append("\n   * ").append(mConvertFactorys.get(i).getClass().getName());
                }
                builder .append('\n');
            }
            
            builder.append("  Tried:");
            for (int i = start; i < count; i++) {
                builder.append("\n   * ").append(mConvertFactorys.get(i).getClass().getName());
            }
            
            HttpLog.d(builder .toString());
        }
        
        return null;
        
    }
    
    public Set<String> getPermanentKey() {
        return permanentCacheKey;
    }
    
    /**
     * Collects settings that initHttpEnvironment copies. cacheDir has no default and must be set,
     * or init throws.
     */
    public static class Builder {
        private InputStream[] mCertificate;
        private InputStream bksFile;
        private String password;
        private File cacheDir;
        private int cacheSize;
        private int maxNetThreadNum;
        private int coreNetThreadNum;
        private int maxPingbackThreadNum;
        private int corePingBackThreadNum;
        private List<ConvertFactory> mConvertFactorys;
        private IStatisticsCallback mStatisticsCallback;
        private HashSet<String> pingBackUrl;
        private HashSet<String> whiteListUrl;
        private Map<String, Request.Priority> priorityMap;
        private HashSet<String> permanentCacheKey;
        /**
         * 7 * 1024 * 1024 = 7,340,032 bytes.
         */
        private static final int DEFAULT_CACHE_SIZE = 7 * 1024 * 1024;
        private static final int DEFAULT_CORE_NET_POOL_SIZE = 4;
        private static final int DEFAULT_MAX_NET_POOL_SIZE = 20;
        private static final int DEFAULT_CORE_PINGBACK_POOL_SIZE = 4;
        private static final int DEFAULT_MAX_PINGBACK_POOL_SIZE = 30;
        
        public boolean onlyProxy = false;
        
        /**
         * The processor-based maximums set first are overwritten by the fixed defaults at the end,
         * so a new Builder always has 4 core and 20 max network threads, and 4 core and 30 max
         * pingback threads.
         */
        public Builder() {
            
            final int processers = getCPUCount();
            
            cacheSize = DEFAULT_CACHE_SIZE; 
            // With 4 processors this gives 15 and, below, 8, but both are replaced before the
            // constructor returns.
            maxNetThreadNum = processers  * 3 + 3;
            maxPingbackThreadNum  = processers * 2;
            mConvertFactorys = new ArrayList<ConvertFactory>();
            // The built-in factory comes first, so getConvert with a null factory asks it before
            // any added factory.
            mConvertFactorys.add(BuildInConvertFactory.create());
            bksFile=null;
            password=null;
            mCertificate = null;
            
            pingBackUrl = new HashSet<String>(0);
            whiteListUrl = new HashSet<String>(0);
            priorityMap = new HashMap<String, Request.Priority>(0);
            permanentCacheKey = new HashSet<String>(0);
            
            maxNetThreadNum = DEFAULT_MAX_NET_POOL_SIZE;
            coreNetThreadNum = DEFAULT_CORE_NET_POOL_SIZE;
            maxPingbackThreadNum = DEFAULT_MAX_PINGBACK_POOL_SIZE;
            corePingBackThreadNum = DEFAULT_CORE_PINGBACK_POOL_SIZE;
        }
        
        public Builder cacheDir(File dir) {
            this.cacheDir = dir;
            return this;
        }

        /**
         * 磁盘缓存最大限制
         * 默认为7M
         * @param size 单位 Byte
         * @return
         */
        public Builder cacheSize(int size) {
            this.cacheSize = size;
            return this;
        }
        
        /**
         * 设置网络请求线程池大小
         * @param coreSize 常驻线程池大小
         * @param maxSize 最大线程池大小
         * @return
         */
        public Builder netThreadPoolSize(int coreSize, int maxSize) {
            // Sizes are stored without checks; the thread pools that use them are built during
            // initHttpEnvironment.
            this.maxNetThreadNum = maxSize;
            this.coreNetThreadNum = coreSize;
            return this;
        }
        
        /**
         * 修改广告统计线程池大小的接口
         * @param coreSize 常驻线程池大小
         * @param maxSize 最大线程池大小
         * @return
         */
        public Builder pingbackThreadPoolSize(int coreSize, int maxSize) {
            this.maxPingbackThreadNum = maxSize;
            this.corePingBackThreadNum = coreSize;
            return this;
        }
        
        public Builder addConvertFactory(ConvertFactory factory) {
            if (factory != null) {
                mConvertFactorys.add(factory);
            }
            return this;
        }

        /**
         * 设置服务器证书
         * @param inputStreams 服务器证书
         * @return
         */
        public Builder beliveCertificate(InputStream... inputStreams) {
            // A null or empty argument keeps the earlier certificates instead of clearing them.
            if (inputStreams != null && inputStreams.length > 0) {
                mCertificate = inputStreams;
            }
            return this;
        }

        /**
         * 设置自签名证书
         * @param bks_inputstream 自签名证书
         * @param password 自签名密码
         * @return
         */
        public Builder selfCertificate(InputStream bks_inputstream, String password) {
            // Both the stream and a non-empty password are needed; otherwise the call changes
            // nothing.
            if (bks_inputstream != null && !TextUtils.isEmpty(password)) {
                this.bksFile = bks_inputstream;
                this.password = password;
            }
            return this;
        }
        
        /**
         * 接收错误码回调
         * @param statisticsCallback
         * @return
         */
        public Builder statisticsCallback(IStatisticsCallback statisticsCallback) {
            this.mStatisticsCallback = statisticsCallback;
            return this;
        }

        /**
         * 添加广告统计链接，符合规则的链接会被放在独立线程池执行
         * @param mPingBackUrls
         * @return
         */
        public Builder addPingBackUrl(HashSet<String> mPingBackUrls) {
            // Entries merge into this Builder's own set, and a null or empty argument is ignored;
            // the other add methods work the same way.
            if (mPingBackUrls != null && mPingBackUrls.size() > 0) {
                pingBackUrl.addAll(mPingBackUrls);
            }
            return this;
        }

        /**
         * 添加优先级较高的 Url，用以优先级较低任务的抢占
         * @param mWhiteListUrls
         * @return
         */
        public Builder addWhiteListUrl(HashSet<String> mWhiteListUrls) {
            if (mWhiteListUrls != null && mWhiteListUrls.size() > 0) {
                whiteListUrl.addAll(mWhiteListUrls);
            }
            return this;
        }
        
        
        public Builder addPermanentCacheKey(HashSet<String> mCacheKeys) {
            if (mCacheKeys != null && mCacheKeys.size() > 0) {
                permanentCacheKey.addAll(mCacheKeys);
            }
            return this;
        }
        
        /**
         * 对 Url 规定线程执行的维度
         * @param mPriorityMap
         * @return
         */
        public Builder specifyPriorityForUrl(Map<String, Request.Priority> mPriorityMap) {
            if (mPriorityMap != null && mPriorityMap.size() > 0) {
                priorityMap.putAll(mPriorityMap);
            }
            return this;
        }
        
        /**
         * These getters return null until the matching setter has been given valid input.
         */
        public InputStream[] getBeliveCertificate() {
            return this.mCertificate;
        }
        
        public InputStream getSelfCertificate() {
            return this.bksFile;
        }
        
        public String getSelfCertificatePwd() {
            return this.password;
        }
        
        /** 
         * Returns number of "available" processors, clamped: fewer than 2 gives 4, more than 8 gives 8
         */
        private int getCPUCount() {
            // use available processors returns minimum "1"
            int count = Runtime.getRuntime().availableProcessors();

            // A result of 1 becomes 4, 12 becomes 8, and 6 stays 6.
            if (count < 2) {
                count = 4;
            } else if (count > 8) {
                count = 8;
            }

            return count;
        }
    }
}

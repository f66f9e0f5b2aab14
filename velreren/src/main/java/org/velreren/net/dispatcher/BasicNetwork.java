/*
 * Sends a request over the network and handles retries. Every interceptor runs once, then the
 * stack is called in a loop. A 2xx answer is returned, while a 5xx answer, a timeout, a refused
 * connection and, if the policy allows it, an SSL error go to the request's RetryPolicy. The loop
 * ends when the policy throws the last error or when a failure cannot be retried.
 */
package org.velreren.net.dispatcher;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;

import org.velreren.net.HttpLog;
import org.velreren.net.Request;
import org.velreren.net.adapter.NetworkResponse;
import org.velreren.net.exception.HttpException;
import org.velreren.net.httpengine.impl.OkHttpStackThirdX;

/**
 * Runs the interceptors, then sends the request through the stack, retrying it as its policy says.
 */
public class BasicNetwork {
    private final OkHttpStackThirdX mHttpStack;
    /**
     * A copy-on-write list lets interceptors be added while requests are iterating over it.
     */
    private final List<IHttpInterceptor> mInterceptors = new CopyOnWriteArrayList<>();

    public BasicNetwork(OkHttpStackThirdX httpStack) {
        mHttpStack = httpStack;
    }

    public void addInterceptor(IHttpInterceptor interceptor) {
        if (interceptor != null) {
            mInterceptors.add(interceptor);
        }
    }

    /**
     * @throws HttpException with the NetworkResponse for a non-2xx answer, else with the cause
     */
    public NetworkResponse performRequest(Request<?> request) throws HttpException {
        // Interceptors run once per call, not once per retry, so a header they add is not added
        // twice.
        for (IHttpInterceptor interceptor : mInterceptors) {
            interceptor.intercept(request);
        }
        // The loop ends only by returning or by an HttpException: attemptRetry either returns, for
        // another try, or throws.
        while (true) {
            try {
                NetworkResponse response = mHttpStack.performRequest(request);
                if (response.isSuccessful()) {
                    return response;
                }
                HttpException error = new HttpException(response);
                // A 4xx answer fails at once; a 5xx answer is retried only when the request asks
                // for it.
                if (response.statusCode < 500 || !request.shouldRetryServerErrors()) {
                    throw error;
                }
                attemptRetry(request, "server-error", error);
            } catch (SocketTimeoutException | ConnectException e) {
                attemptRetry(request, "timeout", new HttpException(e));
            } catch (SSLException e) {
                if (!request.getRetryPolicy().isRetryOnSslError()) {
                    throw new HttpException(e);
                }
                attemptRetry(request, "ssl-error", new HttpException(e));
            } catch (IOException e) {
                throw new HttpException(e);
            }
        }
    }

    /**
     * The policy throws the error once the retries are used up, so the marker and the log are
     * written only for a retry that will actually happen.
     */
    private static void attemptRetry(Request<?> request, String reason, HttpException error) throws HttpException {
        request.getRetryPolicy().retry(error);
        request.addMarker(reason + "-retry");
        if (HttpLog.DEBUG) {
            HttpLog.d("retry %s for %s", reason, request.getUrl());
        }
    }
}

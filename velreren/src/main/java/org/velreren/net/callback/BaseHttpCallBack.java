/*
 * A callback that gets the whole Response, and by default passes on only its result.
 */
package org.velreren.net.callback;

import org.velreren.net.Response;

/**
 * A callback that receives the whole Response (status, cache flags, length). By default it hands
 * the result on to onResponse(T).
 */
public abstract class BaseHttpCallBack<T> implements IHttpCallback<T> {
    /**
     * Override this to see the cache flags and the status; the default drops everything but
     * result, which is null on a failed execute.
     */
    public void onResponse(Response<T> response) {
        onResponse(response.result);
    }
}

/*
 * Carries either the server's non-2xx answer or the cause, never both.
 */
package org.velreren.net.exception;

import org.velreren.net.adapter.NetworkResponse;

/**
 * A failed request: either the server's non-2xx answer, or the cause that kept it from one.
 */
public class HttpException extends Exception {
    /**
     * Null when the exception was built from a cause, so check it before reading a status.
     */
    public final NetworkResponse networkResponse;

    public HttpException(NetworkResponse response) {
        // The message gives the status, for example "http status 404".
        super("http status " + response.statusCode);
        this.networkResponse = response;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }

    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }
}

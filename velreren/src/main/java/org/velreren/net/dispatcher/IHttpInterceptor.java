/*
 * Called on each request before it is sent.
 */
package org.velreren.net.dispatcher;

import org.velreren.net.Request;

/**
 * Sees each request before it goes out, in the order added, and may add headers or rebuild its URL.
 */
public interface IHttpInterceptor {
    void intercept(Request<?> request);
}

/*
 * Holds one answer from the network or from the cache: the status, the headers, and the body
 * either as bytes or as an open stream.
 */
package org.velreren.net.adapter;

import java.io.InputStream;
import java.util.Map;

/**
 * The raw answer of the network: status, headers and the body, as bytes or, for stream requests,
 * as the open stream.
 */
public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    /**
     * Null when the body came as bytes; RequestQueue passes null here when it rebuilds an answer
     * from the cache.
     */
    public final InputStream content;
    /**
     * For a cached entry this is the length of the stored byte array.
     */
    public final long contentLength;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, InputStream content, long contentLength,
                           Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.content = content;
        this.contentLength = contentLength;
        this.headers = headers;
    }

    public boolean isSuccessful() {
        // Only 2xx counts, so a 304 or a 3xx answer is not successful.
        return statusCode >= 200 && statusCode < 300;
    }
}

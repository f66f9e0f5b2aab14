/*
 * Reads the response charset from the Content-Type header and wraps a response as a cache entry
 * stamped with the current time.
 */
package org.velreren.net.toolbox;

import java.util.Map;

import org.velreren.net.adapter.NetworkResponse;
import org.velreren.net.cache.Cache;

public class HttpHeaderParser {
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * @return the charset of the Content-Type header, else UTF-8
     */
    public static String parseCharset(Map<String, String> headers) {
        // The lookup uses the exact key "Content-Type"; a case-insensitive map, like the one the
        // engine builds, also matches other spellings.
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                // The limit of 2 keeps any later '=' in the value; "text/html; charset=GBK" splits
                // into "text/html" and "charset=GBK" and returns "GBK".
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return DEFAULT_CHARSET;
    }

    /**
     * @return a cache entry of the response, stamped now
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        // The stamp is the moment of parsing, not any date the server sent.
        return new Cache.Entry(response.data, response.headers, System.currentTimeMillis());
    }
}

/*
 * A key-to-entry store for answers, with lookup, storing, clearing and the total size in bytes.
 */
package org.velreren.net.cache;

import java.util.Map;

public interface Cache {
    Entry get(String key);

    void put(String key, Entry entry);

    void clear();

    long getSize();

    /**
     * A stored answer: the body, the response headers and the time it was stored.
     */
    class Entry {
        public final byte[] data;
        public final Map<String, String> responseHeaders;
        /**
         * Milliseconds on the System.currentTimeMillis() clock; ExpiredTimeCache measures an
         * entry's age against it.
         */
        public final long timestamp;

        public Entry(byte[] data, Map<String, String> responseHeaders, long timestamp) {
            this.data = data;
            this.responseHeaders = responseHeaders;
            this.timestamp = timestamp;
        }
    }
}

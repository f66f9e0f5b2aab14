/*
 * A type that wants to be told when its cached entry was stored.
 */
package org.velreren.net.cache;

/**
 * A result type that wants the time its cached entry was stored.
 */
public interface ICacheTime {
    void setCacheTimestamp(long cacheTimestamp);
}

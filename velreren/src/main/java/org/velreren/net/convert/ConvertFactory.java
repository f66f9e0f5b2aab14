/*
 * Picks the converter for a result type.
 */
package org.velreren.net.convert;

public interface ConvertFactory {
    /**
     * @return the converter for the type, or null when this factory has none
     */
    <T> IResponseConvert<T> getConvert(Class<T> type);
}

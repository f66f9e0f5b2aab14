/*
 * Turns the bytes of a body, in the given charset, into the result.
 */
package org.velreren.net.convert;

public interface IResponseConvert<T> {
    T convert(byte[] data, String charset) throws Exception;
}

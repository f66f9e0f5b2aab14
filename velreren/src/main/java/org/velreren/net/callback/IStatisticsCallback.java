/*
 * Told about each failed request together with its error.
 */
package org.velreren.net.callback;

import org.velreren.net.Request;
import org.velreren.net.exception.HttpException;

public interface IStatisticsCallback {
    void onHttpRequestError(Request<?> request, HttpException error);
}

/*
 * A hook asked about each request before it goes out; it can keep the request from being sent.
 */
package org.velreren.net.callback;

import org.velreren.net.Request;

public interface IOnPreExecuteLister {
    /**
     * @return true to take the request over, so that it is not sent
     */
    boolean onPreExecute(Request request);
}

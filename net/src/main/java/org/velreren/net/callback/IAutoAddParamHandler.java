/*
 * A hook that receives the context and a request, and returns the URL to send in place of the one
 * the caller gave.
 */
package org.velreren.net.callback;

import android.content.Context;

import org.velreren.net.Request;

public interface IAutoAddParamHandler {
    /**
     * @return the URL the request is sent to, with the app's common params added
     */
    String appendCommonParamsToUrl(Context context, Request request);
}

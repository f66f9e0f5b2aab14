/*
 * A listener told the tag of the requests that are about to be canceled.
 */
package org.velreren.net.callback;

public interface IOnPreCancelListener {
    void onPreCancel(String tag);
}

/*
 * An HttpException subtype that carries the server's answer, so callers can tell it apart by type.
 */
package org.velreren.net.exception;

import org.velreren.net.adapter.NetworkResponse;

public class AuthFailureException extends HttpException {
    public AuthFailureException(NetworkResponse response) {
        super(response);
    }
}

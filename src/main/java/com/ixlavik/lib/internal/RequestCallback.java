/*
 * Receives one request's outcome: the parsed result, or a ServerError.
 */
package com.ixlavik.lib.internal;

public interface RequestCallback {

    void onSuccess(Object result);

    void onFail(ServerError error);
}

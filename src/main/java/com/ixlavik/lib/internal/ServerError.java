/*
 * Carries a failed request's status and message; toString gives JSON with the code as text, e.g.
 * {"error_code":"404",...}.
 */
package com.ixlavik.lib.internal;

/**
 * A failed backend request: the HTTP status (-1 when no answer came) and the error message.
 */
public class ServerError {
    public int code;
    public String message;

    public ServerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "{\"error_code\":\"" + code + "\",\"error_msg\":\"" + message + "\"}";
    }
}

/*
 * Carries a plugin's status to a PluginResultHandler with an optional message held as either a
 * String or a Gson JsonObject. getMessage flattens either to text, and asObject maps a JSON
 * message onto a class.
 */
package com.ixlavik.lib.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * What a plugin reports: a status with a text or a JSON message.
 */
public class PluginResult {

    public enum Status {
        OK, ERROR, CANCEL, CREATED_ORDER
    }

    private final Status status;
    private final Object message;

    public PluginResult(Status status) {
        // The cast picks the String constructor, leaving the message null.
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JsonObject message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The message as text: a JSON message gives its JSON, no message gives "".
     */
    public String getMessage() {
        return message == null ? "" : message.toString();
    }

    public Object getRawMessage() {
        return message;
    }

    /**
     * Builds an object of the given class from the JSON message.
     */
    public <T> T asObject(Class<T> cls) {
        // Only for results made with a JsonObject; a String message throws ClassCastException, and
        // a null message gives null.
        return new Gson().fromJson((JsonObject) message, cls);
    }
}

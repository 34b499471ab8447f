/*
 * Holds one payment method read from settings; toString gives JSON with id and name, not the
 * plugin class.
 */
package com.ixlavik.lib.bean;

/**
 * A payment method of the settings file: its id, its name and the class of its plugin.
 */
public class PaymentMethod {
    public String id;
    public String name;
    public String plugin;

    @Override
    public String toString() {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}";
    }
}

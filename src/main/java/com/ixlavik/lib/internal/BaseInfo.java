package com.ixlavik.lib.internal;

/**
 * Base of the SDK's data objects.
 */
public abstract class BaseInfo {
}

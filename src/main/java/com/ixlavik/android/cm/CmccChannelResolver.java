/*
 * Static lookup that delegates to the context-bound IxlavikCache, returning whatever channel id it
 * holds at call time.
 */
package com.ixlavik.android.cm;

import android.content.Context;

import com.ixlavik.lib.internal.IxlavikCache;

/**
 * The China Mobile channel of this build.
 */
public class CmccChannelResolver {

    /**
     * The channel the game gave the SDK, else the settings' default_p_list.
     */
    public static String resolve(Context context) {
        return IxlavikCache.get(context).getChannelId();
    }
}

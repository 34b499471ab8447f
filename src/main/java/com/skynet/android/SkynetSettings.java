/*
 * Passes the consumer key and secret unchanged to IxlavikSettings and adds no behavior.
 */
package com.skynet.android;

import com.ixlavik.android.IxlavikSettings;

/**
 * The game's credentials under the name the game knows them by.
 */
public class SkynetSettings extends IxlavikSettings {

    public SkynetSettings(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }
}

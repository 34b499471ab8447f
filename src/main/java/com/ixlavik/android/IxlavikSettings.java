/*
 * Holds the game's key, secret and channel id in public fields; the constructor fills key and
 * secret, while channelId stays null until it is set directly.
 */
package com.ixlavik.android;

/**
 * The game's credentials, handed to {@link Ixlavik#initialize}.
 */
public class IxlavikSettings {
    public String consumerKey;
    public String consumerSecret;
    public String channelId;

    public IxlavikSettings(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}

/*
 * Holds an event's title and content; toString joins them as title: content.
 */
package com.skynet.android;

/**
 * An event the channel runs for the game.
 */
public class SkynetActivityInfo {
    public String title;
    public String content;

    @Override
    public String toString() {
        return title + ": " + content;
    }
}

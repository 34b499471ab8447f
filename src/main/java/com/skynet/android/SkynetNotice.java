/*
 * Holds a notice's title and content; toString joins them as title: content.
 */
package com.skynet.android;

/**
 * A notice the channel shows the game's players.
 */
public class SkynetNotice {
    public String title;
    public String content;

    @Override
    public String toString() {
        return title + ": " + content;
    }
}

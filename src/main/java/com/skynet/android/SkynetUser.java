/*
 * Carries only the channel's user id.
 */
package com.skynet.android;

/**
 * The user signed in through the channel.
 */
public class SkynetUser {
    public String userID;
}

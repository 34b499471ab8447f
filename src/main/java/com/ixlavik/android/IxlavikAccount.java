/*
 * Plain holder whose token pair and ids callers set and read directly, with no checks.
 */
package com.ixlavik.android;

/**
 * The signed-in user's account, handed to {@link Ixlavik#setAccountInfo}.
 */
public class IxlavikAccount {
    public String accessToken;
    public String accessTokenSecret;
    public String userId;
    public String gameId;
}

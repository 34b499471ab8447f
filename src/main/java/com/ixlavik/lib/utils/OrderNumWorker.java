/*
 * Builds order numbers from the clock plus random digits.
 */
package com.ixlavik.lib.utils;

import java.util.Random;

/**
 * Makes a local order number when the backend gave none.
 */
public class OrderNumWorker {

    private static final Random sRandom = new Random();

    /**
     * length digits: the current time in milliseconds followed by random digits, the newest ones
     * kept when the time alone is longer.
     */
    public static String maker(int length) {
        StringBuilder number = new StringBuilder(String.valueOf(System.currentTimeMillis()));
        while (number.length() < length) {
            number.append(sRandom.nextInt(10));
        }
        // For length 16 and a 13-digit time, three random digits are appended; for length 10, the
        // last 10 digits of the time remain.
        return number.substring(number.length() - length);
    }
}

// Stand-in for the Unity engine's UnityPlayer, which can't be had: it keeps and prints each
// message the game sends to a Unity object, so a run can read what the game told Unity.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only records and prints each message, where Unity calls that method on the named GameObject.
 */
public class UnityPlayer {

    /** Every message sent, as "object.method(message)". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("to Unity: " + line);
    }
}

// Stand-in for the China Telecom SDK's statistics agent, which can't be had: it keeps the
// activity lifecycle calls it is given.
package cn.egame.terminal.sdk.log;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EgameAgent {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only records here; the real agent reports statistics.
     */
    public static void onResume(Context context) {
        calls.add("resume");
    }

    public static void onPause(Context context) {
        calls.add("pause");
    }
}

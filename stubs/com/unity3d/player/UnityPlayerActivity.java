// Stand-in for the Unity engine's UnityPlayerActivity, which can't be had: a plain Activity (the
// Unity scene itself is not shown).
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty in this stub, unlike Unity's, which creates and hosts the player view.
 */
public class UnityPlayerActivity extends Activity {
}

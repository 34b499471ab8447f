package com.talvetro.runningman;

/**
 * The game's launcher activity.
 */
public class MyActivity extends BaseActivity {
}

/*
 * Lets a plugin act on the activity once the app initializes.
 */
package com.ixlavik.lib.plugin.interfaces;

import android.app.Activity;

public interface OnAppInitListener {

    void onAppInit(Activity activity);
}

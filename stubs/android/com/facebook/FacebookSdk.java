// Stand-in for Facebook's SDK (not served for Maven as a usable package): only the member the
// app calls; it sends nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}

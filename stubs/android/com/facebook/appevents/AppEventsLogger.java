// Stand-in for Facebook's AppEventsLogger: only the members the app calls; it sends nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public void logEvent(String eventName) {
    }
}

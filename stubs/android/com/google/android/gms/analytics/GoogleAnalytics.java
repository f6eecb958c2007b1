// Stand-in for Google Analytics (not served for Maven as a usable package): only the members
// the app calls. It makes trackers and takes the screens' starts and stops, and sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}

// Stand-in for Google Analytics' Tracker: the app only keeps trackers, so it has no members.
package com.google.android.gms.analytics;

public class Tracker {
}

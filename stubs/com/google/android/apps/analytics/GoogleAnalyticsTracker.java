package com.google.android.apps.analytics;

/** Stand-in for Google Analytics' tracker type: the project only declares fields of it. */
public class GoogleAnalyticsTracker {
}

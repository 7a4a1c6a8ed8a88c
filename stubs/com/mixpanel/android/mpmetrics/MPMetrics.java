package com.mixpanel.android.mpmetrics;

/** Stand-in for Mixpanel's metrics type: the project only declares fields of it. */
public class MPMetrics {
}

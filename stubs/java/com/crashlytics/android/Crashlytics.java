package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash reporter kit, a service that can't be had here.
 */
public class Crashlytics {
}

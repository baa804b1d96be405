package com.crashlytics.android;

/**
 * A stand-in for the Crashlytics crash reporting kit (an outside service, not rebuilt here).
 * The app only creates it and hands it to Fabric.with; it reports nothing.
 */
public class Crashlytics {
}

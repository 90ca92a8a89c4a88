// Stand-in for Google Analytics' tracker, which no registry serves: records nothing.
package com.google.android.gms.analytics;

public class Tracker extends k {
}

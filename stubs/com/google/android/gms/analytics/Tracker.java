// Stand-in for Google Analytics' tracker, which no registry serves: records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Every method is a no-op, unlike the library's.
 */
public class Tracker {
    /** Turns advertising-id collection on or off. */
    public void enableAdvertisingIdCollection(boolean enable) {
    }

    /** Sets the screen name. */
    public void setScreenName(String screenName) {
    }

    /** Sends a hit. */
    public void send(Map<String, String> hit) {
    }
}

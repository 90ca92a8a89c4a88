// Stand-in for Google Analytics' tracker base (obfuscated name), which no registry serves:
// records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class k {
    /** Turns advertising-id collection on or off. */
    public void a(boolean enable) {
    }

    /** Sets the screen name. */
    public void f(String screenName) {
    }

    /** Sends a hit. */
    public void a(Map<String, String> hit) {
    }
}

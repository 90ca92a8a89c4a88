// Stand-in for Google Analytics' screen-view hit builder (obfuscated name), which no registry
// serves.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {
    /** Builds the hit. */
    public Map<String, String> a() {
        return new HashMap<String, String>();
    }
}

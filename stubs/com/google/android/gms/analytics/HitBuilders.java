// Stand-in for Google Analytics' hit builders, which no registry serves: builds empty hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /** Builds a screen-view hit. */
    public static class ScreenViewBuilder {
        /** Builds the hit. */
        public Map<String, String> build() {
            // Empty map; the library's sets the hit type.
            return new HashMap<String, String>();
        }
    }
}

// Stand-in for Google Mobile Ads' ad request, which no registry serves: requests nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        /** Adds a test device. */
        public Builder addTestDevice(String deviceId) {
            // Ignores deviceId, unlike the library's builder.
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

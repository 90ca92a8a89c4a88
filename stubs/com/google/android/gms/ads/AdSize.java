// Stand-in for Google Mobile Ads' banner sizes, which no registry serves.
package com.google.android.gms.ads;

/**
 * Sizes here carry no dimensions.
 */
public final class AdSize {
    /** Smart banner. */
    public static final AdSize SMART_BANNER = new AdSize();
    /** Plain banner. */
    public static final AdSize BANNER = new AdSize();
}

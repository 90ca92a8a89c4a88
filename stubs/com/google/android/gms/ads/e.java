// Stand-in for Google Mobile Ads' banner interface (obfuscated name), which no registry serves.
// It shows no ad.
package com.google.android.gms.ads;

public interface e {
    /** Destroys the banner. */
    void a();

    /** Pauses the banner. */
    void b();
}

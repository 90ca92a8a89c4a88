// Stand-in for Google Play's licence checker, which no registry serves. It always refuses:
// nothing here can grant a licence. The app only declares and destroys it.
package com.google.android.vending.licensing;

public class a_2 {
    /** Ends the check (onDestroy). */
    public void a() {
    }
}

// Stand-in for Google Mobile Ads' banner view, which no registry serves: an empty view that
// shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements e {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    /** Resumes the banner. */
    public void c() {
    }
}

package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for an interstitial ad: no ad service is reached here, so it never loads. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

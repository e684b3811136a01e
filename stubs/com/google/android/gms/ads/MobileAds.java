package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ad service: there is none here, so nothing is set up. */
public class MobileAds {

    public static void initialize(Context context) {
    }
}

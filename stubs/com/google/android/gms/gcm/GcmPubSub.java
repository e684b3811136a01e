package com.google.android.gms.gcm;

import android.content.Context;

/** Stand-in for the Play services GCM topic client; the app only gets an instance. */
public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }
}

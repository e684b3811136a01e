package com.google.android.gms.common;

/** Stand-in for the Play services result codes that the app reads. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}

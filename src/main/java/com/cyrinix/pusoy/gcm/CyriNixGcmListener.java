/*
 * Relays each downstream GCM message to the rest of the app as a local broadcast on
 * PusoyHandler.NEW_DOWNSTREAM_MESSAGE, with the sender id and the received data bundle attached as
 * extras.
 */
package com.cyrinix.pusoy.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyrinix.pusoy.PusoyHandler;
import com.google.android.gms.gcm.GcmListenerService;

public class CyriNixGcmListener extends GcmListenerService {
    private static final String TAG = "CyriNixGcmListener";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Log.d(TAG, data.toString());
        Intent downstreamMessageIntent = new Intent(PusoyHandler.NEW_DOWNSTREAM_MESSAGE);
        downstreamMessageIntent.putExtra(PusoyHandler.SENDER_ID, from);
        downstreamMessageIntent.putExtra(PusoyHandler.EXTRA_KEY_BUNDLE, data);
        // A local broadcast reaches only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(downstreamMessageIntent);
    }
}

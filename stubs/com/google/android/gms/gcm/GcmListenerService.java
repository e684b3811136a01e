package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the Play services GCM listener: each start hands the message's sender and data
 * to onMessageReceived.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras();
        String from = data.getString(GoogleCloudMessaging.FROM);
        data.remove(GoogleCloudMessaging.FROM);
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

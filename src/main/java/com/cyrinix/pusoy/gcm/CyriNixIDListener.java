package com.cyrinix.pusoy.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class CyriNixIDListener extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // On token rotation, rerun registration so the server receives the new token.
        Intent intent = new Intent(this, RegistrationIntent.class);
        startService(intent);
    }
}

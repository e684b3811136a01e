package com.cyrinix.pusoy.gcm;

import android.content.Intent;

import com.cyrinix.pusoy.PusoyHandler;
import com.google.android.gms.iid.InstanceIDListenerService;

public class CyriNixIDListener extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // On token rotation, rerun registration so the server receives the new token.
        Intent intent = new Intent(this, RegistrationIntent.class);
        // The activity keeps the player name in its preferences, named by its tag.
        intent.putExtra(PusoyHandler.PLAYER_NAME, getSharedPreferences("PusoyActivity", MODE_PRIVATE)
                .getString(PusoyHandler.PLAYER_NAME, null));
        startService(intent);
    }
}

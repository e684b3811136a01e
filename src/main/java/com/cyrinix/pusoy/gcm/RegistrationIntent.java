/*
 * Fetches a GCM registration token on the IntentService worker thread, sends it upstream with the
 * player name, and reports the outcome through a local broadcast. onHandleIntent gets the token,
 * then calls sendRegistrationToServer, which builds the payload with createRegistrationBundle. The
 * broadcast is sent in every case and carries a success flag and the token. The token stays empty
 * if fetching it failed.
 */
package com.cyrinix.pusoy.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyrinix.pusoy.PusoyHandler;
import com.cyrinix.pusoy.PusoyUtils;
import com.cyrinix.pusoy.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntent extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntent() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Starts empty so that the broadcast still has a token value when getToken throws.
        String token = "";
        Intent regCompleteIntent = new Intent(PusoyHandler.REGISTRATION_COMPLETE);
        try {
            String playerName = extras.getString(PusoyHandler.PLAYER_NAME);
            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocking network call; the sender id comes from the cyrinix_pusoy string resource.
            token = instanceID.getToken(getString(R.string.cyrinix_pusoy),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM Registration Token received");
            sendRegistrationToServer(token, playerName);
            regCompleteIntent.putExtra(PusoyHandler.SENT_TOKEN_TO_SERVER, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);
            regCompleteIntent.putExtra(PusoyHandler.SENT_TOKEN_TO_SERVER, false);
        }
        Log.d(TAG, "Sending the broadcast");
        regCompleteIntent.putExtra(PusoyHandler.EXTRA_KEY_TOKEN, token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(regCompleteIntent);
    }

    private void sendRegistrationToServer(String token, String playerName) throws IOException {
        Bundle registration = createRegistrationBundle(token, playerName);
        GoogleCloudMessaging.getInstance(this)
                .send(PusoyUtils.getServerUrl(getString(R.string.cyrinix_pusoy)),
                        String.valueOf(System.currentTimeMillis()), registration);
    }

    private Bundle createRegistrationBundle(String token, String playerName) {
        Bundle registration = new Bundle();
        registration.putString(PusoyHandler.ACTION, PusoyHandler.REGISTER_NEW_CLIENT);
        registration.putString(PusoyHandler.REGISTRATION_TOKEN, token);
        registration.putString(PusoyHandler.PLAYER_NAME, playerName);
        return registration;
    }
}

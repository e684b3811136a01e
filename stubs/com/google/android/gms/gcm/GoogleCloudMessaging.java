package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import gameserver.GameServer;

/**
 * Stand-in for the Play services GCM client. send hands the upstream message to the in-process
 * game server stand-in and delivers each reply as GCM does: later, as from the network, to the
 * app's listener service for the RECEIVE action.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String FROM = "from";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** to is "senderId@gcm.googleapis.com"; each reply comes from that sender id. */
    public void send(String to, String msgId, Bundle data) throws IOException {
        final String from = to.substring(0, to.indexOf('@'));
        for (final Bundle reply : GameServer.receive(data)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(RECEIVE).setPackage(context.getPackageName());
                    // the reply arrives as bytes: strings that share no object with the server
                    for (String key : reply.keySet()) {
                        intent.putExtra(key, new String(reply.getString(key)));
                    }
                    intent.putExtra(FROM, from);
                    context.startService(intent);
                }
            });
        }
    }
}

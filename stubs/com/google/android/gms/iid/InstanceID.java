package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Play services instance id: this install's token for a sender, kept until
 * Play services refreshes it.
 */
public class InstanceID {
    private static final String STORE = "instance_id";

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) {
        String token = store.getString(authorizedEntity, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString(authorizedEntity, token).commit();
        }
        return token;
    }

    /** A refresh voids every token, so the next getToken makes a new one. */
    static void refresh(Context context) {
        new InstanceID(context.getApplicationContext()).store.edit().clear().commit();
    }
}

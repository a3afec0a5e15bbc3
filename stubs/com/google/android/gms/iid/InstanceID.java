// Stand-in for Google Play services Instance ID, which no registry serves: a token is a random
// UUID made on first request and kept in this app's SharedPreferences per sender and scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("could not store the token");
                }
            }
            return token;
        }
    }

    // A token refresh drops the kept tokens, so the next getToken makes new ones.
    void deleteTokens() {
        synchronized (InstanceID.class) {
            prefs.edit().clear().commit();
        }
    }
}

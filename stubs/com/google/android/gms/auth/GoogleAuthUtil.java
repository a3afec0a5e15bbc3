// Stand-in for Google Play services auth, which no registry serves: the token for an account
// simply names the account (a backend stand-in reads the bearer token as the account name).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // scope is ignored and no IOException is ever thrown.
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("no account selected");
        }
        return accountName;
    }

    public static void invalidateToken(Context context, String token) {
        // A token is just the account name, so there is nothing kept to invalidate.
    }
}

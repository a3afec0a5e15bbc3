// Stand-in for Google Play services auth, which no registry serves: the failure of getting a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}

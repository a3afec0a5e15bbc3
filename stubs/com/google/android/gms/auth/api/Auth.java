// Stand-in for Google Play services sign-in, which no registry serves: signing in reads the
// account from the extras of the intent answering the sign-in intent; signing out always succeeds.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_CANCELED = 16;

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // The client and its sign-in options are ignored; the intent has only an action.
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            Bundle extras = data == null ? null : data.getExtras();
            String email = extras == null ? null : extras.getString(EXTRA_EMAIL);
            if (email == null || email.isEmpty()) {
                return new GoogleSignInResult(null, new Status(STATUS_CANCELED));
            }
            String photoUrl = extras.getString(EXTRA_PHOTO_URL);
            GoogleSignInAccount account = new GoogleSignInAccount(email, extras.getString(EXTRA_DISPLAY_NAME),
                    photoUrl == null ? null : Uri.parse(photoUrl));
            return new GoogleSignInResult(account, new Status(STATUS_SUCCESS));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            // The client is ignored and no account state is cleared; each setResultCallback call
            // posts one success to the main thread.
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(final ResultCallback<? super Status> callback) {
                    new Handler(Looper.getMainLooper()).post(
                            () -> callback.onResult(new Status(STATUS_SUCCESS)));
                }
            };
        }
    };

    private Auth() {
    }
}

// Stand-in for Google Play services sign-in, which no registry serves: sign-in is an intent a
// person answers; the answer's extras (keys below) name the account, and no extras mean no sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {

    /** Action of the intent getSignInIntent returns. */
    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of the answering intent: the account's e-mail address; without it sign-in fails. */
    String EXTRA_EMAIL = "email";
    /** Extra of the answering intent: the account's display name (optional). */
    String EXTRA_DISPLAY_NAME = "displayName";
    /** Extra of the answering intent: the account's photo URL as a string (optional). */
    String EXTRA_PHOTO_URL = "photoUrl";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);
}

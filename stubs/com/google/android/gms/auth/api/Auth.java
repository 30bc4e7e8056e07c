// Stand-in for Google's Auth entry point: the sign-in API key for GoogleApiClient and the Google sign-out.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    /** Nothing is kept on this side, so a sign-out always succeeds. */
    public static final GoogleSignInApi GoogleSignInApi = client -> new PendingResult<>(Status.RESULT_SUCCESS);

    private Auth() {
    }
}

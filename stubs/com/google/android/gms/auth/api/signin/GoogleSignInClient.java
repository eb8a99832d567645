// Stand-in for play-services-auth's GoogleSignInClient (not served): its sign-in Intent names the scopes asked for.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        List<Scope> scopes = options.getScopes();
        String[] uris = new String[scopes.size()];
        for (int i = 0; i < uris.length; i++) uris[i] = scopes.get(i).getScopeUri();
        // Only scope URIs go in here; the library's Intent carries the whole options.
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(GoogleSignIn.EXTRA_SCOPES, uris);
    }
}

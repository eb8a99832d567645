// Stand-in for play-services-auth's GoogleSignIn (not served; GoogleSignInAccount and GoogleSignInOptions are the
// real ones from play-services-base). signInResult is the account picker's side: it remembers the picked account
// and the scopes asked for, and gives the result Intent.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;

public final class GoogleSignIn {
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_SCOPES = "scopes";
    private static final String PREFS = "google_sign_in";

    /**
     * The activity is ignored in this stub and the client keeps only the options, whereas the
     * library's client is bound to the activity.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * Reads the stub's own google_sign_in preferences, filled only by signInResult, where the
     * library asks Play services for the stored sign-in.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString(EXTRA_EMAIL, null);
        if (email == null) return null;
        return account(email, prefs.getStringSet(EXTRA_SCOPES, new HashSet<>()).toArray(new String[0]));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account(email, data.getStringArrayExtra(EXTRA_SCOPES)));
    }

    /** The user picked email on signInIntent: remember it and return the sign-in result Intent. */
    public static Intent signInResult(Context context, Intent signInIntent, String email) {
        String[] scopes = signInIntent.getStringArrayExtra(EXTRA_SCOPES);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_EMAIL, email)
                .putStringSet(EXTRA_SCOPES, new HashSet<>(Arrays.asList(scopes)))
                .apply();
        return new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_SCOPES, scopes);
    }

    private static GoogleSignInAccount account(String email, String[] scopes) {
        Account account = new Account(email, "com.google");
        if (scopes == null || scopes.length == 0) return GoogleSignInAccount.fromAccount(account);
        Scope[] rest = new Scope[scopes.length - 1];
        for (int i = 1; i < scopes.length; i++) rest[i - 1] = new Scope(scopes[i]);
        return GoogleSignInAccount.fromAccountAndScopes(account, new Scope(scopes[0]), rest);
    }
}

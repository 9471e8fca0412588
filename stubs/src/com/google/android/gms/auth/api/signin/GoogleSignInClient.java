// Stand-in for Google Sign-In: no sign-in server and no sign-in screen here. Works on the
// in-memory account kept by GoogleSignIn; every Task it answers is already complete.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

	GoogleSignInClient() {
	}

	/**
	 * An Intent with action GoogleSignIn.ACTION_SIGN_IN, for a sign-in screen the stand-in does
	 * not have. Its result Intent names the account in GoogleSignIn.EXTRA_ACCOUNT_EMAIL.
	 */
	public Intent getSignInIntent() {
		return new Intent(GoogleSignIn.ACTION_SIGN_IN);
	}

	/** Succeeds with the signed-in account, else fails with SIGN_IN_REQUIRED. */
	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
		if (account == null) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		}
		return Tasks.forResult(account);
	}

	public Task<Void> signOut() {
		GoogleSignIn.signOut();
		return Tasks.forResult(null);
	}

	/**
	 * Same as signOut here; the library also revokes the scopes granted to the app.
	 */
	public Task<Void> revokeAccess() {
		GoogleSignIn.signOut();
		return Tasks.forResult(null);
	}
}

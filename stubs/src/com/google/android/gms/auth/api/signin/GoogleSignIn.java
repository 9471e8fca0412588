// Stand-in for Google Sign-In: no sign-in server and no sign-in screen here. The signed-in
// account is kept in memory for the process. Nobody is signed in until a sign-in result Intent
// naming an account (extra EXTRA_ACCOUNT_EMAIL) is given to getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

	private static final String TAG = "StandIn.GoogleSignIn";

	/** Action of the Intent from GoogleSignInClient.getSignInIntent; no screen handles it here. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

	/** Extra of a sign-in result Intent: the name of the account to sign in. */
	public static final String EXTRA_ACCOUNT_EMAIL = "stand_in_account_email";

	/** Status code of a sign-in that was cancelled or brought back no account. */
	public static final int SIGN_IN_CANCELLED = 12501;

	/**
	 * Kept in process memory only, so it is lost on restart; the library's last signed-in account
	 * persists across app restarts.
	 */
	private static GoogleSignInAccount signedInAccount = null;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		Log.d(TAG, "getClient: " + options);
		return new GoogleSignInClient();
	}

	public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
		return signedInAccount;
	}

	/**
	 * Signs in the account named by EXTRA_ACCOUNT_EMAIL. A null Intent, or one without a name,
	 * fails with an ApiException of status SIGN_IN_CANCELLED and leaves the state as it was.
	 */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = (data == null) ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
		if (email == null || email.isEmpty()) {
			Log.d(TAG, "sign-in result without an account: cancelled");
			return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
		}
		GoogleSignInAccount account;
		synchronized (GoogleSignIn.class) {
			if (signedInAccount == null || !email.equals(signedInAccount.getEmail())) {
				signedInAccount = new GoogleSignInAccount(email);
			}
			account = signedInAccount;
		}
		Log.d(TAG, "signed in: " + email);
		return Tasks.forResult(account);
	}

	static synchronized void signOut() {
		if (signedInAccount != null) {
			Log.d(TAG, "signed out: " + signedInAccount.getEmail());
		}
		signedInAccount = null;
	}
}

// Stand-in for Google Sign-In: no sign-in server here. An account is only the name given in the
// sign-in result Intent (see GoogleSignIn.EXTRA_ACCOUNT_EMAIL).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

	private final String email;

	GoogleSignInAccount(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return "GoogleSignInAccount(stand-in) " + email;
	}
}

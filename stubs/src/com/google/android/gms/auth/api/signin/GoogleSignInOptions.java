// Stand-in for Google Sign-In: no sign-in server here. Options only list the scopes asked for;
// the stand-in grants no scope and reads them only for the log.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN =
			new GoogleSignInOptions(Collections.<Scope>emptyList());
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
			new GoogleSignInOptions(Collections.singletonList(new Scope(Scopes.GAMES_LITE)));

	private final List<Scope> scopes;

	private GoogleSignInOptions(List<Scope> scopes) {
		this.scopes = Collections.unmodifiableList(new ArrayList<Scope>(scopes));
	}

	@Override
	public String toString() {
		return "GoogleSignInOptions(stand-in) scopes=" + scopes;
	}

	public static final class Builder {

		private final List<Scope> scopes;

		public Builder(GoogleSignInOptions options) {
			scopes = new ArrayList<Scope>(options.scopes);
		}

		/**
		 * Takes one scope per call here, unlike the library's varargs form.
		 */
		public Builder requestScopes(Scope scope) {
			if (!scopes.contains(scope)) {
				scopes.add(scope);
			}
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}
}

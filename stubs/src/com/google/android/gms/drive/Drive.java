// Stand-in for the Google Drive API: no Drive here. Only the scope the sign-in options ask for.
package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

public final class Drive {

	public static final Scope SCOPE_FILE = new Scope(Scopes.DRIVE_FILE);

	private Drive() {
	}
}

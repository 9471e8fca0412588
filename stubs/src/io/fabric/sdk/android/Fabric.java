// Stand-in for Fabric: no Fabric servers here. with() only logs the kits it is given; it starts
// nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

	private static final String TAG = "StandIn.Fabric";

	private Fabric() {
	}

	/**
	 * Starts no kit, unlike the library, which initializes each.
	 */
	public static void with(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.d(TAG, "kit " + kit.getClass().getSimpleName() + " (stand-in, reports nothing)");
		}
	}
}

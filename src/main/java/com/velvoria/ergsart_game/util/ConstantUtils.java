/*
 * Holds build-wide switches; the private constructor keeps the class from being instantiated.
 */
package com.velvoria.ergsart_game.util;

/**
 * Constants shared by the app.
 */
public class ConstantUtils {

	// When true, MainUtl.setLog/setLogErr and the DataHelper debug output write to the log.
	public static final boolean DEBUG_ACTIVATED = false;

	private ConstantUtils() {
		// constants only
	}
}

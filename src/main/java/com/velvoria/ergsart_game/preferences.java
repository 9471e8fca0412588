/*
 * Inflates the settings screen from R.xml.prefs_screen. The framework PreferenceActivity saves
 * each change to the default shared preferences, so the screen needs no code of its own.
 */
package com.velvoria.ergsart_game;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. The values go to the default shared preferences, which main_find_game and
 * main_slideshow read back when this screen returns (CODE_PREFS).
 */
@SuppressWarnings("deprecation")
public class preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_screen);
	}
}

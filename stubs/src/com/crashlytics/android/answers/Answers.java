// Stand-in for Fabric Answers: no analytics server here. Each event logged is recorded in
// EVENTS (as its text, e.g. "CustomEvent play_game {action=..., label=..., value=1}") and in
// the log; nothing is recorded once GoogleAnalytics is opted out.
package com.crashlytics.android.answers;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Answers {

	private static final String TAG = "StandIn.Answers";
	private static final Answers INSTANCE = new Answers();

	/** Every event logged, in order, as its text. */
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	private Answers() {
	}

	/** One instance for the process, given with or without Fabric.with. */
	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logCustom(CustomEvent event) {
		record(event.toString());
	}

	public void logContentView(ContentViewEvent event) {
		record(event.toString());
	}

	public void logShare(ShareEvent event) {
		record(event.toString());
	}

	private static void record(String event) {
		if (GoogleAnalytics.isOptedOut()) {
			return;
		}
		EVENTS.add(event);
		Log.d(TAG, event);
	}
}

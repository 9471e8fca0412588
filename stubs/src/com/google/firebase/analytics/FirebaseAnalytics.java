// Stand-in for Firebase Analytics: no analytics server here. Each event logged is recorded in
// EVENTS and in the log; nothing is recorded once GoogleAnalytics is opted out.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

	private static final String TAG = "StandIn.FirebaseAnalytics";
	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	/** Every event logged, in order: its name and a copy of its parameters. */
	public static final List<Pair<String, Bundle>> EVENTS = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

	private FirebaseAnalytics() {
	}

	/** One instance for the process; the context is not used. */
	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void logEvent(String name, Bundle params) {
		// Gated by the Google Analytics opt-out here; the library has its own switch,
		// setAnalyticsCollectionEnabled.
		if (GoogleAnalytics.isOptedOut()) {
			return;
		}
		Bundle copy = (params == null) ? new Bundle() : new Bundle(params);
		EVENTS.add(Pair.create(name, copy));
		Log.d(TAG, name + " " + copy);
	}

	public static final class Param {
		public static final String ITEM_ID = "item_id";
		public static final String ITEM_NAME = "item_name";
		public static final String CONTENT_TYPE = "content_type";
		public static final String SCORE = "score";
		public static final String LEADERBOARD_ID = "leaderboard_id";

		private Param() {
		}
	}

	public static final class Event {
		public static final String SELECT_CONTENT = "select_content";
		public static final String POST_SCORE = "post_score";

		private Event() {
		}
	}
}

// Stand-in for Google Analytics: no analytics server here. Records what it is given in memory
// and in the log. Its opt-out (setAppOptOut) also silences the Tracker, Firebase Analytics and
// Answers stand-ins: once opted out, nothing is recorded.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalytics {

	private static final String TAG = "StandIn.GoogleAnalytics";
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	/** The activity reports received, e.g. "start main_slideshow", "stop main_slideshow". */
	public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<String>());

	private static volatile boolean appOptOut = false;

	private GoogleAnalytics() {
	}

	/** One instance for the process; the context is not used. */
	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
		Log.d(TAG, "appOptOut " + optOut);
	}

	/** Whether analytics are opted out; read by the other analytics stand-ins. */
	public static boolean isOptedOut() {
		return appOptOut;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		report("start " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		report("stop " + activity.getClass().getSimpleName());
	}

	private static void report(String what) {
		if (appOptOut) {
			return;
		}
		REPORTS.add(what);
		Log.d(TAG, what);
	}
}

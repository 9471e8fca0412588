// Stand-in for a Google Analytics tracker: no analytics server here. Each hit sent is recorded
// in HITS and in the log, with the tracking id and the current screen name added; nothing is
// recorded once GoogleAnalytics is opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private static final String TAG = "StandIn.Tracker";

	/** Every hit sent by any tracker, in order: the built fields plus "trackingId" and "screenName". */
	public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final String trackingId;
	private String screenName = null;
	private boolean advertisingIdCollection = false;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enable) {
		// Here it only marks the log line; the library then also collects the advertising id with
		// hits.
		advertisingIdCollection = enable;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		if (GoogleAnalytics.isOptedOut()) {
			return;
		}
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("trackingId", trackingId);
		if (screenName != null) {
			hit.put("screenName", screenName);
		}
		HITS.add(Collections.unmodifiableMap(hit));
		Log.d(TAG, "hit " + hit + (advertisingIdCollection ? " (advertising id on)" : ""));
	}
}

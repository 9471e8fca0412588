/*
 * Holds app-wide state for code that has no activity at hand. onCreate stores the application
 * context in a static field. getUserAgent builds the HTTP User-Agent from the package info and
 * caches it. getTracker makes one analytics tracker per TrackerName on demand. getMainContext and
 * getUserAgent depend on onCreate having run: before that the context is null and the user agent
 * falls back to the default.
 */
package com.velvoria.ergsart_game;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application of the game. Keeps the application context for the helpers that have no
 * activity at hand (MainUtl, DataHelper, DBAdapter), builds the User-Agent prefix of the
 * HTTP requests and holds the analytics trackers.
 */
public class MainApplication extends Application {

	// Analytics property the app tracker reports to.
	private static final String PROPERTY_ID = "UA-00000000-1";

	// Used when the package info cannot be read.
	private static final String DEFAULT_USER_AGENT = "ErgsArt";

	/**
	 * Set once in onCreate and null before the application is created.
	 */
	private static Context mainContext = null;
	/**
	 * Cached result of getUserAgent; it stays null until the package info has been read
	 * successfully.
	 */
	private static String userAgent = null;

	/**
	 * The trackers of the app; only APP_TRACKER is used.
	 */
	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Guarded by the lock of getTracker, which is the only method that reads or writes it.
	 */
	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		mainContext = getApplicationContext();
	}

	public static Context getMainContext() {
		return mainContext;
	}

	/**
	 * The app name and its version name, e.g. "ErgsArt Game/1.2". Read once from the package
	 * info and kept.
	 */
	public static String getUserAgent() {
		if (userAgent == null) {
			// Returns the default without caching it, so a call made after onCreate still builds
			// the real value.
			if (mainContext == null) {
				return DEFAULT_USER_AGENT;
			}
			try {
				PackageManager pm = mainContext.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(mainContext.getPackageName(), 0);
				String appName = mainContext.getApplicationInfo().loadLabel(pm).toString();
				userAgent = appName + "/" + packageInfo.versionName;
			} catch (Exception e) {
				// Nothing is cached here either, so the next call tries the package info again.
				return DEFAULT_USER_AGENT;
			}
		}
		return userAgent;
	}

	/**
	 * One tracker per name, made on first use.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		Tracker tracker = mTrackers.get(trackerId);
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, tracker);
		}
		return tracker;
	}
}

// Stand-in for the Crashlytics kit of Fabric: no crash-report server here. Only a kit to hand
// to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {

	public Crashlytics() {
	}
}

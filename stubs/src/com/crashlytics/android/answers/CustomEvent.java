// Stand-in for a Fabric Answers custom event: no analytics server here. A name and its
// attributes, recorded as text by the stand-in Answers.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

	private final String name;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public CustomEvent(String name) {
		this.name = name;
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		attributes.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return "CustomEvent " + name + " " + attributes;
	}
}

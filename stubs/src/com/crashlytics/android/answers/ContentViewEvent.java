// Stand-in for a Fabric Answers content-view event: no analytics server here. Its fields,
// recorded as text by the stand-in Answers.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewEvent {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public ContentViewEvent() {
	}

	public ContentViewEvent putContentName(String name) {
		fields.put("contentName", name);
		return this;
	}

	public ContentViewEvent putContentType(String type) {
		fields.put("contentType", type);
		return this;
	}

	public ContentViewEvent putContentId(String id) {
		fields.put("contentId", id);
		return this;
	}

	@Override
	public String toString() {
		return "ContentViewEvent " + fields;
	}
}

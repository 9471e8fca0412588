// Stand-in for a Fabric Answers share event: no analytics server here. Its fields, recorded as
// text by the stand-in Answers.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareEvent {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public ShareEvent() {
	}

	public ShareEvent putMethod(String method) {
		fields.put("method", method);
		return this;
	}

	public ShareEvent putContentName(String name) {
		fields.put("contentName", name);
		return this;
	}

	public ShareEvent putContentType(String type) {
		fields.put("contentType", type);
		return this;
	}

	public ShareEvent putContentId(String id) {
		fields.put("contentId", id);
		return this;
	}

	@Override
	public String toString() {
		return "ShareEvent " + fields;
	}
}

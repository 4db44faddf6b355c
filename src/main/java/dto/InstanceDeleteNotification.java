/*
 * Holds one URL and renders it as a JSON object with a single field, quoting the value through
 * Json.quote.
 */
package dto;

import com.erad.cloud.pacs.Json;

/**
 * The delete notification of an instance, sent as JSON: {"url":"<storePath>/dicomWeb/studies/<study>"}.
 */
public class InstanceDeleteNotification {
	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	public String toJsonString() {
		return "{\"url\":" + Json.quote(url) + "}";
	}
}

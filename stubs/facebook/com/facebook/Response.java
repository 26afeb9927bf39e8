/*
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x: the answer to a Request.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

	private final JSONObject answer;

	Response(JSONObject answer) {
		this.answer = answer;
	}

	/** The answer, or null when the request got none. */
	public GraphObject getGraphObject() {
		return answer == null ? null : new GraphObject() {
			public JSONObject getInnerJSONObject() {
				return answer;
			}
		};
	}
}

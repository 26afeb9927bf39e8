/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x: graph requests answered
 * without network from graph.json beside this class (the signed-in user under "me", the friends
 * under "me/friends"), and only for an open session. A "fields" parameter keeps only the named
 * fields of each object.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds graph requests that run synchronously: executeAndWait reads the stored answer, hands the
 * Response to the callback and returns it, while newMeRequest wraps a GraphUserCallback so the
 * answer's JSON reaches it as a GraphUser.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private Bundle parameters = new Bundle();
	private Callback callback;

	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", new Callback() {
			public void onCompleted(Response response) {
				final JSONObject me = response.getGraphObject() == null ? null : response.getGraphObject().getInnerJSONObject();
				callback.onCompleted(me == null ? null : new GraphUser() {
					public JSONObject getInnerJSONObject() {
						return me;
					}
				}, response);
			}
		});
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public Response executeAndWait() {
		Response response = new Response(session != null && session.isOpened() ? answer() : null);
		if (callback != null)
			callback.onCompleted(response);
		return response;
	}

	private JSONObject answer() {
		try {
			InputStream in = Request.class.getResourceAsStream("graph.json");
			JSONObject node;
			try {
				node = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject(graphPath);
			} finally {
				in.close();
			}
			String fields = parameters.getString("fields");
			if (node == null || fields == null)
				return node;
			JSONArray data = node.optJSONArray("data");
			if (data == null)
				return pick(node, fields);
			JSONArray picked = new JSONArray();
			for (int i = 0; i < data.length(); i++)
				picked.put(pick(data.getJSONObject(i), fields));
			return new JSONObject().put("data", picked);
		} catch (Exception e) {
			// Any failure, including a graph.json missing from the class path, is thrown as
			// FacebookException, whereas the SDK's executeAndWait reports request failures inside
			// the returned Response.
			throw new FacebookException(e.toString());
		}
	}

	private static JSONObject pick(JSONObject object, String fields) throws JSONException {
		JSONObject picked = new JSONObject();
		for (String field : fields.split(","))
			if (object.has(field))
				picked.put(field, object.get(field));
		return picked;
	}
}

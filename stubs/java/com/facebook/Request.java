// Stand-in for the Facebook SDK 3.x: one Graph API request, answered from the setting (see
// StandInSetting). It knows "me" and "me/friends" (GET), and a POST, which publishes: the post is
// written as one JSON file to the published folder, so that a test can read what was posted.
package com.facebook;

import android.os.Bundle;
import android.util.Base64;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Request {
	private static final AtomicLong sPostCounter = new AtomicLong(System.currentTimeMillis());

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	/**
	 * Reads the signed-in person. The callback gets null as the user when the request fails.
	 */
	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted((GraphUser)response.result, response);
				}
			}
		});
	}

	/**
	 * Reads the friends of the signed-in person. The callback gets null as the list when the
	 * request fails.
	 */
	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted((List<GraphUser>)response.result, response);
				}
			}
		});
	}

	/**
	 * Runs the request on this thread and calls the callback on this thread before returning.
	 */
	public final Response executeAndWait() {
		Response response = run();
		deliver(response);
		return response;
	}

	/**
	 * Answers the request without calling the callback.
	 */
	Response run() {
		// Every answer below is made locally from the setting and the session, and no Graph call
		// goes over the network, unlike the SDK.
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("Session: the session is not open"));
		}
		String path = graphPath == null ? "" : graphPath;
		if (httpMethod == HttpMethod.POST) {
			// The SDK leaves this permission check to the Graph server; here it is made from the
			// session's cached permission list.
			if (!session.getPermissions().contains("publish_actions")) {
				return new Response(null, new FacebookRequestError("(#200) The user hasn't authorized the application to perform this action"));
			}
			try {
				return new Response(publish(path), null);
			} catch (Exception e) {
				return new Response(null, new FacebookRequestError("Publishing failed: " + e));
			}
		}
		if (path.equals("me")) {
			return new Response(StandInSetting.me(), null);
		}
		if (path.equals("me/friends")) {
			if (!session.getPermissions().contains("user_friends")) {
				return new Response(null, new FacebookRequestError("(#200) The user hasn't granted the user_friends permission"));
			}
			return new Response(StandInSetting.friends(), null);
		}
		// Any other path gets this error locally, where the SDK would send the request and report
		// the server's answer.
		return new Response(null, new FacebookRequestError("Unknown path components: /" + path));
	}

	void deliver(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	/**
	 * Writes the post to <published folder>/<id>.json and returns its id "<me id>_<number>". Text
	 * parameters go to "params", byte arrays (such as "picture") to "data" in Base64.
	 */
	private String publish(String path) throws JSONException, IOException {
		String id = StandInSetting.me().getId() + "_" + sPostCounter.incrementAndGet();

		JSONObject params = new JSONObject();
		JSONObject data = new JSONObject();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value instanceof byte[]) {
				data.put(key, Base64.encodeToString((byte[])value, Base64.NO_WRAP));
			} else {
				params.put(key, value == null ? JSONObject.NULL : value.toString());
			}
		}
		JSONObject post = new JSONObject();
		post.put("id", id);
		post.put("graphPath", path);
		post.put("httpMethod", httpMethod.name());
		post.put("accessToken", session.getAccessToken());
		post.put("params", params);
		post.put("data", data);

		File folder = StandInSetting.publishedFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		File file = new File(folder, id + ".json");
		File partial = new File(folder, id + ".json.part");
		OutputStream out = new FileOutputStream(partial);
		try {
			out.write(post.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		if (!partial.renameTo(file)) {
			throw new IOException("cannot write " + file);
		}
		return id;
	}

	@Override
	public String toString() {
		return "Request{" + httpMethod + " " + graphPath + "}";
	}
}

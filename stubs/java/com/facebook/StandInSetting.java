// Stand-in for the Facebook SDK 3.x: the setting that says who is signed in on this phone and who
// their friends are, and where published posts are kept.
//
// The setting is a JSON file named by the system property "facebook.standin", or else by the
// environment variable FACEBOOK_STANDIN:
//   {"me": {"id": "1001", "name": "Alex Kim", "email": "alex@example.com", "gender": "male",
//           "birthday": "01/31/1990"},
//    "friends": [{"id": "1002", "name": "Sam Lee", "gender": "female"}]}
// Every field of a person is given back by GraphUser.getProperty; "first_name" and "last_name"
// default to the parts of "name". With neither set, the built-in person below is signed in.
// Published posts go to the folder named by the system property "facebook.standin.published"
// (default <java.io.tmpdir>/facebook-standin-published).
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class StandInSetting {
	static final String PROPERTY = "facebook.standin";
	static final String ENVIRONMENT = "FACEBOOK_STANDIN";
	static final String PUBLISHED_PROPERTY = "facebook.standin.published";

	/** The token that the server's Facebook auth stand-in accepts is this prefix and the user id. */
	static final String TOKEN_PREFIX = "stub-token-";

	private static final String DEFAULT_SETTING =
			"{\"me\":{\"id\":\"1001\",\"name\":\"Alex Kim\",\"email\":\"alex@example.com\",\"gender\":\"male\"},"
			+ "\"friends\":[{\"id\":\"1002\",\"name\":\"Sam Lee\",\"gender\":\"female\"}]}";

	private StandInSetting() {
	}

	/**
	 * Read on each use, so a test may change the setting between two runs in one process.
	 */
	private static JSONObject read() {
		String path = System.getProperty(PROPERTY);
		if (path == null || path.length() == 0) {
			path = System.getenv(ENVIRONMENT);
		}
		try {
			if (path == null || path.length() == 0) {
				return new JSONObject(DEFAULT_SETTING);
			}
			return new JSONObject(readText(new File(path)));
		} catch (IOException e) {
			throw new IllegalStateException("Facebook stand-in: cannot read the setting " + path, e);
		} catch (JSONException e) {
			throw new IllegalStateException("Facebook stand-in: the setting " + path + " is not valid JSON", e);
		}
	}

	private static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	static GraphUser me() {
		try {
			// A setting with no "me" object throws IllegalStateException.
			return new JsonGraphUser(read().getJSONObject("me"));
		} catch (JSONException e) {
			throw new IllegalStateException("Facebook stand-in: the setting has no \"me\" person", e);
		}
	}

	static List<GraphUser> friends() {
		JSONArray array = read().optJSONArray("friends");
		List<GraphUser> friends = new ArrayList<GraphUser>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Entries of "friends" that are not JSON objects are skipped.
				JSONObject friend = array.optJSONObject(i);
				if (friend != null) {
					friends.add(new JsonGraphUser(friend));
				}
			}
		}
		return friends;
	}

	static File publishedFolder() {
		String folder = System.getProperty(PUBLISHED_PROPERTY);
		if (folder == null || folder.length() == 0) {
			return new File(System.getProperty("java.io.tmpdir"), "facebook-standin-published");
		}
		return new File(folder);
	}

	/**
	 * A person of the setting, as the Graph API gives it.
	 */
	private static final class JsonGraphUser implements GraphUser {
		private final JSONObject json;

		JsonGraphUser(JSONObject json) {
			this.json = json;
		}

		@Override
		public String getId() {
			// Null when the person has no "id"; getName likewise gives null without "name".
			return json.optString("id", null);
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}

		@Override
		public String getFirstName() {
			if (json.has("first_name")) {
				return json.optString("first_name");
			}
			String name = json.optString("name", "");
			int space = name.indexOf(' ');
			// With no space in the name, e.g. "Sam", the first name is the whole name and
			// getLastName gives "", never null.
			return space < 0 ? name : name.substring(0, space);
		}

		@Override
		public String getLastName() {
			if (json.has("last_name")) {
				return json.optString("last_name");
			}
			String name = json.optString("name", "");
			int space = name.indexOf(' ');
			return space < 0 ? "" : name.substring(space + 1);
		}

		@Override
		public Object getProperty(String propertyName) {
			return json.opt(propertyName);
		}

		@Override
		public String toString() {
			return json.toString();
		}
	}
}

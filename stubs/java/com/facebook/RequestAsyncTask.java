// Stand-in for the Facebook SDK 3.x: runs a Graph request in the background and calls its
// callback on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		// Answered locally by run(), with no network call, unlike the SDK's task.
		return request.run();
	}

	@Override
	protected void onPostExecute(Response response) {
		request.deliver(response);
	}
}

/*
 * Builds a Volley request queue over a HurlStack network with NoCache, and starts its dispatchers
 * before returning so callers can add requests at once.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

/**
 * Volley queues of the app's own.
 */
public class AWVolley {

	/**
	 * A queue like Volley.newRequestQueue's that caches nothing, so a test's answers always come
	 * from its server.
	 */
	public static RequestQueue newRequestQueueForTest(Context context) {
		RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}

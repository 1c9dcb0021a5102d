/*
 * Sends a GET request through the Volley request queue that the application object holds, after
 * appending the constructor's parameters to the URL as a query string. The response body or a
 * failure is then handed to the listener. The listener is called directly from the Volley
 * callbacks, so setDownloadListener must run before makeRequest. The context's application context
 * is cast to HPSmarts to reach the queue.
 */
package com.dorvalix.hpsmarts.threads;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HPSmarts;

import java.util.HashMap;
import java.util.Map;

public class GetTask {

	private GetTaskDownloadListener getTaskDownloadListener;

	private Context context;
	private HashMap<String, String> params;

	private static final int TIMEOUT_MILLISECS = 20000;

	public GetTask(Context context, HashMap<String, String> params) {
		this.context = context;
		// A null map becomes an empty map, so the query loop in makeRequest adds nothing and
		// getParams never returns null.
		if (params != null) {
			this.params = params;
		} else {
			this.params = new HashMap<>();
		}
	}

	public interface GetTaskDownloadListener {
		public void dataDownloadedSuccessfully(String result);

		public void dataDownloadFailed();
	}

	public void setDownloadListener(GetTaskDownloadListener listener) {
		getTaskDownloadListener = listener;
	}

	public void makeRequest(String url, final String auth) {
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Each pair is URI-encoded and joined with "?" if the URL has no query yet, else "&".
			// For example, "a/b?x=1" with k → "v w" becomes "a/b?x=1&k=v%20w". The pairs come out
			// in HashMap iteration order.
			url += (url.contains("?") ? "&" : "?") + Uri.encode(param.getKey()) + "=" + Uri.encode(param.getValue());
		}
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						getTaskDownloadListener
								.dataDownloadedSuccessfully(response);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						getTaskDownloadListener.dataDownloadFailed();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Returns the same map that was appended to the URL.
				return params;

			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> myHeaders = new HashMap<String, String>();
				myHeaders.put("X-HpKey", "YOUR_API_KEY");
				myHeaders.put("User-Agent", Config.USER_AGENT_INFO);
				myHeaders.put("X-Version", "Version:1.6.7 (1607)");
				// The Authorization header is sent only for a non-null, non-empty auth string.
				if (auth != null && auth.length() > 0) {
					myHeaders.put("Authorization", auth);
				}
				return myHeaders;
			}
		};

		// The initial timeout is 20 seconds, with one retry and Volley's default backoff
		// multiplier.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MILLISECS, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		((HPSmarts) context.getApplicationContext()).getRequestQueue().add(stringRequest);
	}
}

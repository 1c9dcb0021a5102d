/*
 * Posts a JSON body to params[0] with Apache HttpClient on a background thread, sending params[1]
 * as the Authorization header when given. The body comes either from a map, whose "Answers" list
 * is rebuilt as a JSON array, or from a ready JSONObject. doInBackground turns the HTTP status
 * into a result string. onPostExecute turns that string into exactly one listener call, so the
 * listener must be set before execute.
 */
package com.dorvalix.hpsmarts.threads;

import android.os.AsyncTask;

import com.dorvalix.hpsmarts.Config;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a method of posting content to HTTP requests.
 * 
 */
public class PostTask extends AsyncTask<String, String, String> {

	private static final String TAG = "PostTask";

	/**
	 * Returned by doInBackground for HTTP 403 and matched in onPostExecute.
	 */
	public static final String INVALID_CREDENTIALS = "Invalid credentials";

	private PostTaskDownloadListener postTaskDownloadListener;

	/**
	 * Interface that defines the methods expected to be implemented on listener
	 * objects of the downloadTask.
	 * 
	 */
	public interface PostTaskDownloadListener {
		public void dataDownloadedSuccessfully(JSONObject result);

		public void dataDownloadFailed(String reason);
	}

	/**
	 * Returned by doInBackground for HTTP 202 and matched in onPostExecute.
	 */
	public static final String ACCEPTED = "Accepted";

	/**
	 * Each constructor sets only one of these two fields, and the other stays null.
	 */
	private HashMap<String, Object> mData = null;
	private JSONObject mSearchData = null;

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            The data sent as the JSON body of the post.
	 */
	public PostTask(HashMap<String, Object> data) {
		mData = data;
	}

	/**
	 * Constructor.
	 * 
	 * @param json
	 *            The search data to be sent along with the request when
	 *            searching.
	 */
	public PostTask(JSONObject json, boolean forNoReason) {
		// The boolean is not read; only the JSON object is stored.
		mSearchData = json;
	}

	/**
	 * Sets the listener object for the download completion.
	 * 
	 * @param dataDownloadListener
	 *            The listener that will be called on download completion.
	 */
	public void setDownloadListener(
			PostTaskDownloadListener dataDownloadListener) {
		postTaskDownloadListener = dataDownloadListener;
	}

	@Override
	protected String doInBackground(String... params) {

		String result = "";

		HttpClient client = new DefaultHttpClient();
		// params[0] is the target URL, so execute needs at least one argument.
		HttpPost post = new HttpPost(params[0]);
		post.setHeader("X-HpKey", "YOUR_API_KEY");
		post.setHeader("User-Agent", Config.USER_AGENT_INFO);
		post.setHeader("X-Version", "Version:1.6.7 (1607)");
		if (params.length > 1) {
			post.setHeader("Authorization", params[1]);
		}

		for (int i = 0; i < post.getAllHeaders().length; i++) {
		}

		HttpParams httpParams = new BasicHttpParams();
		// Both connecting and waiting for data are limited to 10 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		post.setParams(httpParams);

		try {
			StringEntity stringEntity;

			// If the map is set, it is used and the search JSON is ignored. If neither is set, the
			// post goes out without a body.
			if (mData != null) {
				JSONObject json = new JSONObject(mData);
				// The answers list has to be sent as a JSON array
				if (mData.get("Answers") != null) {
					JSONArray jsonArray = new JSONArray();
					@SuppressWarnings("unchecked")
					ArrayList<JSONObject> data = (ArrayList<JSONObject>) mData
							.get("Answers");
					for (int i = 0; i < data.size(); i++) {
						jsonArray.put(data.get(i));
					}
					// The list entry under "Answers" is replaced by the array holding the same
					// elements.
					json.remove("Answers");
					json.put("Answers", jsonArray);
				}

				stringEntity = new StringEntity(json.toString(), "UTF-8");

				post.setEntity(stringEntity);
			} else if (mSearchData != null) {
				stringEntity = new StringEntity(mSearchData.toString(),
						"UTF-8");

				post.setEntity(stringEntity);
			}

			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();

			// Status mapping: 200 gives the response body as UTF-8, 403 gives INVALID_CREDENTIALS,
			// 202 gives ACCEPTED, and any other code gives "THIS: " plus the code, such as "THIS:
			// 500".
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				// Write response to the result string variable
				byte[] resultByteBuffer = EntityUtils
						.toByteArray(response.getEntity());
				result = new String(resultByteBuffer, "UTF-8");
			} else if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				result = INVALID_CREDENTIALS;
			} else if (statusLine.getStatusCode() == HttpStatus.SC_ACCEPTED) {
				result = ACCEPTED;
			} else {
				result = "THIS: " + statusLine.getStatusCode();
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// After any exception, result stays the empty string, which onPostExecute reports as
			// "No result".
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null || result == "") {
			postTaskDownloadListener.dataDownloadFailed("No result");
		} else {
			if (result.equals(INVALID_CREDENTIALS)) {
				postTaskDownloadListener.dataDownloadFailed("Invalid credentials");
			} else if (result.equals(ACCEPTED)) {
				// A 202 is reported as success with a null object, so listeners must accept null.
				postTaskDownloadListener.dataDownloadedSuccessfully(null);
			} else {
				try {
					// A 200 body must be a JSON object holding a "data" object. Strings such as
					// "THIS: 500" fail to parse here and reach dataDownloadFailed.
					JSONObject jsonResult = new JSONObject(result)
							.getJSONObject("data");
					postTaskDownloadListener
							.dataDownloadedSuccessfully(jsonResult);
				} catch (JSONException e) {
					e.printStackTrace();
					// The failure reason passed on is the JSON parser's exception message.
					postTaskDownloadListener.dataDownloadFailed(e.getMessage());
				}
			}
		}

	}

}

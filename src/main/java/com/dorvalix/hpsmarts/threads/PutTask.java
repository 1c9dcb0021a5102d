package com.dorvalix.hpsmarts.threads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvalix.hpsmarts.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a method of putting content with HTTP requests.
 * 
 */
public class PutTask extends AsyncTask<String, String, String> {

	private static final String TAG = "PutTask";

	private PutTaskDownloadListener putTaskDownloadListener;

	/**
	 * Interface that defines the methods expected to be implemented on listener
	 * objects of the downloadTask.
	 * 
	 */
	public interface PutTaskDownloadListener {
		public void dataDownloadedSuccessfully(JSONObject result);

		public void dataDownloadFailed();
	}

	private String imagePath;

	private HashMap<String, Object> mData = null;

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            The data sent as the JSON body when no image is given.
	 * @param imagePath
	 *            Path of an image to upload as JPEG, or null.
	 */
	public PutTask(HashMap<String, Object> data, String imagePath) {
		this.imagePath = imagePath;
		mData = data;
	}

	/**
	 * Sets the listener object for the download completion.
	 * 
	 * @param dataDownloadListener
	 *            The listener that will be called on download completion.
	 */
	public void setDownloadListener(
			PutTaskDownloadListener dataDownloadListener) {
		putTaskDownloadListener = dataDownloadListener;
	}

	/**
	 * An image path takes precedence over mData. The file is decoded and re-encoded as JPEG at
	 * quality 100, so the body is JPEG whatever the source format. Only a 200 yields the body.
	 * Other statuses and any exception leave "".
	 */
	@Override
	protected String doInBackground(String... params) {

		String result = "";
		HttpClient client = new DefaultHttpClient();

		HttpPut httpPut = new HttpPut(params[0]);

		httpPut.setHeader("X-HpKey", "YOUR_API_KEY");
		httpPut.setHeader("User-Agent", Config.USER_AGENT_INFO);
		httpPut.setHeader("X-Version", "Version:1.6.7 (1607)");
		Log.d(TAG, Config.USER_AGENT_INFO);
		if (params.length > 1) {
			httpPut.setHeader("Authorization", params[1]);
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		httpPut.setParams(httpParams);

		try {
			if (imagePath != null) {
				// decodeFile returns null for a missing or undecodable file. The following
				// compress call then throws, and the catch below leaves the result "".
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] data = bos.toByteArray();
				ByteArrayEntity byteArrayEntity = new ByteArrayEntity(data);
				httpPut.setEntity(byteArrayEntity);
			} else if (mData != null) {
				// Sent only when imagePath is null. With both null the PUT has no body.
				JSONObject json = new JSONObject(mData);
				StringEntity stringEntity = new StringEntity(json.toString(),
						"UTF-8");
				httpPut.setEntity(stringEntity);
			}

			HttpResponse response = client.execute(httpPut);
			StatusLine statusLine = response.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				// Write response to the result string variable
				byte[] resultByteBuffer = EntityUtils
						.toByteArray(response.getEntity());
				result = new String(resultByteBuffer, "UTF-8");

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// doInBackground never returns null. Non-200 and failure cases arrive as "", which fails
		// parsing below and so reaches dataDownloadFailed.
		if (result != null) {
			try {
				// The response must hold a "data" object, or a JSONException ends in
				// dataDownloadFailed.
				JSONObject jsonResult = new JSONObject(result)
						.getJSONObject("data");
				putTaskDownloadListener.dataDownloadedSuccessfully(jsonResult);
			} catch (JSONException e) {
				e.printStackTrace();
				putTaskDownloadListener.dataDownloadFailed();
			}
		} else {
			putTaskDownloadListener.dataDownloadFailed();
		}

	}

}

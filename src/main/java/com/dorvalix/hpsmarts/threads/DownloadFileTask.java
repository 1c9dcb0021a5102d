package com.dorvalix.hpsmarts.threads;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Provides a method of downloading content from HTTP requests.
 * 
 */
public class DownloadFileTask extends AsyncTask<String, String, String> {

	private static final String TAG = "DownloadFileTask";

	private DownloadTaskDownloadListener downloadTaskDownloadListener;

	private String currentURL;

	private String localFileName;

	private String fileExtension;

	/**
	 * Interface that defines the methods expected to be implemented on listener
	 * objects of the downloadTask.
	 * 
	 */
	public interface DownloadTaskDownloadListener {
		public void dataDownloadedSuccessfully(String filename, String extension);

		public void dataDownloadFailed();

		public void progressUpdate(int downloadedSize, int fileSize);
	}

	/**
	 * Constructor.
	 * 
	 * @param url
	 *            The url of the file to download.
	 * @param fileName
	 *            The local file name in external storage.
	 * @param extension
	 *            The file extension passed back to the listener.
	 */
	public DownloadFileTask(String url, String fileName, String extension) {
		currentURL = url;
		localFileName = fileName;
		fileExtension = extension;
	}

	/**
	 * Sets the listener object for the download completion.
	 * 
	 * @param downloadTaskDownloadCompletionListener
	 *            The listener that will be called on download completion.
	 */
	public void setDownloadListener(
			DownloadTaskDownloadListener downloadTaskDownloadCompletionListener) {
		this.downloadTaskDownloadListener = downloadTaskDownloadCompletionListener;
	}

	/**
	 * Saves to localFileName at the root of external storage. A file already there is overwritten.
	 * Any exception, including a missing listener, yields "FAIL". progressUpdate is called on the
	 * background thread, not the UI thread.
	 */
	@Override
	protected String doInBackground(String... params) {
		String result = "OK";
		try {
			URL url = new URL(currentURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");

			connection.setRequestProperty("X-Version", "Version:1.6.7 (1607)");
			connection.connect();

			File dir = Environment.getExternalStorageDirectory();
			File file = new File(dir, localFileName);
			FileOutputStream fileOutput = new FileOutputStream(file);

			InputStream inputStream = connection.getInputStream();

			// getContentLength gives -1 when the length is unknown. Only 0 is replaced by 1, so
			// fileSize may still reach the listener as -1.
			int totalSize = connection.getContentLength();
			if (totalSize == 0) {
				totalSize = 1;
			}
			int downloadedSize = 0;

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			// read returns -1 at end of stream, which ends the loop. A read of 0 would also end
			// it.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				downloadTaskDownloadListener.progressUpdate(downloadedSize,
						totalSize);
			}
			fileOutput.close();
		} catch (Exception e) {
			result = "FAIL";
		}
		return result;

	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "Download result: " + result);
		// The listener must be set before execute, or this call throws.
		if (result.equals("OK")) {
			downloadTaskDownloadListener.dataDownloadedSuccessfully(
					localFileName, fileExtension);
		} else {
			downloadTaskDownloadListener.dataDownloadFailed();
		}
	}

}

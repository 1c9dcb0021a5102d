package com.dorvalix.hpsmarts.threads;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvalix.hpsmarts.Config;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Checks that the server can be reached over HTTPS while trusting only the
 * bundled certificate.
 * 
 */
public class CheckPublicKeysTask extends AsyncTask<String, String, String> {

	private static final int TIMEOUT_MILLISECS = 2000;

	private static final String TAG = "CheckPublicKeysTask";

	private Context mContext;
	private CheckPublicKeysTaskListener mListener;

	/**
	 * Interface that defines the methods expected to be implemented on listener
	 * objects of the check task.
	 * 
	 */
	public interface CheckPublicKeysTaskListener {
		public void dataDownloadedSuccessfully();

		public void dataDownloadFailed();

	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context used to read the bundled certificate.
	 */
	public CheckPublicKeysTask(Context context) {
		mContext = context;
	}

	/**
	 * Sets the listener object for the check completion.
	 * 
	 * @param listener
	 *            The listener that will be called on check completion.
	 */
	public void setDownloadListener(CheckPublicKeysTaskListener listener) {
		this.mListener = listener;
	}

	/**
	 * Returns "true" only when the HTTPS request succeeds with the bundled certificate as the sole
	 * trust anchor. Any caught exception leaves "false". The params are not used.
	 */
	@Override
	protected String doInBackground(String... params) {
		InputStream in;
		boolean keysMatch = false;
		try {

			// Load CAs from an InputStream
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			AssetManager assetManager = mContext.getAssets();
			InputStream is = assetManager.open("hpsmarts.cer");
			InputStream caInput = new BufferedInputStream(is);
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
				Log.d(TAG,
						"ca="
								+ ((X509Certificate) ca).getSubjectDN());
			} finally {
				caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// An empty load is needed before adding entries, because a KeyStore that was never
			// loaded throws KeyStoreException on setCertificateEntry.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			// Only the "ca" entry is trusted here. A server chain not issued by the bundled
			// certificate fails the handshake with an IOException, which gives "false".
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered. A null SecureRandom selects
			// the default source.
			sslContext.init(null, tmf.getTrustManagers(), null);

			URL url = new URL(Config.KEYS_CHECK_URL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();
			// Only the connect phase is limited to 2 s. Reading uses the connection's own read
			// timeout, which is unchanged.
			urlConnection.setConnectTimeout(TIMEOUT_MILLISECS);
			urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			urlConnection.setRequestProperty("X-Version",
					"Version:1.6.7 (1607)");

			in = urlConnection.getInputStream();
			Log.d(TAG, ">>>>>PRINTING<<<<<");
			Log.d(TAG, in.toString());
			// Reached only after the handshake and request succeed. An HTTP error status makes
			// getInputStream throw instead.
			keysMatch = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return String.valueOf(keysMatch);
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "RESULT: " + result);
		// Matches the text that String.valueOf(true) produces in doInBackground.
		if (result.equals("true")) {
			mListener.dataDownloadedSuccessfully();
		} else {
			mListener.dataDownloadFailed();
		}
	}

}

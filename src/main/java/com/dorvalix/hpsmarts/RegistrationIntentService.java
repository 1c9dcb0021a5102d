package com.dorvalix.hpsmarts;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Intent service that will obtain a token for the current GCM installation and send it to the
 * HpSmarts servers.
 */
public class RegistrationIntentService extends IntentService {

	// Debugging objects
	private static final String TAG = "RegIntentService";

	private SharedPreferences sharedPreferences;

	/**
	 * The tag also names the worker thread that IntentService runs onHandleIntent on.
	 */
	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Kept in a field because the upload callbacks in sendRegistrationToServer write to it
		// after this method has returned.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		try {
			// Create instance of GCM and retrieve a token
			InstanceID gcmInstanceID = InstanceID.getInstance(this);
			// getToken blocks on the network, which is allowed here because onHandleIntent runs
			// off the main thread.
			String token = gcmInstanceID.getToken(getString(R.string.gcm_defaultSenderId),
					"GCM", null);

			// Log results - for debugging
			Log.i(TAG, "GCM Registration Token: " + token);

			// With notifications turned off the token is never uploaded and the stored flag and
			// token are left as they were.
			if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
				// Send to server
				sendRegistrationToServer(token, intent.getStringExtra("Authorization"));
			}
		} catch (Exception e) {
			// Failed to complete token refresh
			Log.d(TAG, "Failed to complete token refresh", e);

			// The flag and the stored token always change together: false means no GCMToken key.
			sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
			sharedPreferences.edit().remove("GCMToken").apply();
		}

		// Notify UI that registration is complete, to enable the main UI
		Intent registrationComplete = new Intent("registrationComplete");
		// Sent on success and on failure alike, so the UI is never left waiting for registration.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	/**
	 * Send a registration token to the HpSmarts servers.
	 */
	private void sendRegistrationToServer(final String token, String authToken) {
		// The body carries only the token, under "NotificationID"; the caller is identified by the
		// auth token.
		HashMap<String, Object> map = new HashMap<>();
		map.put("NotificationID", token);
		PostTask task = new PostTask(map);

		task.setDownloadListener(new PostTask.PostTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				// Only a successful upload marks the token as sent and stores it.
				sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
				sharedPreferences.edit().putString("GCMToken", token).apply();
			}

			@Override
			public void dataDownloadFailed(String reason) {
				// A failed upload clears both entries, the same as a failed token fetch.
				sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
				sharedPreferences.edit().remove("GCMToken").apply();
			}
		});

		// authToken comes from the "Authorization" extra and is null when the starting intent did
		// not set it.
		task.execute(Config.BASE_URL + "notification/register", authToken);
	}
}

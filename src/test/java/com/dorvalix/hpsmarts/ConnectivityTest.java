/*
 * Checks that a connectivity broadcast makes the home activity react to network changes. With no
 * active network, it expects a "Not connected to Internet" toast and Config.canDownloadData
 * returning false. With a connected mobile network, it expects the toast "Mobile data enabled".
 */
package com.dorvalix.hpsmarts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvalix.hpsmarts.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ConnectivityTest extends AppTestBase {
	@Test
	public void aConnectivityChangeShowsTheToastInAnHPActivity() {
		HomeActivity home = login("alice@retail.example", "alice123");
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network stands for no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		broadcast(home);
		waitFor(() -> "Not connected to Internet".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(false, Config.canDownloadData(home));

		// This is a connected TYPE_MOBILE network, so the expected toast is the mobile-data one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		broadcast(home);
		waitFor(() -> "Mobile data enabled".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Delivers CONNECTIVITY_ACTION to the receivers registered for it as Android does: a receiver that an activity
	 * registered gets that activity as its context (Robolectric would hand it a ContextImpl).
	 */
	private static void broadcast(Activity activity) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		int delivered = 0;
		// Only NetworkChangeReceiver instances get the intent, each with the activity as context.
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
			if (receiver instanceof NetworkChangeReceiver) {
				receiver.onReceive(activity, intent);
				delivered++;
			}
		}
		// Exactly one such receiver must be registered, so a duplicate or missing registration
		// fails here.
		assertEquals(1, delivered);
	}
}

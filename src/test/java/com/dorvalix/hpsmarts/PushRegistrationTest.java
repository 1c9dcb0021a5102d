/*
 * Checks that a login starts RegistrationIntentService, and that once the service has run and set
 * "sentTokenToServer" in the default shared preferences, the server's record for the user lists
 * the stored "GCMToken" among its push tokens.
 */
package com.dorvalix.hpsmarts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushRegistrationTest extends AppTestBase {
	@Test
	public void afterLoginTheServerHoldsTheUsersPushToken() {
		login("alice@retail.example", "alice123");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started service, so the test builds the service with the
		// captured intent and handles that intent itself.
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		waitFor(() -> prefs.getBoolean("sentTokenToServer", false));
		String token = prefs.getString("GCMToken", null);
		// The token is matched with its JSON quotes, so a token that is only part of a longer one
		// does not count.
		assertTrue(server.user("alice@retail.example").getAsJsonArray("PushTokens").toString().contains("\"" + token + "\""));
	}
}

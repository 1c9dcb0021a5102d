/*
 * Covers logging in and out. It checks the server's navigation in the drawer, that logout clears
 * the profile and the server's tokens, and that an offline login opens only with the last online
 * password. It also checks empty-field prompts, a wrong password, an unknown email, and the
 * message each logout issue code shows. The first test stops the stub server and restarts it in
 * finally, so later tests find it running.
 */
package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.NavigationItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class LoginTest extends AppTestBase {
	@Test
	public void logsInLogsOutAndLogsInFromCacheWithoutServer() throws IOException {
		HomeActivity home = login("alice@retail.example", "alice123");
		assertEquals("Alice", app().getProfile().getFirstName());
		// the drawer holds the server's navigation (after the app's own Favourites)
		ExpandableListAdapter drawer = ((ExpandableListView) home.findViewById(R.id.drawer_list)).getExpandableListAdapter();
		ArrayList<String> titles = new ArrayList<>();
		for (int g = 0; g < drawer.getGroupCount(); g++) {
			titles.add(((NavigationItem) drawer.getGroup(g)).getTitle());
		}
		// Favourites comes from the app's string resources and leads the list; the other titles
		// are the ones the server sends, in its order.
		assertEquals(Arrays.asList(string(R.string.favourites), "Training", "Journeys", "News", "Downloads", "Competitions",
				"Rewards", "Scoreboards", "Games", "Specialist", "Help"), titles);

		home.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
		next(LoginActivity.class);
		assertNull(app().getProfile());
		// The server holds no tokens for the account afterwards, so the logout reached the server
		// too.
		assertTrue(server.tokens("alice@retail.example").isEmpty());

		server.stop();
		try {
			// without the server only the password of the last online login opens the cached profile
			LoginActivity login = start();
			type(login, R.id.login_email, "alice@retail.example");
			type(login, R.id.login_password, "not-alice");
			click(login, R.id.login_button);
			assertDialog(R.string.login_issue_keys_mismatch);
			assertNull(app().getProfile());
			// The same login helper now succeeds with no server, because the cached profile
			// accepts the password from the earlier online login.
			home = login("alice@retail.example", "alice123");
			assertTrue(home.getProfile().isOffline());
			assertEquals("Alice", app().getProfile().getFirstName());
		} finally {
			// Restarting in finally keeps the server up for the next test even when an assertion
			// above fails.
			startStub();
		}
	}

	@Test
	public void emptyFieldsWrongPasswordAndIssueCodes() {
		LoginActivity login = start();
		click(login, R.id.login_button);
		assertEquals(string(R.string.enter_email), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_email, "alice@retail.example");
		click(login, R.id.login_button);
		assertEquals(string(R.string.enter_password), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login_button);
		assertDialog(R.string.login_issue_authentication);
		// an email that no account has gets the same answer
		ShadowDialog.getLatestDialog().dismiss();
		type(login, R.id.login_email, "alice@retail.exampel");
		click(login, R.id.login_button);
		// An unknown email must show the same authentication message as a wrong password.
		assertDialog(R.string.login_issue_authentication);

		// a logout with an issue code shows its message
		int[][] issues = {{HPActivity.CODE_CONNECTION_ISSUE, R.string.login_issue_connection},
				{HPActivity.CODE_KEYS_MISMATCH_ISSUE, R.string.login_issue_keys_mismatch},
				{HPActivity.CODE_AUTHENTICATION_TIMEOUT_ISSUE, R.string.login_issue_authentication_timeout}};
		// Each row pairs a logout code with its expected message; every code gets its own
		// LoginActivity built from an intent carrying it as issueCode.
		for (int[] issue : issues) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("issueCode", issue[0]);
			Robolectric.buildActivity(LoginActivity.class, intent).setup();
			assertDialog(issue[1]);
		}
	}

	private static HPSmarts app() {
		return (HPSmarts) RuntimeEnvironment.getApplication();
	}
}

/*
 * Drives the logged-in app through its screens in a fixed order and prints the visible text of
 * each one. started waits for the activity the app launches next and builds it with that intent.
 * show walks the view tree of that activity through collect, so each printed line reflects what
 * the screen displays once it has been set up.
 */
package com.dorvalix.hpsmarts.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.NavigationItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

/**
 * The start: runs the app from LoginActivity against the server stand-in, logs in (-Demail, -Dpassword), opens
 * every section of the drawer, the menu's score and settings, the account and the other screens, and prints what
 * each screen shows. Run by the README's start command, not by the test suite.
 */
public class AppRun extends AppTestBase {
	@Test
	public void run() {
		// The email and password system properties replace the default account when they are set.
		HomeActivity home = login(System.getProperty("email", "alice@retail.example"), System.getProperty("password", "alice123"));
		show(home);
		// The drawer entries come from the data source for the profile's ID, so every section the
		// server lists is opened.
		ArrayList<NavigationItem> items = home.jsonToNavigationItems(home.getDataSource().getNavigationItems(home.getProfile().getID()));
		for (NavigationItem item : items) {
			home.selectItem(item);
			show(started());
		}
		home.onOptionsItemSelected(new RoboMenuItem(R.id.score));
		show(started());
		home.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		show(started());
		home.launchAccountActivity();
		show(started());
		home.launchVideoPlaybackActivity("http://www.youtube.com/embed/M7lc1UVf-VE");
		show(started());
		// The game screen is built directly with a url extra rather than started by home.
		show(Robolectric.buildActivity(FullscreenGameActivity.class, new Intent().putExtra("url", Config.BASE_URL + "game/701/play")).setup().get());
		home.launchSurveyActivity(501);
		show(started());
		home.doSearch("printer");
		show(started());
		// Events are opened only for an instructor profile. For other users this step is skipped.
		if (home.getProfile().isInstructor()) {
			home.getEvents();
			show(started());
		}
		show(Robolectric.buildActivity(SimpleScannerActivity.class).setup().get());
		// Logging out starts the login screen, whose register button opens the last screen shown.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
		Activity login = started();
		show(login);
		click(login, R.id.login_register_button);
		show(started());
	}

	/**
	 * Waits until Robolectric has recorded a started activity, builds that class with the same
	 * intent, and runs setup.
	 */
	private static Activity started() {
		// A one-element array lets the lambda store the intent it found, which a local variable
		// could not.
		final Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		try {
			return Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]).setup().get();
		} catch (ClassNotFoundException e) {
			// A class name that does not load ends the run as an AssertionError.
			throw new AssertionError(e);
		}
	}

	private static void show(Activity activity) {
		waitFor(() -> true);
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts);
	}

	/**
	 * Walks the tree depth first and appends the text of each shown, non-empty TextView, each
	 * followed by " | ". A hidden view hides its whole subtree.
	 */
	private static void collect(View view, StringBuilder texts) {
		// The limit is checked on entry only, so the last text appended can take the length past
		// 400.
		if (!view.isShown() || texts.length() > 400) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

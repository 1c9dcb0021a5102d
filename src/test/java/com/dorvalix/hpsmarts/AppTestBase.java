package com.dorvalix.hpsmarts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.HomeActivity;
import com.dorvalix.hpsmarts.activities.LoginActivity;
import com.dorvalix.hpsmarts.data.NavigationItem;
import com.dorvalix.hpsmarts.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric against the server stand-in, from LoginActivity on, as a user would. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's HTTPS runs on the JDK's own TLS
public abstract class AppTestBase {
	/**
	 * Static, so it is shared by every test in the JVM.
	 */
	protected static StubServer server;

	@Before
	public void startServer() throws IOException {
		// Started once; later tests only reset it, so the ports never change.
		if (server == null) {
			server = new StubServer(new File("stubs/server/seed.json"));
			startStub();
		} else {
			server.reset();
		}
	}

	/** Starts the stand-in again on the ports that the app's settings name (after a test stopped it). */
	protected static void startStub() throws IOException {
		server.start(Integer.getInteger("stub.http.port"), Integer.getInteger("stub.https.port"));
	}

	/** Idles the main looper until the condition holds: network answers arrive from worker threads. */
	public static void waitFor(BooleanSupplier condition) {
		// Fails after 20 s rather than hanging the run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Idling runs the work that worker threads posted to the main thread; the 10 ms sleep
			// gives those threads time to post it.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs work posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the requests the app has sent so far are answered: AsyncTask runs them one after another. */
	public static void answered() {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in the order they were queued, so this countdown runs
		// only after every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
	}

	/** The next activity the app starts, of the given class, created and resumed. */
	public static <T extends Activity> T next(Class<T> type) {
		return nextController(type).get();
	}

	/** The same with its controller, to pause, stop or recreate it as the system does. */
	public static <T extends Activity> ActivityController<T> nextController(Class<T> type) {
		// A lambda cannot assign a local variable, so a one-element array holds the intent.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so started activities of other
		// classes are dropped while waiting.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	/** The fragments that the activity's container shows. */
	public static int shown(FragmentActivity activity, int containerId) {
		int count = 0;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// The fragment list may hold null entries; only added fragments in this container
			// count.
			count += f != null && f.getId() == containerId && f.isAdded() ? 1 : 0;
		}
		return count;
	}

	public static LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static HomeActivity login(String email, String password) {
		LoginActivity login = start();
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, password);
		click(login, R.id.login_button);
		return next(HomeActivity.class);
	}

	/** The message of the dialog the app shows last, once one shows. */
	public static String dialogMessage() {
		// A ProgressDialog shown while a request runs is skipped, so the result is the message
		// dialog that follows it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// Null when the dialog has no standard message view.
		return message == null ? null : message.getText().toString();
	}

	/** The drawer entry the user taps for an app section: a group without sub-items, or a sub-item. */
	public static NavigationItem drawerItem(HPActivity activity, String appSection) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.drawer_list)).getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			NavigationItem item = (NavigationItem) adapter.getGroup(g);
			// A group with sub-items matches only through them; a group without any can match by
			// itself.
			if (adapter.getChildrenCount(g) == 0 && appSection.equals(item.getAppSection())) {
				return item;
			}
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				NavigationItem child = (NavigationItem) adapter.getChild(g, c);
				if (appSection.equals(child.getAppSection())) {
					return child;
				}
			}
		}
		throw new AssertionError("no drawer item " + appSection);
	}

	/** Ticks an entry of the filter dialog and confirms it. */
	public static void choose(String label) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			// Every entry whose text equals the label is ticked, not just the first.
			if (label.equals(choices.getAdapter().getItem(i).toString())) {
				choices.performItemClick(null, i, i);
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dismissal so the filter has been applied before the caller checks the
		// list.
		waitFor(() -> !dialog.isShowing());
	}

	/** Picks the entry from the field's drop-down list, as the user's tap does. */
	public static void choose(AutoCompleteTextView field, String entry) {
		ListAdapter adapter = field.getAdapter();
		// A list view holding the field's adapter is passed as the parent, for listeners that read
		// the picked item from it.
		ListView dropDown = new ListView(field.getContext());
		dropDown.setAdapter(adapter);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (entry.equals(adapter.getItem(i))) {
				field.getOnItemClickListener().onItemClick(dropDown, null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	public static void assertDialog(int messageId) {
		assertEquals(string(messageId), dialogMessage());
	}
}

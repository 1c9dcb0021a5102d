/*
 * Checks that module and game analytics events reach the stub server exactly once, even across an
 * outage. The test first waits until one moduleStart for module 101 and one gameView for game 701
 * arrive. It then stops the server, reopens the game so its event is stored on the device, and
 * restarts the server. Opening the module again must bring both counts to 2. No event may repeat
 * its name and timestamp.
 */
package com.dorvalix.hpsmarts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dorvalix.hpsmarts.activities.GamesActivity;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.HomeActivity;
import com.dorvalix.hpsmarts.activities.TrainingActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.NavigationItem;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashSet;

public class AnalyticsTest extends AppTestBase {
	@Test
	public void moduleAndGameEventsReachTheServerOnceAndNoneAreLostWhileItIsDown() throws IOException {
		HomeActivity home = login("alice@retail.example", "alice123");
		open(home, "MODULE");
		next(TrainingActivity.class);
		open(home, "GAME");
		GamesActivity games = next(GamesActivity.class);
		// Each count of 1 proves the event was sent once before the outage.
		waitFor(() -> received("moduleStart", 101) == 1 && received("gameView", 701) == 1);

		server.stop();
		try {
			// the game opens again from the stored games, and its event waits on the device
			Robolectric.buildActivity(GamesActivity.class, games.getIntent()).setup();
			// The loop just idles the looper for about 1.5 seconds, giving the app time to try and
			// fail to send.
			long until = System.currentTimeMillis() + 1500;
			waitFor(() -> System.currentTimeMillis() > until);
			assertFalse(new DataSource(RuntimeEnvironment.getApplication()).getAllReportingEvents().isEmpty());
		} finally {
			// This runs in finally, so later steps and tests get the server back even if the
			// assertion fails.
			startStub();
		}
		open(home, "MODULE");
		next(TrainingActivity.class);
		// The stored gameView has to arrive now, together with the new moduleStart.
		waitFor(() -> received("moduleStart", 101) == 2 && received("gameView", 701) == 2);

		HashSet<String> distinct = new HashSet<>();
		for (JsonObject event : server.analyticsEvents()) {
			// The name plus the time in milliseconds identifies an event. A resent copy would
			// duplicate the key and make the set smaller than the list.
			distinct.add(event.get("Event").getAsString() + event.get("EventTimeMillis").getAsLong());
		}
		assertEquals(server.analyticsEvents().size(), distinct.size());
	}

	private static int received(String event, int objectId) {
		// This counts the server's events that have the given name and whose EventData.ObjectID
		// equals objectId.
		int n = 0;
		for (JsonObject e : server.analyticsEvents()) {
			if (e.get("Event").getAsString().equals(event) && e.getAsJsonObject("EventData").get("ObjectID").getAsInt() == objectId) {
				n++;
			}
		}
		return n;
	}

	/** Taps the drawer sub-item of the given app section (the seeded ones name module 101 and game 701). */
	private static void open(HPActivity activity, String appSection) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.drawer_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				NavigationItem item = (NavigationItem) adapter.getChild(g, c);
				if (appSection.equals(item.getAppSection())) {
					// Expanding the group first gives the child a flat list position to click.
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), item.getId());
					return;
				}
			}
		}
		throw new AssertionError("no drawer item " + appSection);
	}
}

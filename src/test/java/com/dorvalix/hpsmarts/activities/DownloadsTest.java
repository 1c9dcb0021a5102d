/*
 * Tests the downloads screen reached from the drawer. It opens on a grid of topic tiles. Tapping a
 * topic hides the tiles and shows a two-column grid of that topic's downloads, whose first row is
 * a header with filters. One test saves a file, checks its bytes against what the server serves,
 * and expects a failure dialog while the server is stopped. The other combines a topic with a file
 * type filter, clears all filters, and expects a placeholder cell when a single result fills half
 * of a row.
 */
package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HeaderGridView;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.Download;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class DownloadsTest extends AppTestBase {

	@Test
	public void topicNarrowsListAndDownloadSavesTheFile() throws Exception {
		// granted at install time (targetSdkVersion 22)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DownloadActivity activity = openDownloads();
		HeaderGridView topics = (HeaderGridView) activity.findViewById(R.id.topics_list);
		HeaderGridView downloads = (HeaderGridView) activity.findViewById(R.id.search_downloads_list);
		assertEquals(View.VISIBLE, topics.getVisibility());
		assertEquals(View.GONE, downloads.getVisibility());
		// The header row of a two-column grid takes two cells, and two topic tiles follow, which
		// makes 2 + 2 cells.
		assertEquals(2 + 2, topics.getAdapter().getCount()); // a header row, then the tile topics

		openTopic(topics, downloads, "Brochures");
		// Cell 0 of the downloads grid belongs to the header and has no item.
		assertNull(downloads.getAdapter().getItem(0));
		assertIds(downloads, 401, 402);
		// 401's New badge ended on 31 Oct 2026, 402's runs to 2030
		assertEquals(View.GONE, downloads.getAdapter().getView(2, null, downloads).findViewById(R.id.new_text_view).getVisibility());
		assertEquals(View.VISIBLE, downloads.getAdapter().getView(3, null, downloads).findViewById(R.id.new_text_view).getVisibility());

		// Tapping download 401 is expected to save the file named below in external storage.
		downloads.getAdapter().getView(2, null, downloads).findViewById(R.id.download_button).performClick();
		File file = new File(Environment.getExternalStorageDirectory(), "LaserJet_Pro_brochure.pdf");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The saved message's %1$s is replaced with the file's absolute path to build the expected
		// toast.
		assertEquals(string(R.string.download_saved).replace("%1$s", file.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
		// The saved bytes must equal those fetched from the server for the same ID.
		assertArrayEquals(served(401), Files.readAllBytes(file.toPath()));

		// The finally block restarts the server whether or not the failure dialog appears.
		server.stop();
		try {
			downloads.getAdapter().getView(3, null, downloads).findViewById(R.id.download_button).performClick();
			assertDialog(R.string.download_failed);
		} finally {
			startStub();
		}
	}

	@Test
	public void filtersCombineAndASingleResultIsPadded() {
		DownloadActivity activity = openDownloads();
		HeaderGridView topics = (HeaderGridView) activity.findViewById(R.id.topics_list);
		HeaderGridView downloads = (HeaderGridView) activity.findViewById(R.id.search_downloads_list);
		openTopic(topics, downloads, "Brochures");
		View listHeader = downloads.getAdapter().getView(0, null, downloads);
		// The filter buttons live in the header view, so that view is kept and clicked for each
		// filter.
		listHeader.findViewById(R.id.download_filetype_button).performClick();
		choose("ZIP");
		// ZIP combined with the topic leaves no downloads, and the no-results text shows.
		assertIds(downloads);
		assertEquals(View.VISIBLE, listHeader.findViewById(R.id.no_results_text_view).getVisibility());

		listHeader.findViewById(R.id.clear_all_view).performClick();
		// Clearing all filters removes the topic as well, so all four downloads are listed.
		assertIds(downloads, 401, 402, 403, 404);
		listHeader.findViewById(R.id.download_filetype_button).performClick();
		choose("ZIP");
		// A single result in two columns leaves one cell empty, and the placeholder that fills it
		// has ID -1.
		assertIds(downloads, 404, -1); // the placeholder fills the row
	}

	private static DownloadActivity openDownloads() {
		HomeActivity home = login("alice@retail.example", "alice123");
		home.selectItem(drawerItem(home, "DOWNLOADS"));
		return next(DownloadActivity.class);
	}

	// taps a topic tile; the list of its downloads shows instead of the tiles
	private static void openTopic(HeaderGridView topics, HeaderGridView downloads, String title) {
		// Starts at 2 to skip the two header cells. The loop does not stop at a match, so every
		// tile with the title is tapped.
		for (int i = 2; i < topics.getAdapter().getCount(); i++) {
			View tile = topics.getAdapter().getView(i, null, topics);
			if (title.equals(((TextView) tile.findViewById(R.id.topic_title)).getText().toString())) {
				tile.performClick();
			}
		}
		// The downloads grid must be visible with two columns before the caller reads it.
		waitFor(() -> downloads.getVisibility() == View.VISIBLE && downloads.getNumColumns() == 2);
	}

	private static void assertIds(HeaderGridView grid, int... ids) {
		ListAdapter adapter = grid.getAdapter();
		// The first row holds as many header cells as there are columns. With 2 columns and 6
		// cells, for example, 4 IDs are compared.
		int header = grid.getNumColumns();
		int[] shown = new int[adapter.getCount() - header];
		for (int i = 0; i < shown.length; i++) {
			// Each cell after the header must hold a Download, or the cast throws.
			shown[i] = ((Download) adapter.getItem(header + i)).getID();
		}
		assertArrayEquals(ids, shown);
	}

	private static byte[] served(int downloadId) throws Exception {
		// Fetches the file directly from Config's download URL. Try-with-resources closes the
		// stream.
		try (InputStream in = new URL(Config.getDownloadFileURL(downloadId)).openStream()) {
			return in.readAllBytes();
		}
	}
}

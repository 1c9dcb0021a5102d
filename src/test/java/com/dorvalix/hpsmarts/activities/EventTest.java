/*
 * Tests creating a training event as an instructor. An event is picked and attendees are added by
 * scanning QR codes, which drives a real SimpleScannerActivity with a camera frame built by frame.
 * Completing the event posts the attendee codes. An event that cannot be sent is written to a file
 * and listed as unsent on the next visit. The test controls when each queued request runs, so one
 * unsent event is sent while another fails. A further test recreates the activity while scanning
 * and checks that the event and attendees still work.
 */
package com.dorvalix.hpsmarts.activities;

import static com.dorvalix.hpsmarts.activities.TrainingTest.drawer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.pick;
import static com.dorvalix.hpsmarts.activities.TrainingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventTest extends AppTestBase {

	@Test
	public void instructorScansAttendeesAndSendsTheEvent() {
		EventActivity events = openEvents();
		Spinner spinner = (Spinner) events.findViewById(R.id.event_spinner);
		// The spinner holds three events.
		assertEquals(3, spinner.getAdapter().getCount());
		pick(spinner, "LaserJet roadshow");
		click(events, R.id.next_button);
		// back with no one scanned, then on again: a new attendees screen
		events.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		click(events, R.id.next_button);
		assertEquals("100", text(events.getWindow().getDecorView(), R.id.points_to_awards_text_view));

		scan(events, "HpUser:HPS1001ALICE");
		assertEquals("1", text(events.getWindow().getDecorView(), R.id.added_attendees_text_view));
		// A code without the user prefix is refused with the not-recognised toast.
		scan(events, "https://www.hp.example");
		assertEquals(string(R.string.qr_code_not_recognised), ShadowToast.getTextOfLatestToast());
		// Scanning the same user twice gives the already-added toast, and the count stays at 1.
		scan(events, "HpUser:HPS1001ALICE");
		assertEquals(string(R.string.user_already_added), ShadowToast.getTextOfLatestToast());
		scan(events, "HpUser:HPS1002BOB");
		assertEquals("2", text(events.getWindow().getDecorView(), R.id.added_attendees_text_view));

		click(events, R.id.complete_event_button);
		waitFor(() -> server.posted("event").size() == 1);
		// The posted event lists the attendee codes in scan order, as a JSON array.
		assertEquals("[\"HPS1001ALICE\",\"HPS1002BOB\"]", server.posted("event").get(0).get("Users").toString());
		assertEquals(450, server.user("alice@retail.example").get("Points").getAsInt());
		waitFor(() -> events.findViewById(R.id.details_changed_title) != null);
		assertEquals(string(R.string.training_event_created), text(events.getWindow().getDecorView(), R.id.details_changed_title));
	}

	@Test
	public void eventThatCannotBeSentIsKeptAndSentLater() throws IOException, InterruptedException {
		HomeActivity home = login("ian@hpsmarts.example", "ian123");
		drawer(home, "CREATE_EVENT");
		EventActivity events = next(EventActivity.class);
		pick((Spinner) events.findViewById(R.id.event_spinner), "EliteBook workshop");
		click(events, R.id.next_button);
		scan(events, "HpUser:HPS1003CAROL");
		server.stop();
		try {
			click(events, R.id.complete_event_button);
			// The failed send leaves exactly one file behind, and the error dialog follows.
			waitFor(() -> events.getFiles() != null && events.getFiles().length == 1);
			assertDialog(R.string.error_connecting);
		} finally {
			startStub();
		}

		// kept from before too: a LaserJet roadshow event, and a file cut short, which cannot be read and is not listed
		File kept = events.getFiles()[0].getParentFile();
		Files.write(new File(kept, "1.txt").toPath(), ("{\"id\":801,\"type\":\"Training event\",\"title\":\"LaserJet roadshow\",\"description\":\"\","
				+ "\"points\":100,\"location\":\"London\",\"attendees\":[\"HPS1001ALICE\"],\"timestamp\":1}").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(kept, "2.txt").toPath(), "{\"id\":801,\"type\":\"Trai".getBytes(StandardCharsets.UTF_8));

		drawer(home, "CREATE_EVENT");
		EventActivity later = next(EventActivity.class);
		ListView unsent = (ListView) later.findViewById(R.id.unsent_events_list_view);
		assertEquals(2, unsent.getCount());

		// the first is sent, then the server is down for the second: only that one stays listed
		List<Runnable> requests = new ArrayList<>();
		// Each AsyncTask's runnable is queued instead of run. The test then decides when each
		// request runs and whether the server is up at that moment.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		click(later, R.id.send_unsent_events);
		answer(requests);
		server.stop();
		try {
			// The second request runs with the server stopped and fails with the connection
			// dialog.
			answer(requests);
			assertDialog(R.string.error_connecting);
		} finally {
			startStub();
		}
		// Only the event whose send failed stays in the list.
		assertEquals(1, unsent.getCount());
		click(later, R.id.send_unsent_events);
		answer(requests);
		assertEquals(0, unsent.getCount());
		// Event 802's posted record must carry only the attendee scanned before the failure.
		assertEquals("[\"HPS1003CAROL\"]", server.posted("event").stream().filter(e -> e.get("EventID").getAsInt() == 802)
				.findFirst().get().get("Users").toString());
		// One file is still in the folder after both listed events were sent.
		assertEquals(1, later.getFiles().length);
	}

	/** Runs the app's request that waits first, then hands its answer to the app. */
	private static void answer(List<Runnable> requests) throws InterruptedException {
		// Takes the oldest queued request, runs it on its own thread and waits for it to finish.
		// Idling the main looper then delivers its result. An empty queue throws.
		Thread request = new Thread(requests.remove(0));
		request.start();
		request.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rotatedWhileScanningKeepsOneScreenAndTheEvent() {
		HomeActivity home = login("ian@hpsmarts.example", "ian123");
		drawer(home, "CREATE_EVENT");
		ActivityController<EventActivity> controller = nextController(EventActivity.class);
		pick((Spinner) controller.get().findViewById(R.id.event_spinner), "LaserJet roadshow");
		click(controller.get(), R.id.next_button);
		// The scanner has been started and not answered when the activity is recreated.
		click(controller.get(), R.id.add_attendee_button);
		EventActivity events = controller.recreate().get();
		// After recreation, exactly one shown view may carry the container id, the picked event's
		// points must show, and a scan must still add an attendee.
		assertEquals(1, shown(events, R.id.fragment_container_training_event));
		assertEquals("100", text(events.getWindow().getDecorView(), R.id.points_to_awards_text_view));
		scan(events, "HpUser:HPS1001ALICE");
		assertEquals("1", text(events.getWindow().getDecorView(), R.id.added_attendees_text_view));
	}

	private static EventActivity openEvents() {
		HomeActivity home = login("ian@hpsmarts.example", "ian123");
		drawer(home, "CREATE_EVENT");
		return next(EventActivity.class);
	}

	/** Add attendee: the scanner opens, its camera previews a frame holding the QR code, its result comes back. */
	private static void scan(EventActivity events, String code) {
		click(events, R.id.add_attendee_button);
		// The scanner request is the next activity started for result. Its intent builds the
		// scanner, so the result goes back to the same request.
		ShadowActivity.IntentForResult request = shadowOf(events).getNextStartedActivityForResult();
		SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, request.intent).setup().get();
		Camera camera = scanner.getCamera();
		Camera.Parameters parameters = camera.getParameters();
		// The preview size matches the frame's 320 by 240, so the scanner reads the buffer with
		// the right dimensions.
		parameters.setPreviewSize(320, 240);
		camera.setParameters(parameters);
		shadowOf(camera).invokePreviewCallback(frame(code, 320, 240));
		// Decoding a code in the preview is expected to finish the scanner.
		assertTrue(scanner.isFinishing());
		// The scanner's result code and intent are passed back as if it had returned them.
		shadowOf(events).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An NV21 preview frame (luminance plane, then chroma) with the QR code of the text in the middle. */
	private static byte[] frame(String text, int width, int height) {
		BitMatrix code;
		try {
			// The code is a 200 by 200 matrix, placed in the middle of the frame below.
			code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		} catch (WriterException e) {
			throw new AssertionError(e);
		}
		// NV21 needs width times height bytes of luminance plus half as many of chroma: 320 × 240
		// = 76,800, plus 38,400, makes 115,200.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// A value of 128 leaves the chroma without colour. Every luminance byte is overwritten
		// below.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// With 320 by 240, the offsets are (320 − 200) / 2 = 60 and (240 − 200) / 2 = 20,
				// so the code covers x 60 to 259 and y 20 to 219.
				int cx = x - (width - 200) / 2;
				int cy = y - (height - 200) / 2;
				boolean dark = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
				// Dark modules get luminance 0, and everything else, including the white margin
				// around the code, gets 255.
				nv21[y * width + x] = dark ? 0 : (byte) 255;
			}
		}
		return nv21;
	}
}

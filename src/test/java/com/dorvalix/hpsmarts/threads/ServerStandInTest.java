/*
 * Runs login, profile reads, module completion and a profile update through the app's PostTask,
 * GetTask and PutTask, and checks that the server keeps state between calls. Each helper clears a
 * shared one-slot answer, starts a task whose listener fills that slot, and blocks in waitFor
 * until the slot is non-null. Requests therefore run one after another, and each result is read
 * before the next request starts.
 */
package com.dorvalix.hpsmarts.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** The server stand-in, driven through the app's own GetTask, PostTask and PutTask. */
public class ServerStandInTest extends AppTestBase {
	/**
	 * A one-element array lets the anonymous listeners assign a result. Null means no answer yet,
	 * and every listener path stores a non-null value.
	 */
	private final Object[] answer = new Object[1];

	@Test
	public void checksCredentialsAndTokenAndKeepsState() throws Exception {
		// A wrong password comes back as the failure reason INVALID_CREDENTIALS.
		assertEquals(PostTask.INVALID_CREDENTIALS, post(Config.LOGIN_URL, null, credentials("wrong")));
		JSONObject login = (JSONObject) post(Config.LOGIN_URL, null, credentials("alice123"));
		String auth = login.getString("Auth");
		int id = login.getInt("ID");

		// Without the auth token the user request fails, and get returns FALSE.
		assertEquals(Boolean.FALSE, get(Config.getUserURL(id), null));
		int points = new JSONObject((String) get(Config.getUserURL(id), auth)).getJSONObject("data")
				.getJSONObject("Profile").getInt("Points");

		ArrayList<JSONObject> answers = new ArrayList<JSONObject>();
		// Question id and answer pairs sent for module 101, each marked correct.
		String[][] right = {{"10131", "LaserJet"}, {"10132", "Yes"}, {"10133", "40 ppm"}};
		for (String[] a : right) {
			answers.add(new JSONObject().put("qid", Integer.valueOf(a[0])).put("answer", a[1]).put("correct", true));
		}
		HashMap<String, Object> complete = new HashMap<String, Object>();
		complete.put("Complete", true);
		complete.put("Score", 3);
		complete.put("Answers", answers);
		// After this completion with a score of 3, the profile's points must have risen by 50.
		post(Config.getModuleCompleteURL(101), auth, complete);

		JSONObject profile = new JSONObject((String) get(Config.getUserURL(id), auth)).getJSONObject("data")
				.getJSONObject("Profile");
		assertEquals(points + 50, profile.getInt("Points"));

		HashMap<String, Object> details = new HashMap<String, Object>();
		details.put("FirstName", "Alicia");
		details.put("Surname", "Archer");
		details.put("Email", "alice@retail.example");
		details.put("NoTwitterAccount", true);
		// A successful PUT yields a JSONObject. The server's own user record then shows the new
		// first name, proving it was stored.
		assertTrue(put(Config.getProfileInfoUrl(id), auth, details) instanceof JSONObject);
		assertEquals("Alicia", server.user("alice@retail.example").get("FirstName").getAsString());
	}

	private static HashMap<String, Object> credentials(String password) {
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("Email", "alice@retail.example");
		body.put("Password", password);
		return body;
	}

	/** The data object, or the failure reason. */
	private Object post(String url, String auth, HashMap<String, Object> body) {
		// Cleared first so that waitFor cannot return the previous call's result.
		answer[0] = null;
		PostTask task = new PostTask(body);
		task.setDownloadListener(new PostTask.PostTaskDownloadListener() {
			public void dataDownloadedSuccessfully(JSONObject result) {
				// A null success result becomes an empty JSONObject, so waitFor still ends.
				answer[0] = result == null ? new JSONObject() : result;
			}
			public void dataDownloadFailed(String reason) {
				answer[0] = reason;
			}
		});
		task.execute(url, auth);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/** The raw answer, or false when refused. */
	private Object get(String url, String auth) {
		answer[0] = null;
		GetTask task = new GetTask(RuntimeEnvironment.getApplication(), null);
		task.setDownloadListener(new GetTask.GetTaskDownloadListener() {
			public void dataDownloadedSuccessfully(String result) {
				answer[0] = result;
			}
			public void dataDownloadFailed() {
				answer[0] = Boolean.FALSE;
			}
		});
		// GetTask is started through makeRequest rather than execute.
		task.makeRequest(url, auth);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	private Object put(String url, String auth, HashMap<String, Object> body) {
		answer[0] = null;
		PutTask task = new PutTask(body, null);
		task.setDownloadListener(new PutTask.PutTaskDownloadListener() {
			public void dataDownloadedSuccessfully(JSONObject result) {
				answer[0] = result;
			}
			public void dataDownloadFailed() {
				answer[0] = Boolean.FALSE;
			}
		});
		task.execute(url, auth);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}
}

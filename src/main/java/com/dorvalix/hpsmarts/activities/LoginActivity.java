/*
 * Signs the user in, either online against the server or offline from the local cache, and then
 * opens HomeActivity. An online login checks the server keys, posts the credentials, stores the
 * returned profile with storeLoginData, keeps a salted password hash and downloads the modules
 * before completeLogin runs. offlineLogin accepts a cached account only when the typed password
 * matches the hash kept at its last online login. Incoming intents either end the session (an
 * issueCode extra) or sign in again from the cache when a login is remembered.
 */
package com.dorvalix.hpsmarts.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.RegistrationIntentService;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Profile;
import com.dorvalix.hpsmarts.fragments.AlertDialogFragment;
import com.dorvalix.hpsmarts.fragments.SpinnerDialogFragment;
import com.dorvalix.hpsmarts.threads.CheckPublicKeysTask;
import com.dorvalix.hpsmarts.threads.GetTask;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity. Stays at the root of the task (singleTop), so that
 * HPActivity.launchLoginActivity (FLAG_ACTIVITY_CLEAR_TOP) comes back to it.
 */
public class LoginActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Also used as the fragment tag for every dialog shown here.
	 */
	protected String TAG = "LoginActivity";

	private DataSource dataSource;
	private EditText emailEditText;
	private EditText passwordEditText;
	private Button loginButton;
	private Button registerButton;
	private SpinnerDialogFragment spinnerDialog;
	/**
	 * Kept in fields because the asynchronous callbacks of postLogin, getModules and offlineLogin
	 * read them after onClick has returned.
	 */
	private String email;
	private String password;
	private Profile profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		dataSource = new DataSource(this);

		emailEditText = (EditText) findViewById(R.id.login_email);
		passwordEditText = (EditText) findViewById(R.id.login_password);
		loginButton = (Button) findViewById(R.id.login_button);
		registerButton = (Button) findViewById(R.id.login_register_button);

		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		// Only a fresh start reads the intent; a recreated activity has already handled it.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		dataSource.close();
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		// Any issueCode extra ends the session, even when its value is CODE_NO_ISSUE; that value
		// only skips the alert.
		if (intent.hasExtra("issueCode")) {
			// Coming back from a logout: the session is over
			((HPSmarts) getApplication()).setProfile(null);
			// Removes the user id that completeLogin wrote to the hp_activity prefs.
			getSharedPreferences("hp_activity", Context.MODE_PRIVATE).edit().remove("ID").apply();
			passwordEditText.setText("");
			int issueCode = intent.getIntExtra("issueCode", HPActivity.CODE_NO_ISSUE);
			if (issueCode != HPActivity.CODE_NO_ISSUE) {
				showIssue(issueCode);
			}
		} else if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("LoggedIn", false)) {
			autoLogin();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			// The email is trimmed, but the password is taken exactly as typed.
			email = emailEditText.getText().toString().trim();
			password = passwordEditText.getText().toString();
			if (email.equals("")) {
				Toast.makeText(this, getResources().getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
			} else if (password.equals("")) {
				Toast.makeText(this, getResources().getString(R.string.enter_password), Toast.LENGTH_SHORT).show();
			} else {
				login();
			}
		} else if (v == registerButton) {
			getRegistrationTypes();
		}
	}

	private void autoLogin() {
		// CurrentUser holds the MD5 of the last typed email, which is the same key the profile
		// cache uses. If nothing is cached for it, the form simply stays on screen.
		String md5 = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("CurrentUser", null);
		if (md5 != null && dataSource.profileIsCached(md5)) {
			profile = dataSource.loginFromCache(md5);
			// The cached profile is marked offline when downloads are not possible right now.
			profile.setOffline(!Config.canDownloadData(this));
			// A null email keeps the stored CurrentUser, and false skips notification
			// registration.
			completeLogin(this, profile, null, false);
		}
	}

	private void login() {
		showSpinner();
		// With no connection, or with downloads switched off, the cache is tried at once.
		if (!Config.canDownloadData(this)) {
			offlineLogin(HPActivity.CODE_CONNECTION_ISSUE);
			return;
		}
		// The server keys are checked before any credentials are sent; a mismatch falls back to
		// the cache with its own issue code.
		CheckPublicKeysTask checkKeys = new CheckPublicKeysTask(this);
		checkKeys.setDownloadListener(new CheckPublicKeysTask.CheckPublicKeysTaskListener() {
			@Override
			public void dataDownloadedSuccessfully() {
				postLogin();
			}

			@Override
			public void dataDownloadFailed() {
				offlineLogin(HPActivity.CODE_KEYS_MISMATCH_ISSUE);
			}
		});
		checkKeys.execute();
	}

	private void postLogin() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("Email", email);
		data.put("Password", password);
		PostTask loginTask = new PostTask(data);
		loginTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				Profile stored = null;
				try {
					// A null answer or a JSONException leaves stored as null, which shows the
					// database error.
					stored = data != null ? storeLoginData(dataSource, data, email) : null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (stored != null) {
					profile = stored;
					// The hash is kept only after the server has accepted this password. It is
					// kept before the modules download, so a failure there still leaves offline
					// login possible.
					keepPasswordHash();
					getModules();
				} else {
					dismissSpinner();
					showAlert(getResources().getString(R.string.error_signing_in), getResources().getString(R.string.database_error));
				}
			}

			@Override
			public void dataDownloadFailed(String reason) {
				// A password the server refused is not retried against the cache.
				if (PostTask.INVALID_CREDENTIALS.equals(reason)) {
					dismissSpinner();
					showIssue(HPActivity.CODE_AUTHENTICATION_ISSUE);
				} else {
					// Any other failure reason falls back to the cache with the connection issue
					// code.
					offlineLogin(HPActivity.CODE_CONNECTION_ISSUE);
				}
			}
		});
		loginTask.execute(Config.LOGIN_URL);
	}

	private void getModules() {
		GetTask getModulesTask = new GetTask(this, null);
		getModulesTask.setDownloadListener(new GetTask.GetTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(String data) {
				long insertID = -1;
				long affectedRows = 0;
				// A first login inserts the modules row and stores its id on the profile; later
				// logins update that row.
				if (!dataSource.modulesAreInDatabase(profile.getID())) {
					insertID = dataSource.createModulesEntry(data, profile.getID());
					profile.setModulesID((int) insertID);
				} else {
					affectedRows = dataSource.updateModulesEntry(data, profile.getID());
				}
				dismissSpinner();
				// The login fails when the insert returned -1 or the update changed no row. An
				// update that touches 0 rows, for example, shows the modules error and does not
				// log in.
				if (insertID == -1 && affectedRows <= 0) {
					showAlert(getResources().getString(R.string.error_signing_in), getResources().getString(R.string.error_retrieving_modules));
				} else {
					// true because the profile came from the server, so notification registration
					// runs.
					completeLogin(LoginActivity.this, profile, email, true);
					passwordEditText.setText("");
				}
			}

			@Override
			public void dataDownloadFailed() {
				dismissSpinner();
				showAlert(getResources().getString(R.string.error_signing_in), getResources().getString(R.string.error_retrieving_modules));
			}
		});
		getModulesTask.makeRequest(Config.MODULES_URL, profile.getAuth());
	}

	/**
	 * Logs in from the cached profile of the typed email when the typed password is the one
	 * its last online login kept (as a salted hash), or shows the issue otherwise.
	 */
	private void offlineLogin(int issueCode) {
		dismissSpinner();
		String md5 = Config.md5(email);
		// Both the cached profile and the kept hash must exist for this email. An account that has
		// never logged in online on this device cannot sign in here.
		if (dataSource.profileIsCached(md5) && passwordMatches(md5)) {
			// The issue is shown as a toast only when a connection exists, meaning the server or
			// the keys check failed. With no connection the offline login goes ahead silently.
			if (issueCode != HPActivity.CODE_NO_ISSUE && Config.canDownloadData(this)) {
				Toast.makeText(this, getIssueMessage(issueCode), Toast.LENGTH_LONG).show();
			}
			profile = dataSource.loginFromCache(md5);
			profile.setOffline(true);
			completeLogin(this, profile, email, false);
			passwordEditText.setText("");
		} else {
			// Without a matching cache the issue appears as an alert instead; a code with no
			// message shows nothing.
			showIssue(issueCode);
		}
	}

	/** Keeps a salted hash of the password the server has just accepted, for offlineLogin. */
	private void keepPasswordHash() {
		// Each online login draws a fresh 16-byte salt, so the stored value changes each time even
		// for the same password.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		String saltString = Base64.encodeToString(salt, Base64.NO_WRAP);
		// Stored as the Base64 salt, a colon and the Base64 hash, under "Password" followed by the
		// MD5 of the email.
		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("Password" + Config.md5(email), saltString + ":" + passwordHash(password, saltString)).apply();
	}

	private boolean passwordMatches(String md5) {
		String kept = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("Password" + md5, null);
		// With no kept value for this email, the check fails.
		if (kept == null) {
			return false;
		}
		// Base64 contains no colon, so the first colon marks the end of the salt.
		String salt = kept.substring(0, kept.indexOf(':'));
		// The typed password is hashed with the kept salt, and the whole salt:hash string is
		// compared with the stored one.
		return kept.equals(salt + ":" + passwordHash(password, salt));
	}

	private static String passwordHash(String password, String salt) {
		try {
			// PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key; the same password and
			// salt always give the same Base64 string.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing algorithm is rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	private void getRegistrationTypes() {
		showSpinner();
		GetTask getTypesTask = new GetTask(this, null);
		getTypesTask.setDownloadListener(new GetTask.GetTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(String data) {
				dismissSpinner();
				try {
					JSONArray types = new JSONObject(data).getJSONArray("data");
					Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
					// The registration screen receives the typed email and the registration types
					// array as a JSON string.
					intent.putExtra("email", emailEditText.getText().toString().trim());
					intent.putExtra("registrationTypes", types.toString());
					startActivity(intent);
				} catch (JSONException e) {
					// A malformed answer gets the same alert as a failed request.
					e.printStackTrace();
					showAlert(getResources().getString(R.string.error_connecting), getResources().getString(R.string.unable_to_connect));
				}
			}

			@Override
			public void dataDownloadFailed() {
				dismissSpinner();
				showAlert(getResources().getString(R.string.error_connecting), getResources().getString(R.string.unable_to_connect));
			}
		});
		// No authorisation value is passed, since no one is signed in at this point.
		getTypesTask.makeRequest(Config.REGISTRATION_TYPES_URL, null);
	}

	/**
	 * Finishes a login: sets the application profile, writes the login prefs, registers for
	 * notifications when online and opens HomeActivity. The calling activity stays below Home.
	 *
	 * @param email the typed email, or null to keep the stored "CurrentUser"
	 */
	public static void completeLogin(Activity activity, Profile profile, String email, boolean online) {
		((HPSmarts) activity.getApplication()).setProfile(profile);

		SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
		// LoggedIn lets handleIntent sign in again from the cache on a later start.
		editor.putBoolean("LoggedIn", true);
		if (email != null) {
			editor.putString("CurrentUser", Config.md5(email));
		}
		editor.apply();
		// The user id is also written to the hp_activity prefs, which handleIntent clears when a
		// session ends.
		activity.getSharedPreferences("hp_activity", Context.MODE_PRIVATE).edit().putInt("ID", profile.getID()).apply();

		if (online) {
			// Only an online login hands its auth value to RegistrationIntentService.
			Intent service = new Intent(activity, RegistrationIntentService.class);
			service.putExtra("Authorization", profile.getAuth());
			activity.startService(service);
		}

		Intent intent = new Intent(activity, HomeActivity.class);
		// The extras carry the profile id and the ids of the home layout and its drawer.
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_home);
		intent.putExtra("res_id", R.id.home_drawer_layout);
		activity.startActivity(intent);
	}

	/**
	 * Stores a login (or create user) answer: the profile row and the navigation items.
	 *
	 * @return the stored profile, or null if the database refused it
	 */
	public static Profile storeLoginData(DataSource dataSource, JSONObject data, String email) throws JSONException {
		String md5 = Config.md5(email);
		JSONObject jsonProfile = data.getJSONObject("Profile");
		JSONObject jsonVoucher = data.optJSONObject("Voucher");
		JSONObject jsonStore = new JSONObject();
		// Only Retail profiles read a Store object, which is used as given with hasStore added;
		// other profiles get a bare object with hasStore set to false.
		String type = jsonProfile.getString("Type");
		if (type.equals("Retail")) {
			jsonStore = data.getJSONObject("Store");
			jsonStore.put("hasStore", true);
		} else {
			jsonStore.put("hasStore", false);
		}
		boolean hasStore = jsonStore.getBoolean("hasStore");
		// Brand counts only when it is present and is not a boolean; a boolean Brand is treated as
		// no brand.
		boolean hasBrand = hasStore && jsonStore.has("Brand") && !(jsonStore.get("Brand") instanceof Boolean);

		String tagsString = "";
		// Tags are joined with single spaces, so [a, b, c] gives "a b c"; no tags give an empty
		// string.
		JSONArray tags = data.optJSONArray("SearchTags");
		if (tags != null) {
			for (int i = 0; i < tags.length(); i++) {
				if (i == 0) {
					tagsString = tags.getString(i);
				} else {
					tagsString = tagsString + " " + tags.getString(i);
				}
			}
		}

		Double lat = null;
		Double lng = null;
		if (hasStore) {
			// An empty Lat or Lng string leaves the value null instead of failing to parse.
			if (jsonStore.getString("Lat").length() > 0) {
				lat = Double.valueOf(jsonStore.getString("Lat"));
			}
			if (jsonStore.getString("Lng").length() > 0) {
				lng = Double.valueOf(jsonStore.getString("Lng"));
			}
		}

		// Backslashes are removed, so an escaped slash written \/ becomes /.
		String profileImageUrl = jsonProfile.getString("ProfileImage").replace("\\", "");
		int id = data.getInt("ID");

		// a returning user's row is written anew
		if (dataSource.profileIsInDatabase(id)) {
			dataSource.deleteProfile(dataSource.getProfile(id));
		}
		// Numeric fields that arrive as strings, such as Points, are parsed with Integer.valueOf.
		// Store, brand and voucher fields are null when that part is absent.
		boolean success = dataSource.createProfileEntry(id, data.getString("Auth"), jsonProfile.getString("FirstName"), jsonProfile.getString("Surname"), jsonProfile.getString("Email"),
				Integer.valueOf(jsonProfile.getString("Points")), Integer.valueOf(jsonProfile.getString("RedeemablePoints")), Integer.valueOf(data.getString("PendingRewards")),
				data.getString("QrCodeStr"), profileImageUrl, md5, type, String.valueOf(jsonProfile.getBoolean("Instructor")), String.valueOf(data.getBoolean("RewardsEnabled")),
				hasStore ? jsonStore.getInt("ID") : null, lat, lng,
				hasStore ? jsonStore.getString("Type") : null, hasStore ? jsonStore.getString("Title") : null, hasStore ? jsonStore.getString("Address") : null,
				hasStore ? jsonStore.getString("Town") : null, hasStore ? jsonStore.getString("Postcode") : null,
				hasStore ? jsonStore.getString("Country") : null, hasStore ? jsonStore.getString("Country") : null,
				hasBrand ? jsonStore.getJSONObject("Brand").getString("Title") : null, hasBrand ? jsonStore.getJSONObject("Brand").getInt("ID") : null,
				jsonVoucher != null ? jsonVoucher.getString("Description") : null, jsonVoucher != null ? jsonVoucher.getString("Plural") : null,
				jsonVoucher != null ? jsonVoucher.getInt("Points") : null, jsonVoucher != null ? Double.valueOf(jsonVoucher.getString("Amount")) : null,
				jsonVoucher != null ? jsonVoucher.getJSONObject("Store").getString("Label") : null, jsonVoucher != null ? jsonVoucher.getJSONObject("Store").getString("Url") : null,
				jsonVoucher != null ? jsonVoucher.getString("Terms") : null, jsonVoucher != null ? jsonVoucher.getString("TermsLink") : null,
				tagsString,
				String.valueOf(jsonProfile.getBoolean("SpecialistEnabled")),
				String.valueOf(jsonProfile.getBoolean("Specialist")),
				String.valueOf(jsonProfile.getBoolean("SpecialistNotified")),
				jsonProfile.getString("SpecialistSuccessTitle"),
				jsonProfile.getString("SpecialistSuccess"),
				jsonProfile.getString("SpecialistTooltip"),
				jsonProfile.getBoolean("PasswordChangePrompt"),
				jsonProfile.getString("TwitterUsername"),
				jsonProfile.getString("TwitterLastPrompted"),
				jsonProfile.getString("TwitterNextPrompt"),
				jsonProfile.getBoolean("NoTwitterAccount"),
				jsonProfile.getString("TwitterPrompt1"),
				jsonProfile.getString("TwitterPrompt2"),
				jsonProfile.getBoolean("UsePoints"),
				jsonProfile.getBoolean("CanRedeem"));
		// When the profile row is refused, the navigation items are not written.
		if (!success) {
			return null;
		}

		// The profile is read back from the database, so it holds exactly what was stored.
		Profile profile = dataSource.getProfile(id);
		JSONArray jsonNavigationArray = data.getJSONArray("Navigation");
		// Navigation is stored as the raw JSON array, updating an existing row or creating a new
		// one.
		if (dataSource.navigationItemsAreInDatabase(id)) {
			dataSource.updateNavigationItemsEntry(jsonNavigationArray.toString(), id);
		} else {
			dataSource.createNavigationItemsEntry(jsonNavigationArray.toString(), id);
		}
		return profile;
	}

	private String getIssueMessage(int issueCode) {
		switch (issueCode) {
			case HPActivity.CODE_CONNECTION_ISSUE:
				return getResources().getString(R.string.login_issue_connection);
			case HPActivity.CODE_AUTHENTICATION_ISSUE:
				return getResources().getString(R.string.login_issue_authentication);
			case HPActivity.CODE_KEYS_MISMATCH_ISSUE:
				return getResources().getString(R.string.login_issue_keys_mismatch);
			case HPActivity.CODE_AUTHENTICATION_TIMEOUT_ISSUE:
				return getResources().getString(R.string.login_issue_authentication_timeout);
			// Any other code gives null, and showIssue then shows nothing.
			default:
				return null;
		}
	}

	private void showIssue(int issueCode) {
		String message = getIssueMessage(issueCode);
		if (message != null) {
			showAlert(getResources().getString(R.string.error), message);
		}
	}

	private void showAlert(String title, String message) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		AlertDialogFragment frag = new AlertDialogFragment();
		frag.setArguments(args);
		frag.show(getSupportFragmentManager(), TAG);
	}

	private void showSpinner() {
		// Each call replaces the reference, so dismissSpinner closes only the latest spinner.
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.show(getSupportFragmentManager(), TAG);
	}

	private void dismissSpinner() {
		if (spinnerDialog != null) {
			// dismissAllowingStateLoss allows closing from a callback that arrives after the state
			// was saved. Clearing the field makes a second call do nothing.
			spinnerDialog.dismissAllowingStateLoss();
			spinnerDialog = null;
		}
	}
}

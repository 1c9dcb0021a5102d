/*
 * Runs a multi-step sign-up flow. Step fragments placed in one container fill a RegisteringUser
 * held by the activity, and share cached country, town and store lists through its getters and
 * setters. createUser posts the collected fields to the user endpoint. If the chosen type name
 * matches one of the four RegisteringUser constants, it only shows the registered screen;
 * otherwise it treats the reply as a login, writes the profile and navigation items to the local
 * DataSource, then downloads featured modules with the new auth token, stores them and opens
 * HomeActivity. A spinner dialog covers the whole exchange, and each failure path replaces it with
 * an alert.
 */
package com.dorvalix.hpsmarts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.Country;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.PossibleStore;
import com.dorvalix.hpsmarts.data.Profile;
import com.dorvalix.hpsmarts.fragments.AlertDialogFragment;
import com.dorvalix.hpsmarts.fragments.RegisterCountryFragment;
import com.dorvalix.hpsmarts.fragments.RegisterDetailsFragment;
import com.dorvalix.hpsmarts.fragments.RegisterNewStoreFragment;
import com.dorvalix.hpsmarts.fragments.RegisterPathwayFragment;
import com.dorvalix.hpsmarts.fragments.RegisterSponsorFragment;
import com.dorvalix.hpsmarts.fragments.RegisterStoreFragment;
import com.dorvalix.hpsmarts.fragments.RegisteredFragment;
import com.dorvalix.hpsmarts.fragments.RegisteredNewStoreFragment;
import com.dorvalix.hpsmarts.fragments.SpinnerDialogFragment;
import com.dorvalix.hpsmarts.threads.GetTask;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FragmentActivity {

	/**
	 * Local store. Each use below opens it and closes it again on its exit paths, so no connection
	 * stays open between calls.
	 */
	private DataSource dataSource;
	/**
	 * Country list kept here so the registration fragments can share it across steps; the activity
	 * only hands it out through the getter.
	 */
	private JSONArray jsonCountries;
	/**
	 * Form state shared by the step fragments. createUser and parseReturnedLoginJSON read it, so
	 * setUser must have been called first.
	 */
	private RegisteringUser user;
	/**
	 * Hash of the registering email, filled in by parseReturnedLoginJSON and stored with the
	 * profile.
	 */
	String md5 = null;
	/**
	 * Town and store choices are cached for the fragments the same way as the country list;
	 * nothing here fills them except their setters.
	 */
	private List<String> towns;
	private ArrayList<PossibleStore> stores;
	/**
	 * Set only after a successful parse. The modules callback reads it, which is why the modules
	 * request is made only after parseReturnedLoginJSON returns true.
	 */
	private Profile profile;
	/**
	 * Tag passed when showing alert dialogs.
	 */
	protected String TAG = "RegisterActivity";

	/**
	 * Mutable holder for the answers collected across the registration steps; every field starts
	 * null until a step sets it.
	 */
	public class RegisteringUser {

		/**
		 * When typeName equals one of these four values, createUser shows the registered screen
		 * instead of signing the user in.
		 */
		public static final String TYPE_AGENCY = "Agency";
		public static final String TYPE_HP = "Staff";
		public static final String TYPE_RETAIL = "Retail";
		public static final String TYPE_PROMOTER = "Promoter";

		private Country country;
		private String firstName;
		private String lastName;
		private String email;
		private String password;
		private String town;
		private Integer typeID;
		private Integer storeID;
		private String typeName;
		private String sponsorEmail;
		private String auth;
		private Boolean hasTwitter;
		private String twitterHandle;
		private String twitterPromptText;

		public RegisteringUser() {

		}

		/**
		 * True only when all eight listed fields are non-null. typeName, sponsor, auth and the
		 * Twitter fields are not checked, so a user without a sponsor can still be complete.
		 */
		public boolean isComplete() {
			if (country == null || town == null || typeID == null || storeID == null || firstName == null || lastName == null || email == null || password == null) {
				return false;
			} else {
				return true;
			}
		}

		public Country getCountry() {
			return country;
		}

		public void setCountry(Country country) {
			this.country = country;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getTown() {
			return town;
		}

		public void setTown(String town) {
			this.town = town;
		}

		public Integer getTypeID() {
			return typeID;
		}

		public void setTypeID(Integer typeID) {
			this.typeID = typeID;
		}

		public Integer getStoreID() {
			return storeID;
		}

		public void setStoreID(Integer storeID) {
			this.storeID = storeID;
		}

		public String getTypeName() {
			return typeName;
		}

		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}

		public String getSponsorEmail() {
			return sponsorEmail;
		}

		public void setSponsorEmail(String sponsorEmail) {
			this.sponsorEmail = sponsorEmail;
		}

		public String getAuth() {
			return auth;
		}

		public void setAuth(String auth) {
			this.auth = auth;
		}

		/**
		 * Returns the boxed flag, so null means the Twitter question was never answered;
		 * createUser treats null, true and false differently.
		 */
		public Boolean hasTwitter() {
			return hasTwitter;
		}

		/**
		 * Takes a primitive, so once the flag is set it can no longer go back to null.
		 */
		public void setHasTwitter(boolean hasTwitter) {
			this.hasTwitter = hasTwitter;
		}

		public String getTwitterHandle() {
			return twitterHandle;
		}

		public void setTwitterHandle(String twitterHandle) {
			this.twitterHandle = twitterHandle;
		}

		public String getTwitterPromptText() {
			return twitterPromptText;
		}

		public void setTwitterPromptText(String twitterPromptText) {
			this.twitterPromptText = twitterPromptText;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Created on each onCreate, and opened and closed around each database use.
		dataSource = new DataSource(this);

		// after a recreation (rotation) the fragment manager has restored the registration screen
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.register_fragment_container, new RegisterPathwayFragment());
			ft.commit();
		}

	}

	/**
	 * Turns the server's login reply into a stored profile. It reads the Profile object, the
	 * optional Voucher and, for Retail users, the Store, then creates the local profile row if the
	 * ID is new or updates it otherwise. On success it also gives the profile to the application
	 * object and saves the Navigation array. It returns false on any JSONException or when the
	 * database write reports failure.
	 */
	private boolean parseReturnedLoginJSON(JSONObject data) {
		try {
			// Hashes the email typed during registration, not the one in the reply.
			md5 = Config.md5(user.getEmail());
			JSONObject jsonProfile = data.getJSONObject("Profile");
			JSONObject jsonVoucher = null;
			JSONObject jsonStore = new JSONObject();
			// A missing Voucher is not an error; null here makes every voucher argument below
			// null.
			try {
				jsonVoucher = data.getJSONObject("Voucher");
			} catch (JSONException e) {
				jsonVoucher = null;
			}
			String type = jsonProfile.getString("Type");
			// Only Retail profiles read a Store object. For other types jsonStore stays an empty
			// object that holds just the flag.
			if (type.equals("Retail")) {
				jsonStore = data.getJSONObject("Store");
				// The hasStore flag is written into the store object itself, so each argument
				// below can test it with getBoolean.
				jsonStore.put("hasStore", true);
			} else {
				jsonStore.put("hasStore", false);
			}

			// hasBrand is false when Brand is absent or sent as a Boolean instead of an object.
			// For non-Retail users it is always false, because the empty object has no Brand.
			if (jsonStore == null || !jsonStore.has("Brand") || jsonStore.get("Brand") instanceof Boolean) {
				jsonStore.put("hasBrand", false);
			} else {
				jsonStore.put("hasBrand", true);
			}
			// Joins SearchTags with single spaces, e.g. ["a","b","c"] gives "a b c". A missing
			// array is caught here and leaves the string empty without stopping the parse.
			String tagsString = "";
			try {
				for (int i = 0; i < data.getJSONArray("SearchTags").length(); i++) {
					if (i == 0) {
						tagsString = data.getJSONArray("SearchTags").getString(i);
					} else {
						tagsString = tagsString + " " + data.getJSONArray("SearchTags").getString(i);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Removes every backslash from the image URL, e.g. a\b\c becomes abc.
			String profileImageUrl = jsonProfile.getString("ProfileImage").replace("\\", "");
			int id = data.getInt("ID");
			// Opened before the existence check; each return path below closes it again.
			dataSource.open();
			if (!dataSource.profileIsInDatabase(id)) {
				// Points, RedeemablePoints and PendingRewards arrive as strings and are converted
				// with Integer.valueOf. Store and brand arguments are null unless the flags allow
				// them, and voucher arguments are null unless a Voucher was present.
				if (dataSource.createProfileEntry(id, data.getString("Auth"), jsonProfile.getString("FirstName"), jsonProfile.getString("Surname"), jsonProfile.getString("Email"), Integer.valueOf(jsonProfile.getString("Points")),
						Integer.valueOf(jsonProfile.getString("RedeemablePoints")), Integer.valueOf(data.getString("PendingRewards")), data.getString("QrCodeStr"), profileImageUrl, md5, jsonProfile.getString("Type"), String.valueOf(jsonProfile.getBoolean("Instructor")),
						String.valueOf(data.getBoolean("RewardsEnabled")), jsonStore.getBoolean("hasStore") ? jsonStore.getInt("ID") : null, jsonStore.getBoolean("hasStore") ? Double.valueOf(jsonStore.getString("Lat")) : null,
						jsonStore.getBoolean("hasStore") ? Double.valueOf(jsonStore.getString("Lng")) : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Type") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Title") : null,
						jsonStore.getBoolean("hasStore") ? jsonStore.getString("Address") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Town") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Postcode") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Country") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Country") : null,
						(jsonStore.getBoolean("hasStore") && jsonStore.getBoolean("hasBrand") ? jsonStore.getJSONObject("Brand").getString("Title") : null), (jsonStore.getBoolean("hasStore") && jsonStore.getBoolean("hasBrand") ? jsonStore.getJSONObject("Brand").getInt("ID") : null),
						(jsonVoucher != null ? jsonVoucher.getString("Description") : null), (jsonVoucher != null ? jsonVoucher.getString("Plural") : null), (jsonVoucher != null ? jsonVoucher.getInt("Points") : null),
						(jsonVoucher != null ? Double.parseDouble(jsonVoucher.getString("Amount")) : null), (jsonVoucher != null ? jsonVoucher.getJSONObject("Store").getString("Label") : null), (jsonVoucher != null ? jsonVoucher.getJSONObject("Store").getString("Url") : null), (jsonVoucher != null ? jsonVoucher.getString("Terms") : null),
						(jsonVoucher != null ? jsonVoucher.getString("TermsLink") : null), tagsString,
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
						jsonProfile.getBoolean("CanRedeem"))) {
					profile = dataSource.getProfile(id);
					// The application object keeps the profile for screens opened after this one.
					HPSmarts hpSmarts = (HPSmarts) getApplication();
					hpSmarts.setProfile(profile);

					// The Navigation array is kept as its JSON text, one entry per profile ID, and
					// replaces the stored text when an entry already exists.
					JSONArray jsonNavigationArray = data.getJSONArray("Navigation");
					if (dataSource.navigationItemsAreInDatabase(profile.getID())) {
						dataSource.updateNavigationItemsEntry(jsonNavigationArray.toString(), profile.getID());
					} else {
						dataSource.createNavigationItemsEntry(jsonNavigationArray.toString(), profile.getID());
					}

					dataSource.close();
					return true;
				} else {
					dataSource.close();
					return false;
				}
			} else {
				if (dataSource.profileIsInDatabase(id)) {
					// Same arguments as the create call, applied to the existing row with this ID.
					if (dataSource.updateProfileEntry(id, data.getString("Auth"), jsonProfile.getString("FirstName"), jsonProfile.getString("Surname"), jsonProfile.getString("Email"), Integer.valueOf(jsonProfile.getString("Points")),
							Integer.valueOf(jsonProfile.getString("RedeemablePoints")), Integer.valueOf(data.getString("PendingRewards")), data.getString("QrCodeStr"), profileImageUrl, md5, jsonProfile.getString("Type"), String.valueOf(jsonProfile.getBoolean("Instructor")),
							String.valueOf(data.getBoolean("RewardsEnabled")), jsonStore.getBoolean("hasStore") ? jsonStore.getInt("ID") : null, jsonStore.getBoolean("hasStore") ? Double.valueOf(jsonStore.getString("Lat")) : null,
							jsonStore.getBoolean("hasStore") ? Double.valueOf(jsonStore.getString("Lng")) : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Type") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Title") : null,
							jsonStore.getBoolean("hasStore") ? jsonStore.getString("Address") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Town") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Postcode") : null,
							jsonStore.getBoolean("hasStore") ? jsonStore.getString("Country") : null, jsonStore.getBoolean("hasStore") ? jsonStore.getString("Country") : null,
							(jsonStore.getBoolean("hasStore") && jsonStore.getBoolean("hasBrand") ? jsonStore.getJSONObject("Brand").getString("Title") : null),
							(jsonStore.getBoolean("hasStore") && jsonStore.getBoolean("hasBrand") ? jsonStore.getJSONObject("Brand").getInt("ID") : null),
							(jsonVoucher != null ? jsonVoucher.getString("Description") : null), (jsonVoucher != null ? jsonVoucher.getString("Plural") : null), (jsonVoucher != null ? jsonVoucher.getInt("Points") : null),
							(jsonVoucher != null ? Double.parseDouble(jsonVoucher.getString("Amount")) : null), (jsonVoucher != null ? jsonVoucher.getJSONObject("Store").getString("Label") : null),
							(jsonVoucher != null ? jsonVoucher.getJSONObject("Store").getString("Url") : null),
							(jsonVoucher != null ? jsonVoucher.getString("Terms") : null),
							(jsonVoucher != null ? jsonVoucher.getString("TermsLink") : null),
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
							jsonProfile.getBoolean("CanRedeem"))) {
						profile = dataSource.getProfile(id);
						HPSmarts hpSmarts = (HPSmarts) getApplication();
						hpSmarts.setProfile(profile);

						JSONArray jsonNavigationArray = data.getJSONArray("Navigation");
						if (dataSource.navigationItemsAreInDatabase(profile.getID())) {
							dataSource.updateNavigationItemsEntry(jsonNavigationArray.toString(), profile.getID());
						} else {
							dataSource.createNavigationItemsEntry(jsonNavigationArray.toString(), profile.getID());
						}

						dataSource.close();
						return true;
					} else {
						dataSource.close();
						return false;
					}
				} else {
					dataSource.close();
					return false;
				}
			}
		} catch (JSONException e) {
			// A missing required key lands here. The database is closed, and the caller then shows
			// its database error alert.
			e.printStackTrace();
			dataSource.close();
			return false;
		}
	}

	public void setUser(RegisteringUser user) {
		this.user = user;
	}

	public RegisteringUser getRegisteringUser() {
		return this.user;
	}

	public JSONArray getJsonCountries() {
		return jsonCountries;
	}

	public void setJsonCountries(JSONArray jsonCountries) {
		this.jsonCountries = jsonCountries;
	}

	public void setTowns(List<String> towns) {
		this.towns = towns;
	}

	public void setStores(ArrayList<PossibleStore> stores) {
		this.stores = stores;
	}

	public List<String> getTowns() {
		return this.towns;
	}

	public ArrayList<PossibleStore> getStores() {
		return this.stores;
	}

	/**
	 * Each launch method swaps the container's fragment and records the swap on the back stack, so
	 * Back returns to the previous step.
	 */
	public void launchRegisterCountryFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		RegisterCountryFragment frag = new RegisterCountryFragment();
		ft.replace(R.id.register_fragment_container, frag);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void launchRegisterDetailsFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		RegisterDetailsFragment frag = new RegisterDetailsFragment();
		ft.replace(R.id.register_fragment_container, frag);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void launchRegisterStoreFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		RegisterStoreFragment frag = new RegisterStoreFragment();
		ft.replace(R.id.register_fragment_container, frag);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void launchRegisterNewStoreFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		RegisterNewStoreFragment frag = new RegisterNewStoreFragment();
		ft.replace(R.id.register_fragment_container, frag);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void launchRegisterSponsorFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		RegisterSponsorFragment frag = new RegisterSponsorFragment();
		ft.replace(R.id.register_fragment_container, frag);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void launchRegisteredFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		RegisteredFragment frag = new RegisteredFragment();
		ft.replace(R.id.register_fragment_container, frag);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void launchRegisteredNewStoreFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		RegisteredNewStoreFragment frag = new RegisteredNewStoreFragment();
		ft.replace(R.id.register_fragment_container, frag);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Pops two back stack entries, undoing the last two launched steps. For example, from pathway
	 * then country then details, it returns to the pathway screen, which was added without a back
	 * stack entry.
	 */
	public void returnToPathwayFragment() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		fm.popBackStack();
	}

	/**
	 * Sends the registration and chains the follow-up requests. user must be set, with a non-null
	 * country and typeID, because their values are read without checks.
	 */
	public void createUser() {
		final FragmentManager fm = getSupportFragmentManager();
		final SpinnerDialogFragment spinner = new SpinnerDialogFragment();
		spinner.setTitle(getResources().getString(R.string.registering_user));
		spinner.setMessage(getResources().getString(R.string.please_wait));
		// The spinner is shown before any request, and each callback below dismisses it.
		spinner.show(fm, "Hello");
		HashMap<String, String> params = new HashMap<String, String>();
		// The modules request is built now with a limit of 5, but it is only fired after a
		// successful login parse.
		params.put("limit", "5");
		final GetTask getFeaturedModules = new GetTask(this, params);
		getFeaturedModules.setDownloadListener(new GetTask.GetTaskDownloadListener() {

			@Override
			public void dataDownloadedSuccessfully(String data) {
				// insertID stays -1 unless a new row is created, and affectedRows stays 0 unless
				// an update runs. Failure therefore means the create returned -1 or the update
				// touched no rows; e.g. an update affecting 1 row leaves insertID at -1 but still
				// succeeds.
				long insertID = -1;
				long affectedRows = 0;
				dataSource.open();
				if (!dataSource.modulesAreInDatabase(profile.getID())) {
					insertID = dataSource.createModulesEntry(data, profile.getID());
					// Only a new entry has an ID to record on the profile; the cast narrows the
					// long row ID to int.
					profile.setModulesID((int) insertID);
				} else {
					affectedRows = dataSource.updateModulesEntry(data, profile.getID());
				}
				dataSource.close();

				if (insertID == -1 && affectedRows <= 0) {
					// Something went wrong
					spinner.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_signing_in));
					args.putString("message", getResources().getString(R.string.error_retrieving_modules));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				} else {
					spinner.dismiss();
					// The profile ID and the layout and view resource IDs are handed to
					// HomeActivity through extras.
					Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
					intent.putExtra("profile_id", profile.getID()); // Use this method to pass any data needed to the next activity
					intent.putExtra("layout_id", R.layout.activity_home);
					intent.putExtra("res_id", R.id.home_drawer_layout);
					startActivity(intent);
				}
			}

			@Override
			public void dataDownloadFailed() {
				// Something went wrong
				spinner.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error_signing_in));
				args.putString("message", getResources().getString(R.string.error_retrieving_modules));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		});
		// FirstName through TypeID are always sent; Town, StoreID and Sponsor are added only when
		// they are set.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("FirstName", user.getFirstName());
		data.put("Surname", user.getLastName());
		data.put("Email", user.getEmail());
		data.put("Country", user.getCountry().getCode());
		data.put("Locale", user.getCountry().getLocale());
		data.put("Password", user.getPassword());
		data.put("TypeID", user.getTypeID().toString());
		if (user.getTown() != null) {
			data.put("Town", user.getTown());
		}
		if (user.getStoreID() != null) {
			data.put("StoreID", user.getStoreID().toString());
		}
		if (user.getSponsorEmail() != null) {
			data.put("Sponsor", user.getSponsorEmail());
		}
		// Twitter has three outcomes. True with a handle sends TwitterUsername, false sends
		// NoTwitterAccount, and null, or true without a handle, sends neither.
		if (user.hasTwitter() != null && user.hasTwitter() && user.getTwitterHandle() != null) {
			data.put("TwitterUsername", user.getTwitterHandle());
		}
		if (user.hasTwitter() != null && !user.hasTwitter()) {
			data.put("NoTwitterAccount", true);
		}
		PostTask createUser = new PostTask(data);
		createUser.setDownloadListener(new PostTask.PostTaskDownloadListener() {

			@Override
			public void dataDownloadFailed(String reason) {
				spinner.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error_connecting));
				args.putString("message", getResources().getString(R.string.unable_to_connect));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}

			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				// typeName must be set by now, since equals is called on it. Any of the four type
				// constants ends the flow on the registered screen without storing a profile; any
				// other type name is handled as an immediate login.
				if (user.getTypeName().equals(RegisteringUser.TYPE_AGENCY) || user.getTypeName().equals(RegisteringUser.TYPE_HP) || user.getTypeName().equals(RegisteringUser.TYPE_RETAIL) || user.getTypeName().equals(RegisteringUser.TYPE_PROMOTER)) {
					spinner.dismiss();
					launchRegisteredFragment();
				} else {
					if (parseReturnedLoginJSON(data)) {
						// Uses the auth token from the just-stored profile; the GetTask callbacks
						// above finish the flow.
						getFeaturedModules.makeRequest(Config.MODULES_URL, profile.getAuth());
					} else {
						spinner.dismiss();
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_signing_in));
						args.putString("message", getResources().getString(R.string.database_error));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				}
			}
		});
		// Posts to the user path under BASE_URL; the listener set above handles the reply.
		createUser.execute(Config.BASE_URL + "user");
	}
}

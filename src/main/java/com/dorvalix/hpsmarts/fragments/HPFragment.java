/*
 * Shared base for the app's fragments. It finds the signed-in user's profile when the fragment is
 * attached and offers helpers that unwrap server answers, turn JSON objects into the app's data
 * classes, send a favourite change and switch screens to a quiz or the module list. Raw answer
 * parsers pull arrays out of the "data" member, and item parsers then convert each element, with
 * absent or JSON null keys given defaults through optStringOr. The profile is loaded in onAttach
 * and again in onCreate if it is still null. The navigation methods and getReporter need an
 * attached activity, because they reach the activity's fragment manager or application.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;

import com.dorvalix.hpsmarts.AnalyticsReporter;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.data.Competition;
import com.dorvalix.hpsmarts.data.ContentSection;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Download;
import com.dorvalix.hpsmarts.data.FavouriteModule;
import com.dorvalix.hpsmarts.data.Journey;
import com.dorvalix.hpsmarts.data.PointsHistory;
import com.dorvalix.hpsmarts.data.Profile;
import com.dorvalix.hpsmarts.data.QuizSection;
import com.dorvalix.hpsmarts.data.Section;
import com.dorvalix.hpsmarts.data.Topic;
import com.dorvalix.hpsmarts.data.VideoSection;
import com.dorvalix.hpsmarts.threads.PostTask;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of the app's fragments: holds the current profile and the JSON
 * parsers and helpers the fragments share.
 */
public abstract class HPFragment extends Fragment {

	/**
	 * Filled by loadProfile from the host activity or the application; it stays null when neither
	 * supplies one, which minimalModuleJSON and AccountQRCodeFragment check for, while
	 * setFavourites needs it non-null for the auth token.
	 */
	protected Profile profile;

	public HPFragment() {
	}

	/**
	 * Each subclass returns a string that identifies it, as AccountQRCodeFragment returns its TAG.
	 */
	public abstract String getFragmentType();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Loading here gives the fragment its profile as soon as it has an activity, before
		// onCreate runs.
		loadProfile();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A second attempt for the case where onAttach found none; a profile that was already
		// found is not replaced.
		if (profile == null) {
			loadProfile();
		}
	}

	private void loadProfile() {
		if (getActivity() == null) {
			return;
		}
		// The activity's profile wins; the application's profile is used only when the activity is
		// not an HPActivity or it returned null.
		if (getActivity() instanceof HPActivity) {
			profile = ((HPActivity) getActivity()).getProfile();
		}
		if (profile == null && getActivity().getApplication() instanceof HPSmarts) {
			profile = ((HPSmarts) getActivity().getApplication()).getProfile();
		}
	}

	public AnalyticsReporter getReporter() {
		// Requires an attached activity whose application is HPSmarts, because both the
		// getActivity call and the cast depend on it.
		return ((HPSmarts) getActivity().getApplication()).getReporter();
	}

	public int dpToPixels(int dp) {
		Resources r = getResources();
		// Scales by the display density, so 250 dp at a density of 2.0 gives 500 pixels; the int
		// cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * Clears the flags in place so the caller keeps using the same array; a null array is ignored.
	 */
	public void resetCheckItems(boolean[] checkedItems) {
		if (checkedItems == null) {
			return;
		}
		for (int i = 0; i < checkedItems.length; i++) {
			checkedItems[i] = false;
		}
	}

	// removes repeated entries in place, keeping the first occurrence of each
	public void removeDuplicates(ArrayList<String> list) {
		// LinkedHashSet keeps insertion order, so ["a","b","a","c"] becomes ["a","b","c"] in the
		// same list object.
		LinkedHashSet<String> set = new LinkedHashSet<String>(list);
		list.clear();
		list.addAll(set);
	}

	/** JSON helpers **/

	private static String optStringOr(JSONObject json, String key, String fallback) {
		// isNull is true both for a missing key and for JSON null, so either gives the fallback,
		// whereas optString on its own would turn a JSON null into the text "null"; numbers and
		// booleans come back as their text.
		if (json.isNull(key)) {
			return fallback;
		}
		return json.optString(key, fallback);
	}

	// image URLs of topics and downloads: absent, empty or false means none
	private static String optUrl(JSONObject json, String key) {
		String url = optStringOr(json, key, null);
		// For example "false" or "  " both give null, while "x.png" is returned as is, untrimmed.
		return (url == null || url.trim().length() == 0 || url.equals("false")) ? null : url;
	}

	private static ArrayList<Integer> optIntList(JSONObject json, String key) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// A missing key or a value that is not an array gives an empty list; null entries are
		// skipped and entries that are not numbers become 0 through optInt, so [3,null,"7"] gives
		// [3,7].
		JSONArray array = json.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				if (!array.isNull(i)) {
					list.add(array.optInt(i));
				}
			}
		}
		return list;
	}

	private static JSONObject dataObject(String raw) {
		try {
			// Any exception, whether from bad text or from a missing or non-object "data" member,
			// is swallowed and turned into null.
			return new JSONObject(raw).getJSONObject("data");
		} catch (Exception e) {
			return null;
		}
	}

	private static JSONArray dataObjectArray(String raw, String key) {
		JSONObject data = dataObject(raw);
		JSONArray array = (data == null) ? null : data.optJSONArray(key);
		// Never returns null: a missing data object or key gives an empty array, so callers can
		// loop without checking.
		return (array == null) ? new JSONArray() : array;
	}

	private static JSONArray dataArray(String raw) {
		try {
			// For answers whose "data" is itself an array; bad text or a missing or non-array data
			// member gives an empty array.
			JSONArray array = new JSONObject(raw).optJSONArray("data");
			return (array == null) ? new JSONArray() : array;
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/** Raw answer parsers **/

	// the CSS link of an article ({"data":{...,"Style"}}) or of the help ({"data":[{...,"Style"}]})
	public String getStyleLink(String rawJson) {
		try {
			JSONObject root = new JSONObject(rawJson);
			// opt leaves the data member untyped so the object and array shapes can be told apart;
			// for an array, only the first element is looked at.
			Object data = root.opt("data");
			JSONObject item = null;
			if (data instanceof JSONObject) {
				item = (JSONObject) data;
			} else if (data instanceof JSONArray) {
				item = ((JSONArray) data).optJSONObject(0);
			}
			if (item == null) {
				return null;
			}
			String style = optStringOr(item, "Style", null);
			// Uses the same rule as optUrl, so a blank value or "false" means no stylesheet.
			if (style == null || style.trim().length() == 0 || style.equals("false")) {
				return null;
			}
			return style;
		} catch (Exception e) {
			return null;
		}
	}

	public JSONArray parseJSONModulesString(String raw) {
		try {
			// Unlike the other raw parsers this returns null on any failure, so callers must check
			// the result, as minimalModuleJSON does.
			return new JSONObject(raw).getJSONObject("data").getJSONArray("Modules");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public JSONArray parseJSONCategories(String raw) {
		// These raw parsers read a named array inside the "data" object, while the favourites,
		// points history and competitions parsers below expect "data" to be the array itself.
		return dataObjectArray(raw, "Categories");
	}

	public JSONArray parseJSONRanges(String raw) {
		return dataObjectArray(raw, "Ranges");
	}

	public JSONArray parseJSONProducts(String raw) {
		return dataObjectArray(raw, "Products");
	}

	public JSONArray parseJSONJourneysString(String raw) {
		return dataObjectArray(raw, "Journeys");
	}

	public JSONArray parseJSONDownloads(String raw) {
		return dataObjectArray(raw, "Downloads");
	}

	public JSONArray parseJSONFavouritesString(String raw) {
		return dataArray(raw);
	}

	public JSONArray parseJSONPointsHistoryString(String raw) {
		return dataArray(raw);
	}

	public JSONArray parseJSONCompetitions(String raw) {
		return dataArray(raw);
	}

	/** Item parsers **/

	public com.dorvalix.hpsmarts.data.Module jsonToModule(JSONObject json) throws JSONException {
		// Only Title and ID are required, and getString and getInt throw JSONException when they
		// are absent; every other key gets a default. Image keys default to the text "false", the
		// same value optUrl treats as no image, and the whole object is also passed on as JSON
		// text.
		return new com.dorvalix.hpsmarts.data.Module(
				optStringOr(json, "Type", ""),
				json.getString("Title"),
				optStringOr(json, "Strapline", ""),
				optStringOr(json, "Description", ""),
				json.optInt("Points", 0),
				json.optInt("SortOrder", 0),
				json.optInt("CategoryID", 0),
				optIntList(json, "CategoryIDs"),
				json.optInt("ModuleImageID", 0),
				json.getInt("ID"),
				optStringOr(json, "Image", "false"),
				optStringOr(json, "CarouselImage", "false"),
				json.optBoolean("Completed", false),
				optStringOr(json, "DateStr", ""),
				json.toString(),
				optIntList(json, "RangeIDs"),
				optIntList(json, "ProductIDs"),
				json.optBoolean("IsNew", false),
				optStringOr(json, "NewEndDate", null),
				optStringOr(json, "NewLabel", null),
				json.optBoolean("EnableFeedback", false),
				json.optBoolean("Rated", false),
				optStringOr(json, "CompletionPrompt", null),
				optStringOr(json, "FeedbackPrompt", null),
				optStringOr(json, "InternalUseText", null),
				optStringOr(json, "SubmitFeedbackText", null),
				json.optBoolean("ExtraPointsEnabled", false),
				json.optInt("ExtraPoints1st", 0),
				json.optInt("ExtraPoints2nd", 0),
				optStringOr(json, "ExtraPointsStartPrompt", null),
				optStringOr(json, "ExtraPointsFirstPrompt", null),
				optStringOr(json, "ExtraPointsSecondPrompt", null),
				json.optInt("AttemptCount", 0),
				json.optBoolean("DisplayPoints", false),
				json.optBoolean("CanStart", false),
				optStringOr(json, "ButtonText", ""));
	}

	// "Modules" holds full module objects; each is kept as its JSON string
	public Journey jsonToJourney(JSONObject json) throws JSONException {
		ArrayList<String> modules = new ArrayList<String>();
		JSONArray jsonModules = json.optJSONArray("Modules");
		if (jsonModules != null) {
			for (int i = 0; i < jsonModules.length(); i++) {
				JSONObject jsonModule = jsonModules.optJSONObject(i);
				if (jsonModule != null) {
					modules.add(jsonModule.toString());
				} else if (!jsonModules.isNull(i)) {
					modules.add(jsonModules.getString(i));
				}
			}
		}

		// Title and ID are required and throw when missing; completion values are kept as text
		// defaulting to "0", and the opacity defaults to 1.0.
		return new Journey(
				optStringOr(json, "Type", ""),
				json.getString("Title"),
				optStringOr(json, "Strapline", ""),
				optStringOr(json, "Description", ""),
				json.optInt("BonusPoints", 0),
				json.optInt("TotalPoints", 0),
				optStringOr(json, "BonusColour", ""),
				optStringOr(json, "ButtonText", ""),
				json.optBoolean("ForceModuleOrder", false),
				json.optInt("SortOrder", 0),
				json.optBoolean("StartImmediately", false),
				json.optBoolean("EndNever", false),
				json.optInt("CategoryID", 0),
				optIntList(json, "CategoryIDs"),
				json.getInt("ID"),
				optStringOr(json, "ReleaseDate", ""),
				optIntList(json, "RangeIDs"),
				optIntList(json, "ProductIDs"),
				json.optBoolean("IsNew", false),
				optStringOr(json, "NewEndDate", null),
				optStringOr(json, "NewLabel", null),
				modules,
				optStringOr(json, "JourneyImage", "false"),
				optStringOr(json, "CarouselImage", "false"),
				optStringOr(json, "CompletionPercent", "0"),
				optStringOr(json, "CompletionNumeric", "0"),
				json.optBoolean("IsComplete", false),
				optStringOr(json, "Date", ""),
				optStringOr(json, "DateStr", ""),
				optStringOr(json, "BackgroundImage", "false"),
				json.optDouble("BackgroundOpacity", 1.0),
				optStringOr(json, "Keywords", ""),
				json.optBoolean("DisplayPoints", false),
				json.toString());
	}

	public QuizSection jsonToQuizSection(JSONObject json) {
		try {
			// A missing or non-numeric ID is caught below and gives null. Note that here Strapline
			// comes after Description in the argument order.
			return new QuizSection(Section.TYPE_QUIZ,
					optStringOr(json, "Title", ""),
					optStringOr(json, "Description", ""),
					optStringOr(json, "Strapline", ""),
					json.optInt("SortOrder", 0),
					json.optInt("ModuleID", 0),
					json.getInt("ID"),
					json.optBoolean("IsNew", false),
					optStringOr(json, "NewEndDate", null),
					optStringOr(json, "NewLabel", null),
					json.optBoolean("Favourite", false),
					optStringOr(json, "Image", "false"),
					json.optInt("PassRate", 0),
					optStringOr(json, "BackgroundImage", "false"),
					json.optDouble("Opacity", 1.0));
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns null rather than throwing, so callers must handle a null section.
			return null;
		}
	}

	public VideoSection jsonToVideoSection(JSONObject json) {
		try {
			VideoSection section = new VideoSection(Section.TYPE_VIDEO,
					optStringOr(json, "Title", ""),
					optStringOr(json, "Description", ""),
					json.optInt("SortOrder", 0),
					json.optInt("ModuleID", 0),
					json.getInt("ID"),
					json.optBoolean("IsNew", false),
					optStringOr(json, "NewEndDate", null),
					optStringOr(json, "NewLabel", null),
					optStringOr(json, "VideoID", ""),
					optStringOr(json, "StartAt", "0"),
					optStringOr(json, "EndAt", ""),
					json.optBoolean("AutoPlay", false),
					json.optBoolean("Captions", false),
					optStringOr(json, "YouTubeStart", "0"),
					json.optBoolean("Favourite", false),
					optStringOr(json, "Image", "false"),
					optStringOr(json, "BackgroundImage", "false"),
					json.optDouble("Opacity", 1.0),
					optStringOr(json, "ApiKey", ""));
			// Strapline is set after construction because the VideoSection constructor used here
			// takes no strapline.
			section.setStrapLine(optStringOr(json, "Strapline", ""));
			return section;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public ContentSection jsonToContentSection(JSONObject json) {
		// Cannot fail: a missing ID falls back to 0, so even a section without an ID gives an
		// object.
		return new ContentSection(Section.TYPE_CONTENT,
				optStringOr(json, "Title", ""),
				optStringOr(json, "Description", ""),
				optStringOr(json, "Strapline", ""),
				json.optInt("SortOrder", 0),
				json.optInt("ModuleID", 0),
				json.optInt("ID", 0),
				json.optBoolean("IsNew", false),
				optStringOr(json, "NewEndDate", null),
				optStringOr(json, "NewLabel", null),
				json.optBoolean("Favourite", false),
				optStringOr(json, "Image", "false"),
				optStringOr(json, "BackgroundImage", "false"),
				json.optDouble("Opacity", 1.0));
	}

	public PointsHistory jsonToPointsHistory(JSONObject json) throws JSONException {
		// Points is required, and a missing or non-numeric value throws JSONException; the date
		// text is handed to PointsHistory, which falls back to the epoch when it cannot parse it.
		return new PointsHistory(
				json.getInt("Points"),
				optStringOr(json, "Reason", ""),
				optStringOr(json, "Date", ""),
				optStringOr(json, "DateStr", ""));
	}

	public Competition jsonToCompetition(JSONObject json) throws JSONException {
		JSONArray jsonOptions = json.optJSONArray("Options");
		// A missing Options array gives an empty list, so Config.jsonArrayToArrayList is only ever
		// called with a real array.
		ArrayList<String> options = (jsonOptions == null) ? new ArrayList<String>()
				: Config.jsonArrayToArrayList(jsonOptions);

		// ID is required; AnnounceDate defaults to the epoch in the same pattern PointsHistory
		// parses, and CanEnter defaults to true, unlike the other flags.
		return new Competition(
				json.getInt("ID"),
				optStringOr(json, "Type", "competition"),
				optStringOr(json, "Title", null),
				optStringOr(json, "Intro", null),
				optStringOr(json, "ExpiryDate", null),
				optStringOr(json, "ExpiryDateStr", null),
				optStringOr(json, "AnnounceDate", "1970-01-01 00:00:00"),
				optStringOr(json, "AnnounceDateStr", null),
				optStringOr(json, "Question", null),
				options,
				optStringOr(json, "Terms", null),
				json.optBoolean("ForHomePage", false),
				json.optInt("ReEntryDelay", 0),
				json.optBoolean("StartImmediately", false),
				json.optBoolean("EndNever", false),
				json.optInt("ModuleID", 0),
				optStringOr(json, "CompImage", null),
				json.optBoolean("CanEnter", true),
				json.toString());
	}

	private Topic jsonToTopic(JSONObject json) throws JSONException {
		// Image URLs go through optUrl, so missing, blank or "false" values arrive as null.
		return new Topic(
				json.getInt("ID"),
				optStringOr(json, "Title", null),
				optStringOr(json, "Type", "topic"),
				json.optInt("SortOrder", 0),
				optUrl(json, "ListingThumb"),
				optUrl(json, "ListingImage"),
				json.optBoolean("IsNew", false),
				optStringOr(json, "NewEndDate", null),
				optStringOr(json, "NewLabel", null),
				json.optBoolean("ShowAsTile", false));
	}

	/**
	 * Skips elements that are not objects and topics whose parse throws, such as one without a
	 * numeric ID, and keeps the rest in order; a null array gives an empty list.
	 */
	protected ArrayList<Topic> jsonToTopics(JSONArray array) {
		ArrayList<Topic> topics = new ArrayList<Topic>();
		if (array == null) {
			return topics;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonTopic = array.optJSONObject(i);
			if (jsonTopic == null) {
				continue;
			}
			try {
				topics.add(jsonToTopic(jsonTopic));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return topics;
	}

	// null when the download cannot be read (the caller skips it)
	public Download jsonToDownload(JSONObject json) {
		try {
			return new Download(
					json.getInt("ID"),
					jsonToTopics(json.optJSONArray("Topics")),
					optStringOr(json, "Type", null),
					optStringOr(json, "Title", null),
					optStringOr(json, "FileName", null),
					optStringOr(json, "Extension", null),
					optStringOr(json, "FileSize", null),
					optStringOr(json, "Date", ""),
					optStringOr(json, "DateStr", null),
					json.toString(),
					optUrl(json, "Image"),
					optUrl(json, "ThumbImage"),
					json.optBoolean("IsNew", false),
					optStringOr(json, "NewEndDate", null),
					optStringOr(json, "NewLabel", null));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// raw DOWNLOAD_TOPICS answer: {"data":[topic objects]}
	public ArrayList<Topic> jsonToDownloadTopics(String raw) {
		// Neither dataArray nor jsonToTopics lets a JSON error through, so this gives a list,
		// possibly empty.
		return jsonToTopics(dataArray(raw));
	}

	/** Server and navigation helpers **/

	public void setFavourites(int moduleID, int sectionID, int sectionType, boolean favourite) {
		// The four values are handed to PostTask as its request data; SectionType is the int code
		// chosen by the caller.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("ModuleID", moduleID);
		data.put("SectionID", sectionID);
		data.put("SectionType", sectionType);
		data.put("Favourite", favourite);

		// Captured in a final local so the callback marks the profile that was current when the
		// request started, even if the field changes before the answer arrives.
		final Profile favProfile = profile;
		PostTask favouriteTask = new PostTask(data);
		favouriteTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject result) {
				if (favProfile != null) {
					// The profile is marked tainted only on success; a failed request leaves it
					// untouched.
					favProfile.setTainted(true);
				}
			}

			@Override
			public void dataDownloadFailed(String reason) {
			}
		});
		// Needs a non-null profile for the auth token; the URL and the token are passed as the
		// task's execute arguments.
		favouriteTask.execute(Config.getFavouriteURL(), profile.getAuth());
	}

	public void launchQuizFragment(com.dorvalix.hpsmarts.data.Module module) {
		// Quizzes for ordinary modules are shown in the training container.
		showQuiz(R.id.fragment_container_training, module.getID(), module.getTitle(), module.getQuizID());
	}

	private void showQuiz(int containerViewId, int moduleID, String moduleTitle, int quizID) {
		// TrainingQuizFragment reads ModuleID, ModuleTitle and QuizID from its arguments.
		TrainingQuizFragment frag = new TrainingQuizFragment();

		Bundle args = new Bundle();
		args.putInt("ModuleID", moduleID);
		args.putString("ModuleTitle", moduleTitle);
		args.putInt("QuizID", quizID);
		frag.setArguments(args);

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(containerViewId, frag, "quiz_fragment");
		// Adding the transaction to the back stack means Back returns to the screen that opened
		// the quiz, and launchSearchModulesFragment relies on this entry when it pops.
		ft.addToBackStack(null);
		ft.commit();
	}

	public void launchFavouriteQuizFragment(FavouriteModule module) {
		// TrainingQuizFragment reads the module itself from the module content
		DataSource dataSource = new DataSource(getActivity());
		dataSource.open();
		// A content entry is created only when none exists, so cached full module content is never
		// overwritten.
		if (!dataSource.moduleContentIsInDatabase(module.getId())) {
			dataSource.createModuleContentEntry(minimalModuleJSON(dataSource, module), module.getId());
		}
		// The data source is closed before navigating, since showQuiz does not use it.
		dataSource.close();
		showQuiz(R.id.fragment_container_favourites, module.getId(), module.getTitle(), module.getQuizID());
	}

	// the module's entry in the cached module list if there is one, else {"ID","Title","Sections":[]}
	private String minimalModuleJSON(DataSource dataSource, FavouriteModule module) {
		JSONObject moduleJSON = null;
		try {
			// Looks the module up in the profile's cached module list; parseJSONModulesString
			// gives null on bad data, and any other failure is caught so the fallback below is
			// used.
			JSONArray modules = (profile == null) ? null : parseJSONModulesString(dataSource.getModules(profile.getID()));
			if (modules != null) {
				for (int i = 0; i < modules.length(); i++) {
					JSONObject jsonModule = modules.optJSONObject(i);
					if (jsonModule != null && jsonModule.optInt("ID", -1) == module.getId()) {
						// Copied through its text, so adding Sections below changes only this copy
						// and not the parsed list.
						moduleJSON = new JSONObject(jsonModule.toString());
						break;
					}
				}
			}
		} catch (Exception e) {
			moduleJSON = null;
		}
		try {
			if (moduleJSON == null) {
				moduleJSON = new JSONObject();
				moduleJSON.put("ID", module.getId());
				moduleJSON.put("Title", module.getTitle());
			}
			// Ensures there is a Sections array even when the cached entry has none; for example
			// module 12 titled "Q" with no cache gives
			// {"data":{"ID":12,"Title":"Q","Sections":[]}}.
			if (!moduleJSON.has("Sections")) {
				moduleJSON.put("Sections", new JSONArray());
			}
			return new JSONObject().put("data", moduleJSON).toString();
		} catch (JSONException e) {
			// A fixed fallback with an empty title, used if building the object throws.
			return "{\"data\":{\"ID\":" + module.getId() + ",\"Title\":\"\",\"Sections\":[]}}";
		}
	}

	// after a passed quiz: leave the quiz and the module and show the module list
	public void launchSearchModulesFragment(int containerViewId, int moduleID) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// popBackStack only queues the pop, so both pops and the replace below run in that order
		// when the manager runs its pending operations.
		fm.popBackStack();
		fm.popBackStack();

		TrainingHomeSearchFragment frag = new TrainingHomeSearchFragment();

		Bundle args = new Bundle();
		// Passes the ID of the finished module to the new fragment under the completedModule key.
		args.putInt("completedModule", moduleID);
		frag.setArguments(args);

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(containerViewId, frag, "training_home_search_fragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	public SupportMapFragment getMapFragment(int id) {
		// Searches the child fragment manager, so the map must belong to this fragment's own
		// layout; it gives null when no fragment has that ID, and a fragment that is not a map
		// fails the cast.
		return (SupportMapFragment) getChildFragmentManager().findFragmentById(id);
	}
}

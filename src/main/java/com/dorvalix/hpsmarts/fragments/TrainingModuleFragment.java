/*
 * Shows one training module as an animated list of sections. The module's JSON is read from the
 * local database using the "ModuleID" argument and turned into a module object, and on each resume
 * its "Sections" array is rebuilt into intro, video, content, quiz and filler items drawn by an
 * inner adapter. Quiz sections are saved to the database, and their completion flags and messages
 * go into two maps that the quiz button reads to decide whether to start the quiz directly or ask
 * first through a dialog. YouTube thumbnail loaders made while drawing are kept in a map and
 * released on pause. Reporting events mark the module's start in onCreateView and its end in
 * onDestroy.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.HtmlTagHandler;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.data.ContentSection;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.QuizSection;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.data.Section;
import com.dorvalix.hpsmarts.data.VideoSection;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingModuleFragment extends HPFragment {
	private static final String TAG = "module_fragment";
	/**
	 * Null until onCreateView parses the content; setup draws nothing while it is null, and
	 * getModuleID and startQuiz require it to be set.
	 */
	private com.dorvalix.hpsmarts.data.Module module;

	/**
	 * Keyed by thumbnail view and filled asynchronously when a thumbnail initializes, so onPause
	 * can release each loader; onCreateView starts a fresh map.
	 */
	private Map<View,YouTubeThumbnailLoader> loaders = new HashMap<>();
	// completion status and message of each quiz section, by section ID
	private Map<Integer, Boolean> completed = new HashMap<>();
	/**
	 * Filled in setup for every quiz section added to the list, and read by the take-quiz click
	 * listener; a repeated setup overwrites entries with the same ID.
	 */
	private Map<Integer, String> completedMessage = new HashMap<>();

	/**
	 * Root view from onCreateView, kept so onResume can rebuild the list through setup.
	 */
	private View v;
	/**
	 * Opened and closed around each use, both for the content read in onCreateView and for the
	 * quiz writes in setup.
	 */
	private DataSource dataSource;

	public TrainingModuleFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove SharedPreferences for completed status
		HPActivity hostActivity = (HPActivity) this.getActivity();

		// Clears the "moduleCompleted" flag each time the fragment is created; the prefs object is
		// checked for null first, and the cast assumes the host is an HPActivity.
		if (hostActivity.getPrefs() != null && hostActivity.getPrefs().contains("moduleCompleted")){
			hostActivity.getPrefs().edit().remove("moduleCompleted").apply();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.v = inflater.inflate(R.layout.fragment_module, container, false);

		// Get the module ID to display from the arguments
		int moduleID = getArguments().getInt("ModuleID", -1);

		// The data source must be opened before getModuleContent can read from it.
		dataSource = new DataSource(getActivity());
		dataSource.open();

		// Get the module from the database
		JSONObject moduleContentJSON = parseJSONModuleContentString(dataSource.getModuleContent(moduleID));

		// No usable module content could be read
		if(moduleContentJSON == null) {
			// log the user out
			((HPActivity) getActivity()).logout(HPActivity.CODE_CONNECTION_ISSUE);

			// parseJSONModuleContentString returns null for content that is not a valid JSON
			// object, so unreadable content logs the user out with the connection-issue code and
			// the fragment gets no view.
			return null;
		}


		// Closed here because everything after this works only on the parsed JSON.
		dataSource.close();

		// re initialize the loaders map
		loaders = new HashMap<>();

		if(moduleContentJSON != null) {
			Log.d("Module Content:", moduleContentJSON.toString());

			// Two content shapes are accepted: {"data":{...}} uses the inner object, while a bare
			// module object makes getJSONObject("data") throw and the catch below parses the top
			// level instead.
			try {
				// The module JSON is expected under the "data" key
				JSONObject moduleContent = moduleContentJSON.getJSONObject("data");

				module = jsonToModule(moduleContent);

				// Re-parsing the module's original JSON checks that a "Sections" array exists; if
				// it is missing, the JSONException also lands in the fallback, which rebuilds
				// module from the top-level object.
				JSONObject moduleJSON = new JSONObject(module.getOriginalJSON());
				JSONArray sections = moduleJSON.getJSONArray("Sections");

				Log.d(TAG, "No of sections: " + sections.length());

				// Fire MODULESTART event
				HashMap<String, Object> extraEventAttributes = new HashMap<>();
				extraEventAttributes.put("ObjectID", module.getID());
				// MODULESTART fires only once a module with a readable Sections array has been
				// built, and carries the module ID as ObjectID.
				this.getReporter().createEvent(profile, ReportingEvent.Event.MODULESTART, extraEventAttributes);

			} catch (JSONException e) {
				e.printStackTrace();
				try {
					// fall back to the module JSON at the top level
					module = jsonToModule(moduleContentJSON);

					JSONObject moduleJSON = new JSONObject(module.getOriginalJSON());
					JSONArray sections = moduleJSON.getJSONArray("Sections");

					Log.d(TAG, "No of sections: " + sections.length());

					// Fire MODULESTART event
					HashMap<String, Object> extraEventAttributes = new HashMap<>();
					extraEventAttributes.put("ObjectID", module.getID());
					this.getReporter().createEvent(profile, ReportingEvent.Event.MODULESTART, extraEventAttributes);
				}  catch (JSONException ex) {
					// If both shapes fail, no MODULESTART fires and module keeps whatever the last
					// successful jsonToModule call assigned, possibly null, in which case setup
					// shows nothing.
					ex.printStackTrace();
				}
			}
		}

		return v;
	}

	// Return the ID of the module being displayed
	public int getModuleID() {
		// Requires module to be set; see the module field.
		return module.getID();
	}

	public com.dorvalix.hpsmarts.data.Module getModule() {
		return module;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is rebuilt on every resume, which re-saves quiz sections, refreshes the
		// completion maps and creates new thumbnail loaders.
		setup(v);
	}

	@Override
	public void onPause() {
		super.onPause();

		// release all youtubeloaders
		for (YouTubeThumbnailLoader youTubeLoader : loaders.values()) {
			youTubeLoader.release();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Fire MODULEEND event, noting whether the user is leaving for a quiz
		if (module != null) {
			HashMap<String, Object> extraEventAttributes = new HashMap<>();
			extraEventAttributes.put("ObjectID", module.getID());
			// The "Quiz" attribute reports the application's leaving-quiz flag at the moment the
			// fragment is destroyed.
			extraEventAttributes.put("Quiz", ((HPSmarts) getActivity().getApplication()).isLeavingQuiz());
			this.getReporter().createEvent(profile, ReportingEvent.Event.MODULEEND, extraEventAttributes);
		}

		// The flag is reset only after the MODULEEND event has read it, so the next module's end
		// reports false unless the flag is set again.
		if (((HPSmarts) getActivity().getApplication()).isLeavingQuiz()) {
			((HPSmarts) getActivity().getApplication()).setLeavingQuiz(false);
		}
	}

	/**
	 * Builds the section list in display order, with the intro item first and then the JSON
	 * sections in array order, and attaches it to the list view through the animation wrapper.
	 */
	public void setup(View v) {
		ListView moduleContentList = (ListView) v.findViewById(R.id.module_items_list_view);

		if (module != null) {
			// The intro item is built from the module's own fields rather than from a JSON
			// section, so whenever module is set it sits at position 0.
			ContentSection introSection = new ContentSection(Section.TYPE_MODULE_INTRO, module.getTitle(),
					module.getDescription(), module.getStrapline(),
					module.getSortOrder(), module.getID(), -1,
					false, null, null, false, null, null, 0.0);

			ArrayList<Section> sectionsList = new ArrayList<>();

			sectionsList.add(introSection);

			try {
				JSONObject moduleJSON = new JSONObject(module.getOriginalJSON());

				JSONArray sections = moduleJSON.getJSONArray("Sections");

				if (sections.length() > 0) {

					// a module with exactly two sections gets an extra empty content section
					if(sections.length()==2){
						// A two-section module gets a third content section with an empty title
						// and description. For example, [video, quiz] becomes [video, quiz, empty
						// content], and getView hides that last item because it has no text. The
						// JSON is re-parsed on each setup, so the extra section is not added
						// again.
						sections.put(new JSONObject("{\"Type\":\"Training content\"," +
								"\"Title\":\"\",\"Description\":\"\",\"SortOrder\":\"0\",\"ModuleID\":\""+getModuleID()+"\"," +
								"\"ImageID\":\"0\",\"ID\":0,\"Image\":false," +
								"\"NtType\":\"Training content\",\"Favourite\":false}"));
					}

					// Each section's type is chosen by a case-insensitive substring test on
					// "NtType", checked in the order quiz, video, content, filler, and the first
					// match wins. "Training content" becomes a content item, a type containing
					// both "quiz" and "content" becomes a quiz, and a type matching none of the
					// four is skipped.
					for (int i = 0; i < sections.length(); i++) {
						JSONObject jsonSection = sections.getJSONObject(i);
						// if section is a quiz

						if (jsonSection.getString("NtType").toLowerCase(Locale.getDefault()).contains("quiz")) {
							// insert quizzes into quizzes table
							// open dataSource
							dataSource.open();

							// Upsert keyed by section ID and module ID: a new row is inserted, and
							// an existing one is overwritten with the current section JSON.
							if (!dataSource.quizIsInDatabase(jsonSection.getInt("ID"), module.getID())) {
								dataSource.createQuizzesEntry(jsonSection.getInt("ID"), jsonSection.toString(), module.getID());
							} else {
								dataSource.updateQuizzesEntry(jsonSection.getInt("ID"), jsonSection.toString(), module.getID());
							}

							dataSource.close();

							// The completion state is stored before conversion so the quiz button
							// can look it up by ID. A missing "Completed" or "AlreadyCompletedMsg"
							// throws and ends the loop.
							completed.put(jsonSection.getInt("ID"), jsonSection.getBoolean("Completed"));

							completedMessage.put(jsonSection.getInt("ID"), jsonSection.getString("AlreadyCompletedMsg"));

							QuizSection section = jsonToQuizSection(jsonSection);

							if (section != null) {
								sectionsList.add(section);
							}
						} else if (jsonSection.getString("NtType").toLowerCase(Locale.getDefault()).contains("video")) {
							VideoSection section = jsonToVideoSection(jsonSection);
							if (section != null) {
								sectionsList.add(section);
							}
						} else if (jsonSection.getString("NtType").toLowerCase(Locale.getDefault()).contains("content")) {
							ContentSection section = jsonToContentSection(jsonSection);
							if (section != null) {
								sectionsList.add(section);
							}
						} else if (jsonSection.getString("NtType").toLowerCase(Locale.getDefault()).contains("filler")) {
							// filler sections are shown as empty items
							ContentSection section = jsonToContentSection(jsonSection);
							if (section != null) {
								// A filler is built like content, and only its type is replaced so
								// that getView takes the filler branch.
								section.setType(Section.TYPE_FILLER);
								sectionsList.add(section);
							}
						}
					}
				}
			} catch (JSONException e) {
				// A JSON error stops parsing at the failing section; the sections already
				// collected are still shown.
				e.printStackTrace();
			}

			ModuleArrayAdapter adapter = new ModuleArrayAdapter(getActivity(), R.layout.module_list_item, sectionsList);

			// The wrapper animates items in from the bottom; it is given the list view before it
			// is set as that list's adapter.
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
			swingBottomInAnimationAdapter.setAbsListView(moduleContentList);

			moduleContentList.setAdapter(swingBottomInAnimationAdapter);
		}
	}

	/**
	 * Adapter over mixed section types; for each known type, getView inflates a new layout and
	 * binds that section's fields to it.
	 */
	private class ModuleArrayAdapter extends ArrayAdapter<Section> {

		private ArrayList<Section> sectionsList;

		private Context context;

		/**
		 * Holds the item being drawn and is overwritten on every getView call; listeners receive
		 * the section value when they are built, not this field.
		 */
		private Section section;

		@Override
		public int getViewTypeCount() {
			// the view types are the section types, 0 to 5 (filler)
			return	Section.TYPE_FILLER + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return sectionsList.get(position).getType();
		}

		/**
		 * The same list instance backs both this class's lookups and the base ArrayAdapter.
		 */
		public ModuleArrayAdapter(Context context, int textViewResourceID, ArrayList sectionsList) {
			super(context, textViewResourceID, sectionsList);

			this.context = context;
			this.sectionsList = sectionsList;
		}

		@Override
		public int getCount() {
			return sectionsList.size();
		}

		@Override
		public Section getItem(int position) {
			return sectionsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item ID is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each known section type replaces v with a newly inflated layout, so a recycled view
			// is not reused for those types.
			View v = convertView;
			Log.d(TAG, "Position: " + position);

			section = getItem(position);

			if(section.getType() == Section.TYPE_MODULE_INTRO) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.module_intro_list_item, null);

				TextView contentTitle = (TextView) v.findViewById(R.id.module_intro_title);
				TextView contentDescription = (TextView) v.findViewById(R.id.module_intro_description);

				ImageView imageView = (ImageView) v.findViewById(R.id.module_intro_image);

				if(section.getTitle() != null) {
					Spanned title = Html.fromHtml(section.getTitle());
					contentTitle.setText(title);
				}

				if(section.getDescription() != null) {
					// Make disclaimers smaller text
					String updated = section.getDescription().replaceAll("<p class=\\\"disclaimer\\\">([^<]+)</p>", "<small>$1</small>");
					// Wrapping sub and sup content in small shrinks it further; as above, only
					// content without inner tags matches.
					updated = updated.replaceAll("<sub>([^<]+)</sub>", "<sub><small>$1</small></sub>");
					updated = updated.replaceAll("<sup>([^<]+)</sup>", "<sup><small>$1</small></sup>");

					Spanned text = Html.fromHtml(updated);
					contentDescription.setText(text);
				}

				// An image value of the string "false" counts as no image, in which case the image
				// view is removed from the layout.
				if (section.getImageURL() != null && !section.getImageURL().equals("false")) {
					Glide.with(context).load(section.getImageURL()).into(imageView);
				} else {
					imageView.setVisibility(View.GONE);
				}

			} else if(section.getType() == Section.TYPE_VIDEO) {

				final VideoSection videoSection = (VideoSection) section;

				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.module_video_list_item, null);

				YouTubeThumbnailView thumbnail;

				thumbnail = (YouTubeThumbnailView) v.findViewById(R.id.you_tube_fragment_container);

				final String videoID = videoSection.getVideoID();

				// The video ID is stored as the view's tag, and the click listener reads it back
				// from the clicked view.
				thumbnail.setTag(videoID);

				// Initialization is asynchronous. Only on success is the loader stored for
				// release, pointed at the video, and given a click listener. A thumbnail that
				// fails to initialize is therefore not clickable.
				thumbnail.initialize(((VideoSection) section).getApiKey(), new YouTubeThumbnailView.OnInitializedListener() {
					@Override
					public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {

						loaders.put(view, loader);

						loader.setVideo(videoID);

						// Opens playback with an embed URL for the tagged video, using the
						// section's start and end times and fixed player options such as autoplay.
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								((HPActivity) getActivity()).launchVideoPlaybackActivity("http://www.youtube.com/embed/" + view.getTag() + "?start=" +
										videoSection.getStartAt() + "&end=" + videoSection.getEndAt() +
										"&rel=0&showinfo=0&autoplay=1&modestbranding=1");
							}
						});
					}

					@Override
					public void onInitializationFailure(YouTubeThumbnailView reThumbnailView, YouTubeInitializationResult reason) {

					}
				});

				TextView title = (TextView) v.findViewById(R.id.video_title);
				TextView description = (TextView) v.findViewById(R.id.video_description);
				TextView contentStrapLine = (TextView) v.findViewById(R.id.video_strap_line);

				if(videoSection.getTitle() != null) {
					title.setText(Html.fromHtml(videoSection.getTitle()));
				}

				if(videoSection.getDescription() != null) {
					description.setText(Html.fromHtml(videoSection.getDescription()));
				}

				if(videoSection.getStrapLine() != null && videoSection.getStrapLine().length() > 0) {
					Spanned strapLine = Html.fromHtml(videoSection.getStrapLine());
					contentStrapLine.setText(strapLine);
				}

				// Set up background image and opacity for the video section
				ImageView backgroundView = (ImageView) v.findViewById(R.id.background_view);

				if(section.getBackgroundImageURL() != null && !section.getBackgroundImageURL().equals("false")) {
					Glide.with(context).load(section.getBackgroundImageURL()).into(backgroundView);
					// Opacity is applied as alpha only when a background image is loaded.
					backgroundView.setAlpha((float) section.getOpacity());
				}

				ImageView favouriteStar = (ImageView) v.findViewById(R.id.video_favourite_star);

				if(videoSection.isFavourite()) {
					favouriteStar.setImageResource(R.drawable.star);
				}

				// Favourite toggling is attached only for online profiles; offline, the star only
				// displays the current state.
				if(!profile.isOffline()){
					favouriteStar.setOnClickListener(new FavsOnClickListener(videoSection,favouriteStar));
				}


			} else if(section.getType() == Section.TYPE_CONTENT) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.module_content_list_item, null);

				TextView contentTitle = (TextView) v.findViewById(R.id.module_content_title);
				TextView contentDescription = (TextView) v.findViewById(R.id.module_content_description);
				// LinkMovementMethod makes links in the description text clickable.
				contentDescription.setMovementMethod(LinkMovementMethod.getInstance());

				Spanned title = Html.fromHtml(section.getTitle());

				contentTitle.setText(title);

				TextView contentStrapLine = (TextView) v.findViewById(R.id.module_content_strap_line);
				if(section.getStrapLine() != null && section.getStrapLine().length() > 0) {
					Spanned strapLine = Html.fromHtml(section.getStrapLine());
					contentStrapLine.setText(strapLine);
				}

				String body = section.getDescription();

				// Relative "/assets/" paths in the body are rewritten to absolute addresses on the
				// portal host, so that images and links can resolve outside the site.
				Pattern p = Pattern.compile("/assets/"); 
				Matcher m = p.matcher(body); 
				while (m.find()) {
					body = m.replaceAll("https://www.training-portal.example/assets/"); 
				} 

				// The disclaimer pattern below uses .+ rather than [^<]+, so it also matches
				// disclaimers that contain tags. Being greedy, it runs from the first disclaimer
				// opening to the last </p> on the same line.
				String updated  = body;

				// Make disclaimers smaller text 
				updated = body.replaceAll("<p class=\\\"disclaimer\\\">(.+)</p>", "<small>$1</small>"); 

				// Make subscripts smaller text 
				updated = updated.replaceAll("<sub>([^<]+)</sub>", "<sub><small>$1</small></sub>");  

				// Make superscripts smaller text
				updated = updated.replaceAll("<sup>([^<]+)</sup>", "<sup><small>$1</small></sup>");

				// Attempt to fetch image data from html block to display inside imageview
				String imagePath = null; 

				// Move an inline image out of the html into its own view
				if (updated.contains("<img")) {
					// Find the src attribute of the html image, up to its closing quote
					int src = updated.indexOf("src=");
					// indexOf starts at src+5, which skips the opening quote at src+4, and the
					// substring ends at the closing quote. For example, src="img/x.png" is kept as
					// a whole, then reduced to img/x.png by the two replaces below. Only the first
					// image in the body is handled.
					imagePath = updated.substring(src, updated.indexOf("\"", src + 5) + 1);

					// Remove the image html from the body as we will be showing it inside an imageview 
					updated =  updated.replaceAll("<p><img(.+)</p>", "");

					// Strip redundant html tags away for correct transformation into image asset link
					imagePath = imagePath.replace("src=", "");
					imagePath = imagePath.replace("\"", "");
					// The extracted path is treated as relative to the portal host.
					imagePath = ("https://www.training-portal.example/" + imagePath).trim();		
				}  			

				try {
					// The custom tag handler converts tags that Html.fromHtml does not handle by
					// itself; any exception from it falls back to plain conversion below.
					Spanned text =  Html.fromHtml(updated, null, new HtmlTagHandler());

					contentDescription.setText(text);
				} catch(Exception e) {
					// Fall back to the standard Html.fromHtml if the tag handler fails
					e.printStackTrace(); 
					Spanned text =  Html.fromHtml(updated);

					contentDescription.setText(text);
				} 

				ImageView imageView = (ImageView) v.findViewById(R.id.content_image);

				// The image source is chosen in order: the section's own image, then the image
				// pulled out of the HTML into its separate view, otherwise the image container is
				// hidden.
				if(section.getImageURL() != null && !section.getImageURL().equals("false")) {
					Glide.with(context).load(section.getImageURL()).into(imageView);
				} else if (imagePath != null) {
					// We are using html source image 
					ImageView imgView = ((ImageView) v.findViewById(R.id.html_image_view));
					imgView.setVisibility(View.VISIBLE);
					Glide.with(context).load(imagePath).into(imgView); 
					// Hide everything to do with the main image view 
					v.findViewById(R.id.content_image_container).setVisibility(View.GONE); 
				} else{
					v.findViewById(R.id.content_image_container).setVisibility(View.GONE);
				}

				// Set up background image and opacity for the text section
				ImageView backgroundView = (ImageView) v.findViewById(R.id.background_view);

				if(section.getBackgroundImageURL() != null && !section.getBackgroundImageURL().equals("false")) {
					Glide.with(context).load(section.getBackgroundImageURL()).into(backgroundView);
					backgroundView.setAlpha((float) section.getOpacity());
				}

				ImageView favouriteButton = (ImageView) v.findViewById(R.id.content_favourite_star);

				// Hide the fav icon and the item if we have no relevant content to show
				if ((title == null || title.length() < 1 ) && (updated == null || updated.length() < 1 ) ){
					favouriteButton.setVisibility(View.GONE); 
					v.setVisibility(View.GONE); 
				}

				// This is the same view as favouriteButton, since both look up
				// content_favourite_star.
				ImageView favouriteStar = (ImageView) v.findViewById(R.id.content_favourite_star);

				if(section.isFavourite()) {
					favouriteStar.setImageResource(R.drawable.star);
				}

				if(!profile.isOffline()){
					favouriteButton.setOnClickListener(new FavsOnClickListener(section,favouriteStar));
				}


			} else if(section.getType() == Section.TYPE_QUIZ) {
				final QuizSection quizSection = (QuizSection) section;
				final int id = quizSection.getID();

				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.module_quiz_list_item, null);

				TextView contentTitle = (TextView) v.findViewById(R.id.module_quiz_title);
				TextView contentDescription = (TextView) v.findViewById(R.id.module_quiz_description);

				final Button takeQuiz = (Button) v.findViewById(R.id.take_quiz_button);

				contentTitle.setText(Html.fromHtml(quizSection.getTitle()));

				contentDescription.setText(Html.fromHtml(quizSection.getDescription()));

				TextView contentStrapLine = (TextView) v.findViewById(R.id.module_quiz_strap_line);
				if(quizSection.getStrapLine() != null && quizSection.getStrapLine().length() > 0) {
					Spanned strapLine = Html.fromHtml(quizSection.getStrapLine());
					contentStrapLine.setText(strapLine);
				}

				ImageView favouriteButton = (ImageView) v.findViewById(R.id.quiz_favourite_star);
				// Both variables refer to the same star view.
				ImageView favouriteStar = (ImageView) v.findViewById(R.id.quiz_favourite_star);

				if(quizSection.isFavourite()) {
					favouriteStar.setImageResource(R.drawable.star);
				}

				ImageView imageView = (ImageView) v.findViewById(R.id.quiz_image);

				if(quizSection.getImageURL() != null && !quizSection.getImageURL().equals("false")) {
					Glide.with(context).load(quizSection.getImageURL()).into(imageView);
				} else {
					v.findViewById(R.id.quiz_image_container).setVisibility(View.GONE);
				}

				// Set up background image and opacity for the quiz section
				ImageView backgroundView = (ImageView) v.findViewById(R.id.background_view);

				if(section.getBackgroundImageURL() != null && !section.getBackgroundImageURL().equals("false")) {
					Glide.with(context).load(section.getBackgroundImageURL()).into(backgroundView);
					backgroundView.setAlpha((float) section.getOpacity());
				}

				takeQuiz.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v == takeQuiz) {
							// completed has an entry for every quiz item, because setup fills it
							// before adding the item. A finished quiz shows its
							// AlreadyCompletedMsg in a dialog whose continue button still starts
							// the quiz, while an unfinished one starts straight away.
							if(completed.get(id)) {
								Bundle args = new Bundle();

								args.putString("title", "Attention");
								args.putString("message", completedMessage.get(id));
								args.putInt("id", id);

								QuizCompletedDialogFragment frag = QuizCompletedDialogFragment.newInstance(TrainingModuleFragment.this);
								frag.setArguments(args);
								// The dialog is shown through the activity's support fragment
								// manager, using this fragment's tag.
								frag.show(TrainingModuleFragment.this.getActivity().getSupportFragmentManager(), TAG);
							} else {
								startQuiz(id);
							}
						}
					}
				});

				if(!profile.isOffline()){
					favouriteButton.setOnClickListener(new FavsOnClickListener(section,favouriteStar));
				}

			} else if(section.getType() == Section.TYPE_FILLER) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A filler uses the intro layout but binds no text or image to it.
				v = vi.inflate(R.layout.module_intro_list_item, null);
			}

			// The "new" badge is shown for every type except the intro when the section allows it,
			// with the section's label replacing the layout text only when the label is non-empty.
			if(section.getType() != Section.TYPE_MODULE_INTRO && section.canShowNewImage()) {
				TextView newTextView = (TextView) v.findViewById(R.id.new_text_view);

				if(section.getNewLabel() != null && section.getNewLabel().length() > 0) {
					newTextView.setText(section.getNewLabel());
				}

				newTextView.setVisibility(View.VISIBLE);
			}

			return v;
		}
	}

	private class FavsOnClickListener implements View.OnClickListener{

		private Section section;
		private ImageView favouriteStar;

		public FavsOnClickListener(Section section,ImageView favouriteStar){
			this.section = section;
			this.favouriteStar = favouriteStar;
		}

		@Override
		public void onClick(View v) {
			// Toggles the star drawable and the section's own flag, then saves the new state
			// through setFavourites using the module ID, section ID and type. The section is the
			// adapter's item, so a redraw shows the updated star.
			if (section.isFavourite()) {
				favouriteStar.setImageResource(R.drawable.white_star);
				section.setFavourite(false);

				setFavourites(section.getModuleID(), section.getID(), section.getType(), false);
			} else {
				favouriteStar.setImageResource(R.drawable.star);
				section.setFavourite(true);

				setFavourites(section.getModuleID(), section.getID(), section.getType(), true);
			}
		}
	}

	public void startQuiz(int id) {
		// The quiz ID is stored on the module before it is handed to launchQuizFragment.
		module.setQuizID(id);
		launchQuizFragment(module);
	}

	/**
	 * Returns null when the string cannot be parsed as a JSON object, which onCreateView treats as
	 * a reason to log out.
	 */
	public JSONObject parseJSONModuleContentString(String jsonString) {
		JSONObject object = null;

		try {
			object = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Static so the system can recreate the dialog; it reaches the module fragment through the
	 * target-fragment link instead of an outer-class reference.
	 */
	public static class QuizCompletedDialogFragment extends DialogFragment {

		private String mTitle;
		private String mMessage;
		private int mID;

		private TrainingModuleFragment mModuleFragment;

		public static QuizCompletedDialogFragment newInstance(TrainingModuleFragment moduleFragment) {
			QuizCompletedDialogFragment frag = new QuizCompletedDialogFragment();
			frag.setModuleFragment(moduleFragment);
			return frag;
		}

		public void setModuleFragment(TrainingModuleFragment moduleFragment) {
			mModuleFragment = moduleFragment;
			// The target fragment is kept by the fragment manager, which is why onCreateDialog
			// reads it back instead of relying on mModuleFragment alone.
			setTargetFragment(moduleFragment, 0);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// the target fragment, which the system gives back when it rebuilds the dialog
			mModuleFragment = (TrainingModuleFragment) getTargetFragment();
			mTitle = getArguments().getString("title");
			mMessage = getArguments().getString("message");
			// Title, message and quiz ID come from the arguments that the take-quiz listener sets.
			mID = getArguments().getInt("id");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(mTitle);
			builder.setMessage(mMessage);

			builder.setPositiveButton(getActivity().getResources().getString(R.string.continue_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// The onClick id parameter here is the dialog button, not the quiz; the quiz
					// to start comes from mID.
					mModuleFragment.startQuiz(mID);
				}
			})
			.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			return builder.create();
		}
	}

	@Override 
	public String getFragmentType() { 
		// The fragment type reported is the log tag, "module_fragment".
		return TAG; 
	}
}

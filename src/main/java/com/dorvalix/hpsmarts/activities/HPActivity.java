/*
 * Provides the shared base for the app's drawer screens: it loads the signed-in profile, builds
 * the navigation drawer from stored navigation JSON and turns drawer taps into content requests.
 * onCreate finds the profile, picks the layout named by the layout_id and res_id extras and calls
 * setupDrawer. selectItem dispatches to the get methods, which either reuse content already in
 * DataSource or show the shared spinnerDialog, run a GetTask, store the reply and start a launch
 * method that passes layout_id and res_id on to the next subclass. refreshProfile rewrites the
 * stored profile and rebuilds the drawer, and subclasses react through
 * onProfileRefreshedSuccessfully.
 */
package com.dorvalix.hpsmarts.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.AnalyticsReporter;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.DrawerMenuAdapter;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.NetworkChangeReceiver;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.NavigationItem;
import com.dorvalix.hpsmarts.data.Profile;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.data.Survey;
import com.dorvalix.hpsmarts.fragments.AlertDialogFragment;
import com.dorvalix.hpsmarts.fragments.SpinnerDialogFragment;
import com.dorvalix.hpsmarts.fragments.SurveyDialogFragment;
import com.dorvalix.hpsmarts.fragments.TrainingHomeFragment;
import com.dorvalix.hpsmarts.fragments.TrainingJourneyHomeFragment;
import com.dorvalix.hpsmarts.threads.GetTask;
import com.dorvalix.hpsmarts.threads.GetTask.GetTaskDownloadListener;
import com.dorvalix.hpsmarts.threads.PostTask;
import com.dorvalix.hpsmarts.threads.PostTask.PostTaskDownloadListener;
import com.dorvalix.hpsmarts.threads.PutTask;
import com.dorvalix.hpsmarts.threads.PutTask.PutTaskDownloadListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class itself is the click listener only for the footer button built in addTwitterButton;
 * every other view in the drawer gets its own anonymous listener.
 */
public abstract class HPActivity extends FragmentActivity implements OnClickListener{
	/**
	 * Besides tagging log lines and dialog fragments, this value names the private
	 * SharedPreferences file opened in onCreate. Changing it points getPrefs at a different store,
	 * so the saved ID, refresh times and the specialist and journey flags would no longer be
	 * found.
	 */
	public String TAG = "hp_activity";
	protected DataSource dataSource;
	protected Profile profile;
	private AnalyticsReporter reporter;
	private SharedPreferences prefs;
	/**
	 * Set by onActivityResult and consumed in onPostResume, so the completion dialog is shown only
	 * once the activity has resumed. Fragment transactions committed before that point can fail
	 * with state loss.
	 */
	private boolean returningWithResult = false;
	
	/**
	 * Also used by launchSearchActivity, so a RESULT_OK from either the survey or the search
	 * screen reaches the same branch in onActivityResult.
	 */
	public static final int REQUEST_SURVEY = 1;
	/**
	 * Issue codes are forwarded to LoginActivity as the issueCode extra by logout and
	 * launchLoginActivity. Inside this class only CODE_NO_ISSUE is passed, from the options menu.
	 */
	public static final int CODE_NO_ISSUE = 0;
	public static final int CODE_CONNECTION_ISSUE = 1;
	public static final int CODE_AUTHENTICATION_ISSUE = 2;
	public static final int CODE_KEYS_MISMATCH_ISSUE = 3;
	public static final int CODE_AUTHENTICATION_TIMEOUT_ISSUE = 4;
	
	// Navigation Drawer Variables
	private DrawerLayout mDrawerLayout;
	/**
	 * Holds the profile header and the footer button as well as the adapter rows, so the two flags
	 * below guard the extra views against being added twice when setupDrawer runs again after a
	 * profile refresh.
	 */
	private ExpandableListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Rebuilt from stored JSON in onCreate and after each successful refresh. setupDrawer may
	 * append the instructor entry to it before handing it to a new DrawerMenuAdapter.
	 */
	private ArrayList<NavigationItem> navigationItems;
	private LinearLayout mDrawerView;
	private DrawerMenuAdapter drawerAdapter;
	private Button twitterButton;
	/**
	 * Stays true for the life of the activity once the footer exists, because addFooterView on the
	 * same list would otherwise stack a second button.
	 */
	private boolean twitterButtonCreated = false;
	/**
	 * The header view is inflated once. Later refreshes update its text views and image through
	 * the fields below rather than inflating a new header.
	 */
	private boolean headerViewCreated = false;
	
	/**
	 * Result Intent kept from onActivityResult until onPostResume reads its title and message
	 * extras. It is cleared there afterwards.
	 */
	private Intent data;
	/**
	 * One field shared by every loading flow. Each flow reassigns it before its request, and
	 * chained requests such as modules followed by popular modules dismiss the instance created by
	 * the first call.
	 */
	private SpinnerDialogFragment spinnerDialog;
	private TextView userName;
	private TextView storeName;
	private EditText searchEditText;
	private LinearLayout noResultLayout;
	/**
	 * Remembers whether the last search found nothing. getProfileView reads it to choose the red
	 * or the normal search background.
	 */
	private boolean noResult = false;
	private ImageView profileImageView;
	/**
	 * Registered in onResume and unregistered in onPause, so it only receives connectivity
	 * broadcasts while this screen is in the foreground.
	 */
	private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences are opened first because the profile fallback just below reads the ID
		// from them.
		prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		dataSource = new DataSource(this);
		// Opened here for the synchronous reads during creation. onResume opens it again and
		// onPause closes it.
		dataSource.open();
		HPSmarts hpSmarts = (HPSmarts) getApplication();
		reporter = hpSmarts.getReporter();
		profile = hpSmarts.getProfile();
		// When the application object holds no profile, the ID saved under "ID" is used to reload
		// the profile from the database. The result is put back on the application object so other
		// screens find it there.
		if (profile==null){
			int id = prefs.getInt("ID", -1);
			if (id == -1){
				// finish() does not return from onCreate, so the later profile null checks are
				// what keep the navigation items and the drawer from being built without a
				// profile.
				finish();
			}else{
				profile = dataSource.getProfile(id);
				hpSmarts.setProfile(profile);
			}
		}
		if (profile!=null){
			// Logs the raw navigation JSON string stored for this profile, which is the same text
			// parsed on the next line.
			Log.d(TAG, dataSource.getNavigationItems(profile.getID()));
			// The stored navigation text becomes the drawer entries. Favourites is placed first
			// and specialist entries are filtered by the profile's flags.
			navigationItems = jsonToNavigationItems(dataSource.getNavigationItems(profile.getID()));
		}
		// A tainted profile is one whose server-side state changed, for example after a survey or
		// feedback post succeeds. Offline profiles are never refreshed from the network.
		if (profile!=null&&profile.isTainted()&&!profile.isOffline()){
			refreshProfile();
		}
		
		// The launch methods put these extras on their Intents. When the activity is started
		// without them it falls back to the home layout and its drawer id, so res_id must always
		// be a DrawerLayout inside the chosen layout.
		int layoutId = getIntent().getIntExtra("layout_id", R.layout.activity_home);
		int resId = getIntent().getIntExtra("res_id", R.id.home_drawer_layout);
		
		// Article deep links open with the news layout
		if (getIntent()!=null&&getIntent().getData()!=null&&getIntent().getData().toString().contains("com.dorvalix.hpsmarts://launch-article/")){
			layoutId = R.layout.activity_news;
			resId = R.id.news_drawer_layout;
		}
		
		// The content view must be set before findViewById, otherwise the drawer lookup below
		// returns null.
		setContentView(layoutId);
		
		mDrawerLayout = (DrawerLayout) findViewById(resId);
		// setupDrawer needs a profile because getProfileView reads its name, tags and flags
		// without null checks of its own.
		if (profile!=null){
			setupDrawer();
		}
	}
	
	public SharedPreferences getPrefs(){
		return prefs;
	}
	
	public DataSource getDataSource(){
		return dataSource;
	}
	
	public AnalyticsReporter getReporter(){
		return reporter;
	}
	
	/**
	 * Runs from onCreate and again after every successful profile refresh. The header and footer
	 * guards make the repeat cheap, while the adapter and drawer toggle are replaced each time.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void setupDrawer(){
		// Initialize Navigation Drawer
		if (profile!=null&&profile.isInstructor()){
			navigationItems.add(new NavigationItem(NavigationItem.TYPE_NAV_ITEM, -3, 0, "CREATE_EVENT", getResources().getString(R.string.create_event), 0));
		}
		mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
		// Returning true consumes every touch on the drawer panel, so taps on its empty areas do
		// not fall through to the content underneath.
		mDrawerView.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return true;
		    }
		});
		
		mDrawerList = (ExpandableListView) findViewById(R.id.drawer_list);
		if (!headerViewCreated){
			// The header goes in before setAdapter is called further down, which older platform
			// versions require for list header views.
			mDrawerList.addHeaderView(getProfileView());
			headerViewCreated = true;
		}
		
		// Groups that the adapter says should not expand behave as plain links. Returning true
		// stops the list from toggling them, while returning false lets a group with sub-items
		// expand or collapse as usual.
		mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				boolean result = false;
                if (drawerAdapter.shouldStopItemExpanding(groupPosition)) {
                    selectItem(drawerAdapter.getGroup(groupPosition));
                    result = true;
                }
                return result;
			}
		});
		
		// Child rows always navigate. Returning true marks the click as handled.
		mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				selectItem(drawerAdapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
		
		// Gravity.START places the drawer shadow on the start edge, so it follows right-to-left
		// layouts as well.
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		// The footer is added before the adapter is attached, for the same reason as the header.
		addTwitterButton();
		
		// A new adapter is created on each call so the rebuilt navigationItems list is shown after
		// a refresh.
		drawerAdapter = new DrawerMenuAdapter(this, navigationItems);
		mDrawerList.setAdapter(drawerAdapter);
		
		// The first action bar call is wrapped because getActionBar returns null when the theme
		// provides no action bar.
		try{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}catch (NullPointerException e){
			
		}
		getActionBar().setHomeButtonEnabled(true);
		// Opening or closing the drawer invalidates the options menu, which makes
		// onPrepareOptionsMenu rebuild it and refresh the points title.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
	        /** Called when a drawer has settled in a completely closed state */
	        public void onDrawerClosed(View view) {
	           invalidateOptionsMenu();
	        }

	        /** Called when a drawer has settled in a completely open state */
	        public void onDrawerOpened(View drawerView) {
	            invalidateOptionsMenu();
	        }
	    };
	    // The toggle also acts as the drawer listener, which keeps its icon animation in step with
	    // the drawer's slide.
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	/**
	 * Inflates the drawer header and stores its views in fields that refreshProfile and doSearch
	 * update later. It requires a non-null profile and is called only once per activity.
	 */
	private View getProfileView(){
		View convertView = getLayoutInflater().inflate(R.layout.drawer_profile_list_item, null);
		
		Button accountButton = (Button) convertView.findViewById(R.id.account_button);
		userName = (TextView) convertView.findViewById(R.id.username);
		storeName = (TextView) convertView.findViewById(R.id.store);
		profileImageView = (ImageView) convertView.findViewById(R.id.drawer_profile_image);
		Button searchButton = (Button) convertView.findViewById(R.id.search_button);
		searchEditText = (EditText) convertView.findViewById(R.id.search_edit_text);
		FlowLayout tagsLayoutPlaceholder = (FlowLayout) convertView.findViewById(R.id.drawer_tags_placeholder);
		noResultLayout = (LinearLayout) convertView.findViewById(R.id.no_result_layout);
		
		// In offline mode the search area is greyed with a foreground overlay and the tags are
		// hidden. The field is made non-focusable but clickable, so a tap shows the offline toast
		// instead of opening the keyboard.
		if (profile.isOffline()){
			convertView.findViewById(R.id.drawer_search).setForeground(new ColorDrawable(getResources().getColor(R.color.gray_transparent)));
			convertView.findViewById(R.id.drawer_tags).setVisibility(View.GONE);
			searchEditText.setFocusable(false);
			searchEditText.setClickable(true);
			searchEditText.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Toast.makeText(HPActivity.this, getResources().getString(R.string.content_unavailable_offline), Toast.LENGTH_SHORT).show();
				}
			});
		}else{
			// Restores the no-result state from the last search, so the header comes up red when
			// the previous search found nothing.
			if (noResult){
				searchEditText.setBackgroundResource(R.drawable.search_background_red);
				noResultLayout.setVisibility(View.VISIBLE);
			}else{
				searchEditText.setBackgroundResource(R.drawable.search_background);
				noResultLayout.setVisibility(View.GONE);
			}
		}
		
		// A URL equal to the literal text "false" is treated like a missing image, and the bundled
		// placeholder is shown instead of loading it with Glide.
		if (profile.getProfileImageUrl()!=null&&!profile.getProfileImageUrl().equals("false")){
			Glide.with(HPActivity.this).load(profile.getProfileImageUrl()).into(profileImageView);
		}else if (profile.getProfileImageUrl()==null||profile.getProfileImageUrl().equals("false")){
			profileImageView.setImageResource(R.drawable.no_profile_image);
		}
		
		// The specialist badge needs both flags: specialist mode enabled for the profile and the
		// user being a specialist.
		if (profile.isSpecialistEnabled()&&profile.isSpecialist()){
			convertView.findViewById(R.id.specialist_logo).setVisibility(View.VISIBLE);
		}
		
		// Offline users get a toast. Online, an empty field prompts for input instead of sending a
		// search, so doSearch only ever receives non-empty text from this button.
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (profile.isOffline()){
					Toast.makeText(HPActivity.this, getResources().getString(R.string.content_unavailable_offline), Toast.LENGTH_SHORT).show();
				}else{
					String searchText = searchEditText.getText().toString();
					if (searchText.length()>0){
						doSearch(searchText);
					}else{
						Toast.makeText(HPActivity.this, getString(R.string.search_prompt), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Opens the account screen and closes the drawer, so the drawer is already shut if the
		// user comes back to this activity.
		accountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HPActivity.this.launchAccountActivity();
				HPActivity.this.closeDrawerLayout();
			}
		});
		
		if (profile!=null){
			userName.setText(profile.getFirstName() + " " + profile.getLastName());
			storeName.setText(profile.getStoreTitle());
			// A null or empty tag array hides the whole tags section. Otherwise the placeholder is
			// cleared before one clickable text view is added per tag.
			if (profile.getTags()!=null&&profile.getTags().length>0){
				tagsLayoutPlaceholder.removeAllViews();
				for (int i=0; i<profile.getTags().length; i++){
					final TextView tagLink = new TextView(this);
					tagLink.setTextColor(getResources().getColor(R.color.blue));
					// The padding is converted from dp. Ten dp on the right separates neighbouring
					// tags when the flow layout wraps them onto several lines.
					tagLink.setPadding(dpToPixels(0), dpToPixels(5), dpToPixels(10), dpToPixels(5));
					tagLink.setText(profile.getTags()[i]);
					// Only the first two tags are bold. With tags a, b and c, a and b are bold and
					// c is plain.
					if (i==0||i==1){
						tagLink.setTypeface(null, Typeface.BOLD);
					}
					tagsLayoutPlaceholder.addView(tagLink);
					
					// tagLink is final so the listener can read it. Tapping a tag searches for
					// exactly the text it shows.
					tagLink.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							doSearch(tagLink.getText().toString());
						}
					});
				}
			}else{
				convertView.findViewById(R.id.drawer_tags).setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	/**
	 * Builds the footer once: a 35 dp square button with 10 dp margins inside a vertical
	 * LinearLayout. The wrapper uses AbsListView.LayoutParams because a list footer must carry
	 * list layout params. The button reports its clicks to this activity's onClick.
	 */
	private void addTwitterButton(){
		if (!twitterButtonCreated){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);
			
			twitterButton = new Button(this);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dpToPixels(35), dpToPixels(35));
			buttonParams.setMargins(dpToPixels(10), dpToPixels(10), dpToPixels(10), dpToPixels(10));
			twitterButton.setLayoutParams(buttonParams);
			twitterButton.setBackgroundResource(R.drawable.twitter_button);
			twitterButton.setOnClickListener(this);
			layout.addView(twitterButton);
			mDrawerList.addFooterView(layout);
			twitterButtonCreated = true;
		}
	}
	
	/**
	 * Named app sections are checked first, then a URL, then module, article, news topic and
	 * download topic IDs above zero, then CREATE_EVENT, GAMES and a game ID. An item therefore
	 * follows the first rule it matches. The drawer is closed for any non-null item, even one that
	 * matches no rule.
	 */
	protected void selectItem(NavigationItem navItem) {
		if (navItem!=null){
			Log.d("NavItem", "NavItem: " + navItem + ", AppSection: " + navItem.getAppSection());
			if (navItem.getAppSection().equals("TRAINING")){
				// Training downloads again when Config allows a download or no modules are cached
				// for this profile; otherwise the cached list opens straight away. The value -1 is
				// passed through unchanged as the starting position, while the sub-items pass tab
				// constants from TrainingHomeFragment.
				if (Config.canDownloadData(HPActivity.this)||!dataSource.modulesAreInDatabase(profile.getID())){
					getTrainingModules(-1);
				} else {
					// Passing null as the starting position leaves out the startingPosition extra
					// entirely.
					launchTrainingActivity("training_fragment", 0, null);
				}
			}else if (navItem.getAppSection().equals("DOWNLOADS")){
				getDownloads(null);
			}else if (navItem.getAppSection().equals("NEWS")){
				getNewsStories(null);
			}else if (navItem.getAppSection().equals("COMPETITIONS")){
				getCompetitions(null);
			}else if (navItem.getAppSection().equals("SCOREBOARDS")){
				getScores();
			}else if (navItem.getAppSection().equals("REWARDS")){
				getPointsHistory();
			}else if (navItem.getAppSection().equals("HELP")){
				helpMe();
			}else if (navItem.getAppSection().equals("SPECIALIST")){
				getSpecialistPage();
			}else if (navItem.getAppSection().equals("TRAINING_POPULAR")){
				getTrainingModules(TrainingHomeFragment.MOST_POPULAR_POSITION);
			}else if (navItem.getAppSection().equals("TRAINING_COMPLETE")){
				getTrainingModules(TrainingHomeFragment.COMPLETE_POSITION);
			}else if (navItem.getAppSection().equals("TRAINING_INCOMPLETE")){
				getTrainingModules(TrainingHomeFragment.INCOMPLETE_POSITION);
			}else if (navItem.getAppSection().equals("TRAININGJOURNEY")){
				getJourneys(-1);
			}else if (navItem.getAppSection().equals("TRAININGJOURNEY_POPULAR")){
				getJourneys(TrainingJourneyHomeFragment.MOST_POPULAR_POSITION);
			}else if (navItem.getAppSection().equals("TRAININGJOURNEY_COMPLETE")){
				getJourneys(TrainingJourneyHomeFragment.COMPLETE_POSITION);
			}else if (navItem.getAppSection().equals("TRAININGJOURNEY_INCOMPLETE")){
				getJourneys(TrainingJourneyHomeFragment.INCOMPLETE_POSITION);
			}else if (navItem.getAppSection().equals("FAVOURITE")){
				getFavouriteSections();
			}else if (navItem.getUrl()!=null&&navItem.getUrl().length()>0){
				// Items that carry a URL open it with ACTION_VIEW in whichever app handles that
				// kind of link.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(navItem.getUrl()));
				startActivity(i);
			}
			else if (navItem.getModuleID()>0){
				fetchModule(navItem.getModuleID());
			}
			else if (navItem.getArticleID()>0){
				getArticleContent(navItem.getArticleID());
			}
			else if (navItem.getNewsTopicID()>0){
				getNewsStories(navItem.getNewsTopicID());
			}
			else if (navItem.getDownloadTopicID()>0){
				getDownloads(navItem.getDownloadTopicID());
			}
			else if (navItem.getAppSection().equals("CREATE_EVENT")){
				getEvents();
			}
			else if (navItem.getAppSection().equals("GAMES")){
				getGames(null);
			}
			else if (navItem.getGameID()>0){
				getGames(navItem.getGameID());
			}
			mDrawerLayout.closeDrawer(mDrawerView);
		}
	}

	/**
	 * Downloads one module's content, stores it with create or update depending on whether the
	 * module is already present, and then opens TrainingActivity on the module fragment. An empty
	 * reply and a failed write show the same alert; a connection failure shows a different one.
	 */
	public void fetchModule(final int moduleId){
		FragmentManager fm = getSupportFragmentManager();
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.setTitle(getResources().getString(R.string.downloading_content));
		spinnerDialog.show(fm, TAG);
		
		GetTask getModuleContentTask = new GetTask(this, null);
		getModuleContentTask.setDownloadListener(new GetTaskDownloadListener() {		
			@Override
			public void dataDownloadedSuccessfully(String data) {
				if (data!=null&&data.length()>0){
					// The callback opens the data source itself before the write and closes it
					// afterwards, rather than relying on the state left by onResume or onPause.
					dataSource.open();
					boolean success = false;
					// Checks if module content is already in DB. If not puts it in DB.
					if (!dataSource.moduleContentIsInDatabase(moduleId)){
						success = dataSource.createModuleContentEntry(data, moduleId);
					}else {
						success = dataSource.updateModuleContentEntry(data, moduleId);
					}
					dataSource.close();
					spinnerDialog.dismiss();
					if (success){
						launchTrainingActivity("module_fragment", moduleId, null);
					}else {
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_retrieving_modules));
						args.putString("message", getResources().getString(R.string.error_downloading_module_content));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				}else{
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_modules));
					args.putString("message", getResources().getString(R.string.error_downloading_module_content));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			}
			@Override
			public void dataDownloadFailed() {
				spinnerDialog.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error_connecting));
				args.putString("message", getResources().getString(R.string.unable_to_connect));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		});
		getModuleContentTask.makeRequest(Config.getModuleContentURL(moduleId), profile.getAuth());
	}
	
	/**
	 * Cached article content opens immediately, and a spinner left open by an earlier flow is
	 * dismissed first. Otherwise the raw article JSON is downloaded and stored before NewsActivity
	 * is launched.
	 */
	private void getArticleContent(final int articleID){
		dataSource.open();
		String articleJSON = dataSource.getArticleContentRaw(articleID);
		dataSource.close();
		if (articleJSON!=null){
			if (spinnerDialog!=null){
				spinnerDialog.dismiss();
			}
			launchNewsActivity("news_fragment", articleID, null);
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.downloading_content));
			spinnerDialog.show(fm, TAG);
			
			GetTask getArticleContentTask = new GetTask(this, null);
			getArticleContentTask.setDownloadListener(new GetTaskDownloadListener() {		
				@Override
				public void dataDownloadedSuccessfully(String data) {
					if (spinnerDialog!=null){
						spinnerDialog.dismiss();
					}
					if (data!=null&&data.length()>0){
						dataSource.open();
						// storeArticleContentRaw's boolean decides between opening the article and
						// showing the storage error. An empty reply takes the same error path
						// without a write.
						boolean success = dataSource.storeArticleContentRaw(articleID, data);
						dataSource.close();
						if (success){
							launchNewsActivity("news_fragment", articleID, null);
						}else {
							Bundle args = new Bundle();
							args.putString("title", getResources().getString(R.string.error_retrieving_module_content));
							args.putString("message", getResources().getString(R.string.error_downloading_module_content));
							AlertDialogFragment frag = new AlertDialogFragment();
							frag.setArguments(args);
							frag.show(getSupportFragmentManager(), TAG);
						}
					}else{
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_retrieving_module_content));
						args.putString("message", getResources().getString(R.string.error_downloading_module_content));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_module_content));
					args.putString("message", getResources().getString(R.string.error_downloading_module_content));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getArticleContentTask.makeRequest(Config.getNewsContentURL(articleID), profile.getAuth());
		}
	}
	
	/**
	 * Offline logout clears LoggedIn and removes CurrentUser locally, then goes to the login
	 * screen at once. Online logout posts to the logout URL first and only clears LoggedIn on
	 * success; a failure shows an error and the user stays signed in.
	 */
	public void logout(final int issueCode){
		if (profile.isOffline()){
			// These flags live in the preferences file named after the package, which is separate
			// from the TAG-named file that getPrefs returns.
			SharedPreferences.Editor editor = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE).edit();
			editor.putBoolean("LoggedIn", false);
			editor.remove("CurrentUser");
			editor.apply();
			launchLoginActivity(issueCode);
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.logging_out));
			spinnerDialog.show(fm, TAG);
			
			PostTask logout = new PostTask(null);
			logout.setDownloadListener(new PostTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(JSONObject data) {
					spinnerDialog.dismiss();
					SharedPreferences.Editor editor = getSharedPreferences(HPActivity.this.getPackageName(), Context.MODE_PRIVATE).edit();
					editor.putBoolean("LoggedIn", false);
					editor.apply();
					launchLoginActivity(issueCode);
				}
				@Override
				public void dataDownloadFailed(String reason) {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error));
					args.putString("message", getResources().getString(R.string.error_connecting));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			// The task takes the URL and the auth token as its two string parameters.
			logout.execute(new String[]{Config.LOGOUT_URL, profile.getAuth()});
		}
	}
	
	/**
	 * Called after each successful profile download, once the drawer and header have been
	 * refreshed. Because it has no access modifier, implementing subclasses must live in this same
	 * package.
	 */
	abstract void onProfileRefreshedSuccessfully();
	
	/**
	 * Scales by display density, and the cast drops the fraction. At density 1.5, dpToPixels(5) is
	 * 7.5, which becomes 7; at density 2.0, dpToPixels(35) is 70.
	 */
	public int dpToPixels(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Reopens the database, takes the current profile from the application object and refreshes it
	 * when it is tainted or more than ten minutes old. Offline profiles are never refreshed.
	 */
	@Override
	protected void onResume() {
		dataSource.open();
		long lastRefreshedTime = prefs.getLong("profile_refresh_time", 0);
		long timeSinceRefresh = System.currentTimeMillis() - lastRefreshedTime;
		// Ten minutes in milliseconds is 600000. With no saved refresh time the stored default is
		// 0, so the elapsed time is the whole epoch time and a refresh happens. A refresh four
		// minutes ago gives 240000, which does not.
		long tenMinutes = 10*60*1000;
		HPSmarts hpSmarts = (HPSmarts) getApplication();
		profile = hpSmarts.getProfile();
		if ((profile.isTainted()||timeSinceRefresh>tenMinutes)&&!profile.isOffline()){
			refreshProfile();
		}
		// Must stay paired with the unregister in onPause, since unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(networkChangeReceiver);
		// Closed while the screen is paused. The download callbacks that write after this point
		// open the data source again where they need it.
		dataSource.close();
		super.onPause();
	}
	
	public Profile getProfile(){
		return profile;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful survey or search results are kept, and the dialog itself is deferred to
		// onPostResume.
		if (requestCode == REQUEST_SURVEY){
			if (resultCode == RESULT_OK){
				returningWithResult = true;
				this.data = data;
			}
		}
	}
	
	/**
	 * Lets a subclass that overrides onBackPressed still run FragmentActivity's default back
	 * handling.
	 */
	public void superBackPressed(){
		super.onBackPressed();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The completion dialog takes its title and message from the result Intent's extras. Both
		// fields are reset even when no result arrived, so a result is shown at most once.
		if (returningWithResult){
			SurveyDialogFragment frag = SurveyDialogFragment.newInstanceComplete(data.getStringExtra("title"), data.getStringExtra("message"));
			frag.show(getSupportFragmentManager(), TAG);
		}
		returningWithResult = false;
		data = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both menu callbacks go through setScore, so the points title is rebuilt each time the
		// menu is invalidated.
		setScore(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setScore(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void setScore(Menu menu){
		// The menu is cleared before inflating, otherwise each prepare pass would add a second
		// copy of every item.
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem score = menu.findItem(R.id.score);
		if (profile!=null){
			if (profile.canUsePoints()){
				// The title is the points count, a space and the points string, for example 120
				// followed by that text. Profiles that cannot use points have the item hidden
				// instead.
				score.setTitle(profile.getPoints() + " " + getResources().getString(R.string.points));
			} else {
				score.setVisible(false);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
	        case R.id.score:
	        	getScores();
	            break;
	        case R.id.logout:
	        	logout(CODE_NO_ISSUE);
	        	break;
	        case R.id.settings:
	        	Intent intent = new Intent(this, PrefsActivity.class);
	        	startActivity(intent);
	        	break;
	        default:
	            // Any other item, including the home icon, goes to the drawer toggle, which opens
	            // or closes the drawer and reports whether it handled the click.
	            result = mDrawerToggle.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restoration makes the toggle icon match whether the drawer came back open
		// or closed.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the new configuration on so the toggle can refresh its icon state.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	public void closeDrawerLayout(){
		mDrawerLayout.closeDrawer(mDrawerView);
	}

	/*
	 * Launch sub-activity methods 
	 */

	public void launchVideoPlaybackActivity(String url){
		// Video playback takes only the url extra and none of the drawer layout extras.
		startActivity(new Intent(this, VideoPlaybackActivity.class).putExtra("url", url));
	}

	public void launchLoginActivity(int issueCode){
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP finishes any activities above an existing login screen in the task, so the
		// user cannot go back into signed-in screens from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("issueCode", issueCode);
		startActivity(intent);
	}

	/**
	 * Every launch method below, except the video and login ones, sends profile_id plus a
	 * layout_id and res_id pair that the target's onCreate uses to pick its content view and
	 * drawer.
	 */
	public void launchAccountActivity(){
		Intent intent = new Intent(this, AccountActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_account);
		intent.putExtra("res_id", R.id.account_drawer_layout);
		startActivity(intent);
	}

	public void launchAccountActivityToTwitter(){
		Intent intent = new Intent(this, AccountActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_account);
		intent.putExtra("res_id", R.id.account_drawer_layout);
		// The only difference from launchAccountActivity is the twitter extra set to true.
		intent.putExtra("twitter", true);
		startActivity(intent);
	}

	public void launchTrainingActivity(String fragment, Integer moduleID, Integer startingPosition){
		Intent intent = new Intent(this, TrainingActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_training);
		intent.putExtra("res_id", R.id.training_drawer_layout);
		intent.putExtra("starting_fragment", fragment);
		// The nullable extras are added only when present, so the receiving screen can tell a
		// missing position or ID from an explicit value.
		if (startingPosition != null){
			intent.putExtra("startingPosition", startingPosition);
		}
		if (moduleID != null){
			intent.putExtra("ModuleID", moduleID);
		}
		startActivity(intent);
	}
        
        /**
         * Journeys reuse the training layout and drawer id, and pass their ID under the JourneyID
         * key.
         */
        public void launchJourneysActivity(String fragment, Integer journeyID, Integer startingPosition){
		Intent intent = new Intent(this, TrainingJourneyActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_training);
		intent.putExtra("res_id", R.id.training_drawer_layout);
		intent.putExtra("starting_fragment", fragment);
		if (startingPosition != null){
			intent.putExtra("startingPosition", startingPosition);
		}
		if (journeyID != null){
			intent.putExtra("JourneyID", journeyID);
		}
		startActivity(intent);
	}


	/**
	 * An article ID, a topic ID or neither can be passed. The news list flows pass null for the
	 * article and forward the topic from the drawer item.
	 */
	public void launchNewsActivity(String fragment, Integer articleID, Integer topicID){
		Intent intent = new Intent(this, NewsActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_news);
		intent.putExtra("res_id", R.id.news_drawer_layout);
		intent.putExtra("starting_fragment", fragment);
		if (articleID != null){
			intent.putExtra("ArticleID", articleID);
		}
		if (topicID != null){
			intent.putExtra("topicID", topicID);
		}
		startActivity(intent);
	}

	public void launchDownloadActivity(String fragment, Integer topicID){
		Intent intent = new Intent(this, DownloadActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_download);
		intent.putExtra("res_id", R.id.download_drawer_layout);
		intent.putExtra("starting_fragment", fragment);
		if (topicID != null){
			intent.putExtra("topicID", topicID);
		}
		startActivity(intent);
	}

	public void launchCompetitionActivity(String fragment, Integer compID){
		Intent intent = new Intent(this, CompetitionActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_competition);
		intent.putExtra("res_id", R.id.competition_drawer_layout);
		intent.putExtra("starting_fragment", fragment);
		if (compID != null){
			intent.putExtra("comp_id", compID);
		}
		startActivity(intent);
	}

	public void launchRewardsActivity(){
		Intent intent = new Intent(this, RewardsActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_rewards);
		intent.putExtra("res_id", R.id.rewards_drawer_layout);
		startActivity(intent);
	}

	public void launchFavouritesActivity(){
		Intent intent = new Intent(this, FavouritesActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_favourites);
		intent.putExtra("res_id", R.id.favourites_drawer_layout);
		startActivity(intent);
	}

	public void launchScoresActivity(){
		Intent intent = new Intent(this, ScoreboardsActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_scoreboards);
		intent.putExtra("res_id", R.id.scores_drawer_layout);
		startActivity(intent);
	}

	public void launchEventActivity(){
		Intent intent = new Intent(this, EventActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_training_event);
		intent.putExtra("res_id", R.id.training_event_drawer_layout);
		startActivity(intent);
	}

	/**
	 * Started for a result with REQUEST_SURVEY, so a successful return shows the completion dialog
	 * through onActivityResult and onPostResume.
	 */
	public void launchSurveyActivity(int surveyID){
		Intent intent = new Intent(this, SurveyActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_training);
		intent.putExtra("res_id", R.id.training_drawer_layout);
		intent.putExtra("surveyID", surveyID);
		startActivityForResult(intent, REQUEST_SURVEY);
	}

	public void launchSearchActivity(String searchTerm){
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_training);
		intent.putExtra("res_id", R.id.training_drawer_layout);
		intent.putExtra("SearchTerm", searchTerm);
		// Shares REQUEST_SURVEY with the survey screen, so a RESULT_OK from search that carries
		// title and message extras also produces the completion dialog.
		startActivityForResult(intent, REQUEST_SURVEY);
	}

	public void launchHelpActivity(){
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_training);
		intent.putExtra("res_id", R.id.training_drawer_layout);
		startActivity(intent);
	}

	public void launchSpecialistActivity(){
		Intent intent = new Intent(this, SpecialistActivity.class);
		intent.putExtra("profile_id", profile.getID());
		intent.putExtra("layout_id", R.layout.activity_training);
		intent.putExtra("res_id", R.id.training_drawer_layout);
		startActivity(intent);
	}

	public void launchGamesActivity(Integer gameID){
		Intent intent = new Intent(this, GamesActivity.class);
		intent.putExtra("profile_id", profile.getID());
		// Games open with the news layout and its drawer id.
		intent.putExtra("layout_id", R.layout.activity_news);
		intent.putExtra("res_id", R.id.news_drawer_layout);
		if (gameID != null){
			intent.putExtra("GameID", gameID);
		}
		startActivity(intent);
	}

	/*
	 * Call API methods and store data
	 */

	public void getPointsHistory(){
		// Offline, the rewards screen opens only if points history is already stored; otherwise an
		// alert asks for online content. Online, the history is always downloaded and stored
		// before the screen opens.
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.pointsHistoryIsInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchRewardsActivity();
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.loading));
			spinnerDialog.show(fm, TAG);
			
			GetTask getPointsHistoryTask = new GetTask(this, null);
			getPointsHistoryTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					// The reply is written without a length check or a success test, so the
					// rewards screen opens whatever the write result.
					parseReturnedPointsHistoryJSON(data);
					spinnerDialog.dismiss();
					launchRewardsActivity();
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error));
					args.putString("message", getResources().getString(R.string.error_connecting));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getPointsHistoryTask.makeRequest(Config.getPointsHistoryURL(profile.getID()), profile.getAuth());
		}
	}

	public void getScores(){
		// Follows the same offline-cache or download pattern as points history. The score URL does
		// not include the profile, but the reply is stored under the profile's ID.
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.scoresAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchScoresActivity();
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.loading));
			spinnerDialog.show(fm, TAG);
			
			GetTask getScoresTask = new GetTask(this, null);
			getScoresTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					parseReturnedScoresJSON(data);
					spinnerDialog.dismiss();
					launchScoresActivity();
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error));
					args.putString("message", getResources().getString(R.string.error_connecting));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getScoresTask.makeRequest(Config.SCORE_URL, profile.getAuth());
		}
	}

	/**
	 * Online, this is the first of two chained requests: module list, then popular modules. The
	 * spinner opened here stays up until getPopularModules dismisses it or an error ends the
	 * chain.
	 */
	public void getTrainingModules(final Integer startingPosition){
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.modulesAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchTrainingActivity("training_fragment", 0, startingPosition);
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.downloading_modules));
			spinnerDialog.show(fm, TAG);
			
			GetTask getModulesTask = new GetTask(this, null);
			getModulesTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					// A failed write stops the chain here and shows an error instead of requesting
					// the popular modules.
					if (parseReturnedModuleJSON(data)){
						getPopularModules(startingPosition);
					}else{
						spinnerDialog.dismiss();
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_retrieving_modules));
						args.putString("message", getResources().getString(R.string.error_downloading_modules));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_modules));
					args.putString("message", getResources().getString(R.string.error_connection_modules));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getModulesTask.makeRequest(Config.MODULES_URL, profile.getAuth());
		}
	}

	/**
	 * Depends on the spinnerDialog opened by getTrainingModules. On success it stores the popular
	 * list, records last_module_download_time in the preferences and opens the training screen at
	 * the requested position.
	 */
	public void getPopularModules(final int startingPosition){
		GetTask getModulesTask = new GetTask(this, null);
		getModulesTask.setDownloadListener(new GetTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(String data) {
				// Checks if popular modules are already in DB. If not puts them in DB.
				if (dataSource.popularModulesAreInDatabase(profile.getID())){
					dataSource.updatePopularModulesEntry(data, profile.getID());
				}else{
					dataSource.createPopularModulesEntry(data, profile.getID());
				}
				spinnerDialog.dismiss();
				// Track last module download
				prefs.edit().putLong("last_module_download_time", System.currentTimeMillis()).apply();
				launchTrainingActivity("training_fragment", 0, startingPosition);
			}
			@Override
			public void dataDownloadFailed() {
				spinnerDialog.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error_retrieving_modules));
				args.putString("message", getResources().getString(R.string.error_connection_modules));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		});
		// The endpoint is formed by appending training/popular to the base URL.
		getModulesTask.makeRequest(Config.BASE_URL + "training/popular", profile.getAuth());
	}
        
        
         /**
          * Works like getTrainingModules for journeys: offline uses the cache, while online
          * downloads journeys and then chains to getPopularJourneys, which dismisses the shared
          * spinner.
          */
         public void getJourneys(final Integer startingPosition){
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.journeysAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchJourneysActivity("journey_fragment", 0, startingPosition);
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.downloading_journeys));
			spinnerDialog.show(fm, TAG);
			
			GetTask getJourneysTask = new GetTask(this, null);
			getJourneysTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					if (parseReturnedJourneysJSON(data)){                                      
                                            Log.d("Here!!!",data);
                                        
                                            if (dataSource.journeysAreInDatabase(profile.getID())){
							dataSource.updateJourneysEntry(data, profile.getID());
						}else{
                                                    dataSource.createJourneysEntry(data, profile.getID());
						}
                                            // Sets the refreshedJourneyData flag in the shared
                                            // preferences before the popular journeys request is
                                            // made.
                                            prefs.edit().putBoolean("refreshedJourneyData", true).apply();
						getPopularJourneys(startingPosition);
					}else{
						spinnerDialog.dismiss();
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_retrieving_journeys));
						args.putString("message", getResources().getString(R.string.error_downloading_journeys));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_journeys));
					args.putString("message", getResources().getString(R.string.error_downloading_journeys));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getJourneysTask.makeRequest(Config.JOURNEYS_URL, profile.getAuth());
		}
	}
         
         /**
          * Relies on the spinner opened by getJourneys. It stores popular journeys, records
          * last_journey_download_time and opens the journeys screen at the given position.
          */
         public void getPopularJourneys(final int startingPosition){
		GetTask getPopularJourneysTask = new GetTask(this, null);
		getPopularJourneysTask.setDownloadListener(new GetTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(String data) {
				// Checks if popular journeys are already in DB. If not puts them in DB.
				if (dataSource.popularJourneysAreInDatabase(profile.getID())){
					dataSource.updatePopularJourneysEntry(data, profile.getID());
				}else{
                                        dataSource.createPopularJourneysEntry(data, profile.getID());
				}
				spinnerDialog.dismiss();
				// Track last journey download
				prefs.edit().putLong("last_journey_download_time", System.currentTimeMillis()).apply();
				launchJourneysActivity("journey_fragment", 0, startingPosition);
			}
			@Override
			public void dataDownloadFailed() {
				spinnerDialog.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error_retrieving_modules));
				args.putString("message", getResources().getString(R.string.error_connection_modules));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		});
		getPopularJourneysTask.makeRequest(Config.POPULAR_JOURNEYS_URL, profile.getAuth());
	}


	/**
	 * Offline, the cached articles are required. Online, a valid article cache skips the network
	 * entirely; otherwise articles are downloaded and stored first. In every successful path the
	 * topic ID is forwarded to the news screen.
	 */
	public void getNewsStories(final Integer topicID){
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.articlesAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchNewsActivity("news_fragment", null, topicID);
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			dataSource.open();
			boolean articleCacheValid = dataSource.articleCacheValid(profile.getID());
			dataSource.close();
			if (articleCacheValid){
				launchNewsActivity("news_fragment", null, topicID);
			}else{
				FragmentManager fm = getSupportFragmentManager();
				spinnerDialog = new SpinnerDialogFragment();
				spinnerDialog.setTitle(getResources().getString(R.string.downloading_news));
				spinnerDialog.show(fm, TAG);
				
				GetTask getArticlesTask = new GetTask(this, null);
				getArticlesTask.setDownloadListener(new GetTaskDownloadListener() {
					@Override
					public void dataDownloadedSuccessfully(String data) {
						spinnerDialog.dismiss();
						dataSource.open();
						// The data source is closed on both branches before the screen is launched
						// or the alert is shown.
						if (dataSource.storeArticlesRaw(profile.getID(), data)){
							dataSource.close();
							launchNewsActivity("news_fragment", null, topicID);
						}else{
							dataSource.close();
							Bundle args = new Bundle();
							args.putString("title", getResources().getString(R.string.error_retrieving_news));
							args.putString("message", getResources().getString(R.string.error_downloading_news));
							AlertDialogFragment frag = new AlertDialogFragment();
							frag.setArguments(args);
							frag.show(getSupportFragmentManager(), TAG);
						}
					}
					@Override
					public void dataDownloadFailed() {
						spinnerDialog.dismiss();
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_retrieving_news));
						args.putString("message", getResources().getString(R.string.error_connection_news));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				});
				getArticlesTask.makeRequest(Config.NEWS_URL, profile.getAuth());
			}
		}
	}

	/**
	 * Online, this is a three-request chain: downloads, then filters merged into them, then
	 * topics, and only then the download screen. The chain is skipped only when the download cache
	 * is valid and topics are already stored.
	 */
	public void getDownloads(final Integer topicID){
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.downloadsAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchDownloadActivity("downloads_fragment", topicID);
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			dataSource.open();
			boolean downloadCacheValid = dataSource.downloadCacheValid(profile.getID());
			boolean downloadTopicsExist = dataSource.downloadTopicsAreInDatabase(profile.getID());
			dataSource.close();
			if (downloadCacheValid&&downloadTopicsExist){
				launchDownloadActivity("downloads_fragment", topicID);
			}else{
				FragmentManager fm = getSupportFragmentManager();
				spinnerDialog = new SpinnerDialogFragment();
				spinnerDialog.setTitle(getResources().getString(R.string.downloading_downloads));
				spinnerDialog.show(fm, TAG);
				
				GetTask getDownloadsTask = new GetTask(this, null);
				getDownloadsTask.setDownloadListener(new GetTaskDownloadListener() {
					@Override
					public void dataDownloadedSuccessfully(String data) {
						// The downloads reply is handed on unparsed, and the merge happens once
						// the filters arrive.
						getDownloadFilters(data, topicID);
					}
					@Override
					public void dataDownloadFailed() {
						spinnerDialog.dismiss();
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_retrieving_downloads));
						args.putString("message", getResources().getString(R.string.error_connection_downloads));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				});
				getDownloadsTask.makeRequest(Config.DOWNLOAD_URL, profile.getAuth());
			}
		}
	}
	
	/**
	 * Last step of the downloads chain. Its offline branch dismisses the shared spinner and falls
	 * back to cached topics, while the online branch stores the topics reply and opens the
	 * download screen.
	 */
	private void getDownloadTopics(final Integer topicID){
		if (profile.isOffline()){
			spinnerDialog.dismiss();
			dataSource.open();
			boolean inDB = dataSource.downloadTopicsAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchDownloadActivity("downloads_fragment", topicID);
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			GetTask getDownloadTopicsTask = new GetTask(this, null);
			getDownloadTopicsTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					spinnerDialog.dismiss();
					dataSource.storeDownloadTopicsRaw(profile.getID(), data);
					launchDownloadActivity("downloads_fragment", topicID);
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_downloads));
					args.putString("message", getResources().getString(R.string.error_connection_downloads));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getDownloadTopicsTask.makeRequest(Config.DOWNLOAD_TOPICS_URL, profile.getAuth());
		}
	}

	/**
	 * Has no offline branch. A valid cache opens the competitions screen directly; otherwise the
	 * list is downloaded, stored under the profile ID and the screen opened with the optional
	 * competition ID.
	 */
	public void getCompetitions(final Integer id){
		dataSource.open();
		boolean competitionCacheValid = dataSource.competitionCacheValid(profile.getID());
		dataSource.close();
		if (competitionCacheValid){
			launchCompetitionActivity("competitions_fragment", id);
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.downloading_competitions));
			spinnerDialog.show(fm, TAG);
			
			GetTask getCompetitionsTask = new GetTask(this, null);
			getCompetitionsTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					spinnerDialog.dismiss();
					dataSource.storeCompetitionsRaw(profile.getID(), data);
					dataSource.close();
					launchCompetitionActivity("competitions_fragment", id);
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_competitions));
					args.putString("message", getResources().getString(R.string.error_connection_competitions));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getCompetitionsTask.makeRequest(Config.BASE_URL + "competition", profile.getAuth());
		}
	}
	
	/**
	 * Merges the Topics, FileTypes and Years arrays from the filters reply into the data object of
	 * the downloads reply. For example, {"data":{items}} combined with
	 * {"data":{"Topics":[…],"FileTypes":[…],"Years":[…]}} is stored as a single data object
	 * holding the items and all three arrays.
	 */
	public void getDownloadFilters(final String downloadData, final Integer topicID){
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.downloadsAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchDownloadActivity("downloads_fragment", topicID);
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			GetTask getDownloadFiltersTask = new GetTask(this, null);
			getDownloadFiltersTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					JSONObject downloadJSON;
					boolean dataOk = true;
					try{
						JSONObject downloadDataJSON = new JSONObject(downloadData);
						downloadJSON = downloadDataJSON.getJSONObject("data");
						JSONObject filtersJSON = new JSONObject(data);
						filtersJSON = filtersJSON.getJSONObject("data");
						downloadJSON.put("Topics", filtersJSON.getJSONArray("Topics"));
						downloadJSON.put("FileTypes", filtersJSON.getJSONArray("FileTypes"));
						downloadJSON.put("Years", filtersJSON.getJSONArray("Years"));
						downloadDataJSON.put("data", downloadJSON);
						// The data parameter is replaced with the merged text, so the write below
						// stores the combined document rather than the raw filters.
						data = downloadDataJSON.toString();
					}catch (Exception e){
						// Any parse error or missing key ends the merge. Because of the
						// short-circuit test below, the write is then skipped and the filter error
						// is shown.
						dataOk = false;
					}
					dataSource.open();
					if (dataOk&&dataSource.storeDownloadsRaw(profile.getID(), data)){
						dataSource.close();
						// Writing the merged downloads does not launch anything yet; the chain
						// continues with the topics request.
						getDownloadTopics(topicID);
					}else{
						dataSource.close();
						spinnerDialog.dismiss();
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_retrieving_download_filters));
						args.putString("message", getResources().getString(R.string.error_downloading_download_filters));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_download_filters));
					args.putString("message", getResources().getString(R.string.error_connection_download_filters));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getDownloadFiltersTask.makeRequest(Config.DOWNLOAD_FILTERS_URL, profile.getAuth());
		}
	}

	public void getFavouriteSections(){
		// Uses the same offline-cache or download pattern. The online path keeps the module
		// strings for its spinner title and error alerts.
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.favouritesAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchFavouritesActivity();
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.downloading_modules));
			spinnerDialog.show(fm, TAG);
			
			GetTask getFavsTask = new GetTask(this, null);
			getFavsTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					// Success depends on parseReturnedFavouritesJSON reporting that a row was
					// inserted or updated.
					if (parseReturnedFavouritesJSON(data)){
						spinnerDialog.dismiss();
						launchFavouritesActivity();
					}else{
						spinnerDialog.dismiss();
						Bundle args = new Bundle();
						args.putString("title", getResources().getString(R.string.error_retrieving_modules));
						args.putString("message", getResources().getString(R.string.error_downloading_modules));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
					}
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_modules));
					args.putString("message", getResources().getString(R.string.error_connection_modules));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getFavsTask.makeRequest(Config.getFavouritesURL(profile.getID()), profile.getAuth());
		}
	}

	/**
	 * Has no offline check and no cache shortcut. Training events are always fetched, stored with
	 * create or update, and the event screen is opened.
	 */
	public void getEvents(){
		FragmentManager fm = getSupportFragmentManager();
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.setTitle(getResources().getString(R.string.loading));
		spinnerDialog.show(fm, TAG);
		
		GetTask getEventsTask = new GetTask(this, null);
		getEventsTask.setDownloadListener(new GetTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(String data) {
				spinnerDialog.dismiss();
				if (dataSource.trainingEventsAreInDatabase(profile.getID())){
					dataSource.updateTrainingEventsEntry(data, profile.getID());
				}else {
					dataSource.createTrainingEventsEntry(data, profile.getID());
				}
				launchEventActivity();
			}
			@Override
			public void dataDownloadFailed() {
				spinnerDialog.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.error_connecting));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		});
		getEventsTask.makeRequest(Config.BASE_URL + "training/event/", profile.getAuth());
	}

	public void getGames(final Integer gameID){
		// Games have no offline fallback: offline users are asked to enable data, and online users
		// always get a fresh download.
		if (profile.isOffline()){
			Bundle args = new Bundle();
			args.putString("title", getResources().getString(R.string.error));
			args.putString("message", getResources().getString(R.string.please_enable_data));
			AlertDialogFragment frag = new AlertDialogFragment();
			frag.setArguments(args);
			frag.show(getSupportFragmentManager(), TAG);
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.fetching_games));
			spinnerDialog.show(fm, TAG);
			
			GetTask getGamesTask = new GetTask(this, null);
			getGamesTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					spinnerDialog.dismiss();
					Log.d(TAG, data);
					dataSource.open();
					// The create or update result decides between opening the games screen and
					// showing an error. Those alerts reuse the news error strings.
					if (dataSource.gamesAreInDatabase(profile.getID())){
						if (dataSource.updateGamesEntry(data, profile.getID())){
							dataSource.close();
							launchGamesActivity(gameID);
						}else{
							dataSource.close();
							Bundle args = new Bundle();
							args.putString("title", getResources().getString(R.string.error_retrieving_news));
							args.putString("message", getResources().getString(R.string.error_downloading_news));
							AlertDialogFragment frag = new AlertDialogFragment();
							frag.setArguments(args);
							frag.show(getSupportFragmentManager(), TAG);
						}
					}else {
						if (dataSource.createGamesEntry(data, profile.getID())){
							dataSource.close();
							launchGamesActivity(gameID);
						}else{
							dataSource.close();
							Bundle args = new Bundle();
							args.putString("title", getResources().getString(R.string.error_retrieving_news));
							args.putString("message", getResources().getString(R.string.error_downloading_news));
							AlertDialogFragment frag = new AlertDialogFragment();
							frag.setArguments(args);
							frag.show(getSupportFragmentManager(), TAG);
						}
					}
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error_retrieving_news));
					args.putString("message", getResources().getString(R.string.error_connection_news));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getGamesTask.makeRequest(Config.BASE_URL + "game", profile.getAuth());
		}
	}

	/**
	 * Same offline-cache or download pattern. The single=yes query parameter is part of the help
	 * endpoint requested here.
	 */
	public void helpMe(){
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.helpItemsAreInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchHelpActivity();
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.loading));
			spinnerDialog.show(fm, TAG);
			
			GetTask getHelpItemsTask = new GetTask(this, null);
			getHelpItemsTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					spinnerDialog.dismiss();
					if (dataSource.helpItemsAreInDatabase(profile.getID())){
						dataSource.updateHelpItemsEntry(data, profile.getID());
					}else {
						dataSource.createHelpItemsEntry(data, profile.getID());
					}
					launchHelpActivity();
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error));
					args.putString("message", getResources().getString(R.string.error_connecting));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getHelpItemsTask.makeRequest(Config.BASE_URL + "help?single=yes", profile.getAuth());
		}
	}

	/**
	 * Same offline-cache or download pattern for specialist content, with the reply stored through
	 * create or update without checking the result.
	 */
	public void getSpecialistPage(){
		if (profile.isOffline()){
			dataSource.open();
			boolean inDB = dataSource.specialistContentIsInDatabase(profile.getID());
			dataSource.close();
			if (inDB){
				launchSpecialistActivity();
			}else{
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.need_online_content));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), TAG);
			}
		}else{
			FragmentManager fm = getSupportFragmentManager();
			spinnerDialog = new SpinnerDialogFragment();
			spinnerDialog.setTitle(getResources().getString(R.string.loading));
			spinnerDialog.show(fm, TAG);
			
			GetTask getSpecialistContentTask = new GetTask(this, null);
			getSpecialistContentTask.setDownloadListener(new GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					spinnerDialog.dismiss();
					if (dataSource.specialistContentIsInDatabase(profile.getID())){
						dataSource.updateSpecialistContentEntry(data, profile.getID());
					}else {
						dataSource.createSpecialistContentEntry(data, profile.getID());
					}
					launchSpecialistActivity();
				}
				@Override
				public void dataDownloadFailed() {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getResources().getString(R.string.error));
					args.putString("message", getResources().getString(R.string.error_connecting));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getSupportFragmentManager(), TAG);
				}
			});
			getSpecialistContentTask.makeRequest(Config.BASE_URL + "specialist", profile.getAuth());
		}
	}

	/*
	 * Parsing methods
	 */

	/*
	 * Parses a JSON file from the API and stores the returned Module
	 * JSONArray in the correct database.
	 */

	public boolean parseReturnedModuleJSON(String data){
		// Nothing is parsed here. The raw reply is stored as it is, and success means a create
		// result other than -1 or an update that changed at least one row; an update that touches
		// 0 rows returns false.
		long insertID = -1;
		long affectedRows = 0;
		// Checks if module is already in DB. If not puts it in DB.
		if (!dataSource.modulesAreInDatabase(profile.getID())){
			insertID = dataSource.createModulesEntry(data, profile.getID());
		}else {
			affectedRows = dataSource.updateModulesEntry(data, profile.getID());
		}
		return (insertID!=-1||affectedRows>0);
	}
	
	/**
	 * Uses the same success rule as parseReturnedModuleJSON, applied to the stored favourites
	 * text.
	 */
	public boolean parseReturnedFavouritesJSON(String data){
		long insertID = -1;
		long affectedRows = 0;
		// Checks if favourites are already in DB. If not puts them in DB.
		if (!dataSource.favouritesAreInDatabase(profile.getID())){
			insertID = dataSource.createFavouritesEntry(data, profile.getID());
		}else {
			affectedRows = dataSource.updateFavouritesEntry(data, profile.getID());
		}
		return (insertID!=-1||affectedRows>0);
	}

	/*
	 * Parses a JSON file from the API and stores the returned Points
	 * JSONArray in the correct database.
	 */
	public void parseReturnedPointsHistoryJSON(String data){
		// Checks if points history is already in DB. If not puts it in DB.
		if (!dataSource.pointsHistoryIsInDatabase(profile.getID())){
			// Points history is stored as raw text with create or update, and the write result is
			// not returned to the caller.
			dataSource.createPointsHistoryEntry(data, profile.getID());
		}else {
			dataSource.updatePointsHistoryEntry(data, profile.getID());
		}
	}

	/*
	 * Parses a JSON file from the API and stores the returned Score
	 * JSONArray in the correct database.
	 */
	public void parseReturnedScoresJSON(String data){
		// Checks if scores are already in DB. If not puts them in DB.
		if (!dataSource.scoresAreInDatabase(profile.getID())){
			// Scores are stored the same way as points history, with the outcome ignored.
			dataSource.createScoresEntry(data, profile.getID());
		}else {
			dataSource.updateScoresEntry(data, profile.getID());
		}
	}

	/**
	 * Uses the same insert-or-update success rule for the raw journeys text.
	 */
	public boolean parseReturnedJourneysJSON(String data){
		long insertID = -1;
		long affectedRows = 0;
		// Checks if journeys are already in DB. If not puts them in DB.
		if (!dataSource.journeysAreInDatabase(profile.getID())){
			insertID = dataSource.createJourneysEntry(data, profile.getID());
		}else {
			affectedRows = dataSource.updateJourneysEntry(data, profile.getID());
		}
		return (insertID!=-1||affectedRows>0);
	}
	
	/**
	 * On success, the reply updates the stored and shared profile. Navigation items are then
	 * rebuilt from the database, setupDrawer runs again and the header views are refreshed before
	 * the subclass hook runs and the refresh time is saved. On failure only a leftover spinner is
	 * dismissed and the time is not saved, so the next onResume tries again.
	 */
	public void refreshProfile(){
		GetTask refreshProfile = new GetTask(this, null);
		refreshProfile.setDownloadListener(new GetTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(String data) {
				parseReturnedProfileJSON(data);
				drawerAdapter.notifyDataSetChanged();
				invalidateOptionsMenu();
				if (profile!=null){
					// Reads the navigation JSON that parseReturnedProfileJSON has just written, so
					// the drawer reflects the server's current menu.
					navigationItems = jsonToNavigationItems(dataSource.getNavigationItems(profile.getID()));
					setupDrawer();
					userName.setText(profile.getFirstName() + " " + profile.getLastName());
					storeName.setText(profile.getStoreTitle());
					
					if (profile.getProfileImageUrl()!=null&&!profile.getProfileImageUrl().equals("false")){
						try {
							// Glide.with can throw when the activity is already destroyed by the
							// time the reply arrives. The catch keeps the rest of the callback
							// running.
							Glide.with(HPActivity.this).load(profile.getProfileImageUrl()).into(profileImageView);
						}catch (Exception e){
							e.printStackTrace();
						}
					}else if (profile.getProfileImageUrl()==null||profile.getProfileImageUrl().equals("false")){
						profileImageView.setImageResource(R.drawable.no_profile_image);
					}
					
					boolean notified = prefs.getBoolean("specialistNotified", false);
					// The congratulation dialog needs specialist mode on, specialist status, and
					// neither the server flag nor the local specialistNotified preference set. The
					// local flag stops a repeat even before the server has recorded the
					// notification.
					if (profile.isSpecialistEnabled()&&profile.isSpecialist()&&!profile.isSpecialistNotified()&&!notified){
						Bundle args = new Bundle();
						args.putString("title", profile.getSpecialistSuccessTitle());
						args.putString("message", profile.getSpecialistSuccess());
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getSupportFragmentManager(), TAG);
						sendSpecialistNotified();
						prefs.edit().putBoolean("specialistNotified", true).apply();
					}
				}
				onProfileRefreshedSuccessfully();
				// Track last profile download
				prefs.edit().putLong("profile_refresh_time", System.currentTimeMillis()).apply();
			}
			@Override
			public void dataDownloadFailed() {
				if (spinnerDialog!=null){
					spinnerDialog.dismiss();
				}
			}
		});
		refreshProfile.makeRequest(Config.getUserURL(profile.getID()), profile.getAuth());
	}
	
	/**
	 * Sends SpecialistNotified as true with a PUT to the profile info URL. Both callbacks are
	 * empty, so the result is not acted on and the local preference alone blocks a repeat dialog.
	 */
	private void sendSpecialistNotified(){
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("SpecialistNotified", true);
		PutTask postDetails = new PutTask(data, null);
		postDetails.setDownloadListener(new PutTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				
			}
			@Override
			public void dataDownloadFailed() {
				
			}
		});
		postDetails.execute(new String[]{Config.getProfileInfoUrl(profile.getID()), profile.getAuth()});
	}
	
	/**
	 * Expects data.Profile, SearchTags, Navigation, PendingRewards, QrCodeStr and RewardsEnabled,
	 * with Store required for the Retail type and Voucher and Survey optional. A missing required
	 * key ends parsing in the outer catch. If that happens before updateProfileEntry, nothing is
	 * written and the profile field is unchanged.
	 */
	private void parseReturnedProfileJSON(String response){
		String profileImageUrl;
		int id;
		JSONObject jsonProfile;
		JSONObject jsonVoucher = null;
		JSONObject jsonStore = new JSONObject();
		JSONArray jsonSurveys = new JSONArray();
		JSONObject data;
		try {
			Log.d("DATA", response);
			data = new JSONObject(response);
			data = data.getJSONObject("data");
			jsonProfile = data.getJSONObject("Profile");
			try {
				// A missing Voucher leaves jsonVoucher null, and every voucher argument below
				// becomes null.
				jsonVoucher = data.getJSONObject("Voucher");
			}catch (JSONException e){
				// User does not have voucher info
			}
			
			String type = jsonProfile.getString("Type");
			// Only the Retail type reads a Store object. Other types keep the empty object with
			// hasStore false, so every store argument below becomes null.
			if (type.equals("Retail")){
				jsonStore = data.getJSONObject("Store");
				jsonStore.put("hasStore", true);
			}else{
				jsonStore.put("hasStore", false);
			}
			// A Brand given as a JSON boolean, or no Brand at all, counts as no brand, so the
			// brand title and ID are passed as null.
			if (jsonStore!=null&&jsonStore.has("Brand")&&!(jsonStore.get("Brand") instanceof Boolean)){
				jsonStore.put("hasBrand", true);
			}else{
				jsonStore.put("hasBrand", false);
			}
			
			try {
				// A missing Survey array leaves the empty array, and the survey loop below does
				// nothing.
				jsonSurveys = data.getJSONArray("Survey");
			}catch (JSONException e){
				// There are no surveys for User
				e.printStackTrace();
			}
			profileImageUrl = jsonProfile.getString("ProfileImage");
			// Every backslash is removed from the image URL text before it is stored.
			profileImageUrl = profileImageUrl.replace("\\", "");
			id = jsonProfile.getInt("ID");
			dataSource.open();
			// Only profiles that already have a row are updated; a reply for an unknown ID writes
			// nothing.
			if (dataSource.profileIsInDatabase(id)){
				Double lat = null;
				Double lng = null;
				if (jsonStore.getBoolean("hasStore")){
					// An empty Lat or Lng is stored as null, while other text is read with
					// Double.valueOf, so "51.5" becomes 51.5.
					if (jsonStore.getString("Lat").length()<1){
						lat = null;
					}else{
						lat = Double.valueOf(jsonStore.getString("Lat"));
					}
					if (jsonStore.getString("Lng").length()<1){
						lng = null;
					}else{
						lng = Double.valueOf(jsonStore.getString("Lng"));
					}
				}
				// The search tags are joined with single spaces, so ["a","b","c"] gives "a b c"
				// and an empty array gives an empty string.
				StringBuilder tagsString = new StringBuilder();
                for (int i=0; i<data.getJSONArray("SearchTags").length(); i++){
                    if (i==0){
                    	tagsString = new StringBuilder(data.getJSONArray("SearchTags").getString(i));
                    }else{
                    	tagsString.append(" ").append(data.getJSONArray("SearchTags").getString(i));
                    }
                }
				// The auth token is carried over from the current profile, since the reply does
				// not contain one. Several flags are passed as their "true" or "false" text, and
				// the email is also passed through Config.md5.
				if (dataSource.updateProfileEntry(id, 
						profile.getAuth(),
						jsonProfile.getString("FirstName"),
						jsonProfile.getString("Surname"),
						jsonProfile.getString("Email"),
						Integer.valueOf(jsonProfile.getString("Points")),
						Integer.valueOf(jsonProfile.getString("RedeemablePoints")),
						Integer.valueOf(data.getString("PendingRewards")),
						data.getString("QrCodeStr"),
						profileImageUrl,
						Config.md5(jsonProfile.getString("Email")),
						jsonProfile.getString("Type"),
						String.valueOf(jsonProfile.getBoolean("Instructor")),
						String.valueOf(data.getBoolean("RewardsEnabled")),
						jsonStore.getBoolean("hasStore")?jsonStore.getInt("ID"):null,
						lat,
						lng,
						jsonStore.getBoolean("hasStore")?jsonStore.getString("Type"):null,
						jsonStore.getBoolean("hasStore")?jsonStore.getString("Title"):null,
						jsonStore.getBoolean("hasStore")?jsonStore.getString("Address"):null,
						jsonStore.getBoolean("hasStore")?jsonStore.getString("Town"):null,
						jsonStore.getBoolean("hasStore")?jsonStore.getString("Postcode"):null,
						jsonStore.getBoolean("hasStore")?jsonStore.getString("Country"):null,
						jsonStore.getBoolean("hasStore")?jsonStore.getString("Country"):null,
						jsonStore.getBoolean("hasStore")&&jsonStore.getBoolean("hasBrand")?jsonStore.getJSONObject("Brand").getString("Title"):null,
						jsonStore.getBoolean("hasStore")&&jsonStore.getBoolean("hasBrand")?jsonStore.getJSONObject("Brand").getInt("ID"):null,						
						jsonVoucher!=null?jsonVoucher.getString("Description"):null,
						jsonVoucher!=null?jsonVoucher.getString("Plural"):null,
						jsonVoucher!=null?jsonVoucher.getInt("Points"):null,
						jsonVoucher!=null?Double.parseDouble(jsonVoucher.getString("Amount")):null,
						jsonVoucher!=null?jsonVoucher.getJSONObject("Store").getString("Label"):null,
						jsonVoucher!=null?jsonVoucher.getJSONObject("Store").getString("Url"):null,
						jsonVoucher!=null?jsonVoucher.getString("Terms"):null,
						jsonVoucher!=null?jsonVoucher.getString("TermsLink"):null,
						tagsString.toString(),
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
						jsonProfile.getBoolean("CanRedeem"))){
					
					// Reload the updated profile from the database
					profile = dataSource.getProfile(id);
					// The profile is reloaded from the database so this activity and the
					// application object share the updated copy.
					HPSmarts hpSmarts = (HPSmarts) getApplication();
					hpSmarts.setProfile(profile);
					if (jsonSurveys!=null&&jsonSurveys.length()>0){
						// Each survey is inserted or updated on its own, and one malformed survey
						// is skipped by insertSurveyIntoDatabase's own catch.
						for (int i=0; i<jsonSurveys.length(); i++){
							insertSurveyIntoDatabase(jsonSurveys.getJSONObject(i));
						}
					}
					// The Navigation array is stored as text under the profile ID, and
					// jsonToNavigationItems reads it back afterwards.
					JSONArray jsonNavigationArray = data.getJSONArray("Navigation");
					if (dataSource.navigationItemsAreInDatabase(profile.getID())){
						dataSource.updateNavigationItemsEntry(jsonNavigationArray.toString(), profile.getID());
					}else {
						dataSource.createNavigationItemsEntry(jsonNavigationArray.toString(), profile.getID());
					}
					invalidateOptionsMenu();
					drawerAdapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Favourites is always the first entry, whatever raw contains; "[]" yields a list with only
	 * Favourites. Sub-items are read only for entries whose SubItemCount is above zero, and
	 * SPECIALIST entries are dropped unless the profile has specialist mode enabled.
	 */
	public ArrayList<NavigationItem> jsonToNavigationItems(String raw){
		ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();
		NavigationItem favNavItem = new NavigationItem(NavigationItem.TYPE_NAV_ITEM, -1, -1, "FAVOURITE", getString(R.string.favourites), 0);
		items.add(favNavItem);
		try {
			JSONArray jsonArray = new JSONArray(raw);
			JSONObject jsonObject;
			for (int i=0; i<jsonArray.length(); i++){
				jsonObject = jsonArray.getJSONObject(i);
				// SortOrder arrives as text and is parsed with Integer.valueOf, while ID and
				// SubItemCount are read as JSON numbers.
				NavigationItem navItem = new NavigationItem(NavigationItem.TYPE_NAV_ITEM, jsonObject.getInt("ID"), Integer.valueOf(jsonObject.getString("SortOrder")), jsonObject.getString("NavID"), jsonObject.getString("Title"), jsonObject.getInt("SubItemCount"));
				if (navItem.getSubItemsCount()>0){
					ArrayList<NavigationItem> subItems = new ArrayList<NavigationItem>();
					JSONArray subNavItems = jsonObject.getJSONArray("SubItems");
					for (int s=0; s<subNavItems.length(); s++){
						JSONObject jsonSubObject = subNavItems.getJSONObject(s);
						// The numeric link fields of a sub-item are all read as text and parsed,
						// and selectItem later checks them in a fixed order to decide where the
						// item leads.
						NavigationItem subNavItem = new NavigationItem(NavigationItem.TYPE_SUB_NAV_ITEM, jsonSubObject.getInt("ID"), 
								Integer.valueOf(jsonSubObject.getString("SortOrder")), 
								jsonSubObject.getString("AppSection"), 
								jsonSubObject.getString("Title"),
								Integer.valueOf(jsonSubObject.getString("NavItemID")),
								Integer.valueOf(jsonSubObject.getString("TrainingModuleID")),
								Integer.valueOf(jsonSubObject.getString("NewsArticleID")),
								Integer.valueOf(jsonSubObject.getString("DownloadTopicID")),
								Integer.valueOf(jsonSubObject.getString("NewsTopicID")),
								Integer.valueOf(jsonSubObject.getString("GameID")),
								jsonSubObject.getString("URL"));
						subItems.add(subNavItem);
					}
					navItem.setSubItems(subItems);
				}
				// The filter applies only to top-level entries; sub-items are kept as the server
				// sent them.
				if (profile.isSpecialistEnabled()||!navItem.getAppSection().equals("SPECIALIST")){
					items.add(navItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// the drawer keeps Favourites and the items read before the faulty one
		}
		return items;
	}
	
	/**
	 * A survey is keyed by its ID and linked to the ModuleID parsed from text. A malformed survey
	 * is logged and skipped.
	 */
	public void insertSurveyIntoDatabase(JSONObject jsonSurvey){
		try {
			int id = jsonSurvey.getInt("ID");
			int moduleID = Integer.valueOf(jsonSurvey.getString("ModuleID"));
			// Checks if survey is already in DB. If not puts it in DB.
			if (!dataSource.surveyIsInDatabase(id)){
				dataSource.createSurveysEntry(id, jsonSurvey.toString(), moduleID);
			}else {
				dataSource.updateSurveysEntry(id, jsonSurvey.toString(), moduleID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every survey with the given ID from the stored module content and writes the content
	 * back. The i-- keeps the loop from skipping the element that moves into the removed slot:
	 * with IDs [5, 5, 7], both 5s are removed.
	 */
	public void removeSurveyFromModuleDatabaseEntry(int moduleID, int surveyID){
		try{
			String moduleString = dataSource.getModuleContent(moduleID);
			JSONObject jsonModuleContent = new JSONObject(moduleString);
			JSONArray jsonSurveyArray = jsonModuleContent.getJSONArray("Survey");
			for (int i=0; i<jsonSurveyArray.length(); i++){
				if (jsonSurveyArray.getJSONObject(i).getInt("ID")==surveyID){
					jsonSurveyArray.remove(i--);
				}
			}
			dataSource.updateModuleContentEntry(jsonModuleContent.toString(), moduleID);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	protected void checkForGeneralSurveys(){
	    	// Only the first stored general survey is offered, even when more are waiting.
	    	if (dataSource.generalSurveyIsInDatabase()){
	    		String rawSurvey = dataSource.getFirstGeneralSurvey();
	    		Survey survey = jsonToSurvey(rawSurvey);
	    		SurveyDialogFragment dialog = SurveyDialogFragment.newInstance(survey.getTitle(), survey.getDescription(), survey.canDecline(), survey.getId());
				dialog.show(this.getSupportFragmentManager(), "SurveyDialog");
	    	}
	    }
	
	/**
	 * Returns true when a survey dialog for the module was shown, so the caller can skip whatever
	 * it would otherwise show next.
	 */
	public boolean checkForModuleSurvey(int moduleID){
		boolean result = false;
		if (dataSource.moduleSurveyIsInDatabase(moduleID)){
			String rawSurvey = dataSource.getSurveyForModule(moduleID);
			Survey survey = jsonToSurvey(rawSurvey);
			SurveyDialogFragment dialog = SurveyDialogFragment.newInstance(survey.getTitle(), survey.getDescription(), survey.canDecline(), survey.getId());
			dialog.show(getSupportFragmentManager(), "SurveyDialog");
			result = true;
		}
		return result;
    }
	
	public void showRemindMeLaterDialog(int surveyID){
		String rawSurvey = dataSource.getSurvey(surveyID);
		Survey survey = jsonToSurvey(rawSurvey);
		// Reuses the completion dialog to show the survey's reminder text.
		SurveyDialogFragment frag = SurveyDialogFragment.newInstanceComplete(survey.getTitle(), survey.getReminderText());
		frag.show(getSupportFragmentManager(), TAG);
	}
    
    /**
     * Returns null when any required field is missing. A ModuleID of "0" or below is left unset on
     * the Survey, so general surveys carry no module.
     */
    public Survey jsonToSurvey(String raw){
    	Survey survey;
    	try {
			JSONObject json = new JSONObject(raw);
			survey = new Survey(json.getInt("ID"), 
					json.getString("Type"),
					json.getString("Title"),
					json.getString("Description"),
					json.getString("ThanksText"),
					json.getString("ReminderText"),
					json.getBoolean("CanDecline"),
					json.toString());
			Integer moduleID = Integer.valueOf(json.getString("ModuleID"));
			if (moduleID>0){
				survey.setModuleID(moduleID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			survey = null;
		}
    	return survey;
    }

    public void deleteSurveyFromDatabase(int surveyID){
		dataSource.deleteSurvey(surveyID);
	}
	
	/**
	 * Posts the chosen action to the survey endpoint. Success marks the profile tainted so the
	 * next onResume fetches it again, and failures are ignored.
	 */
	public void sendSurveyResponse(int surveyID, String response){
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("Action", response);
		PostTask sendSurveyResponseTask = new PostTask(data);
		sendSurveyResponseTask.setDownloadListener(new PostTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				profile.setTainted(true);
			}
			@Override
			public void dataDownloadFailed(String reason) {
			}
		});
		sendSurveyResponseTask.execute(new String[]{ Config.BASE_URL + "survey/" + surveyID, profile.getAuth() });
	}
	
	/**
	 * Posts with no body. Success marks the profile tainted, as the other posts do, and failure is
	 * ignored.
	 */
	public void sendFeedbackPrompt(int moduleID){
		PostTask sendFeedbackPromptTask = new PostTask(null);
		sendFeedbackPromptTask.setDownloadListener(new PostTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				profile.setTainted(true);
			}
			@Override
			public void dataDownloadFailed(String reason) {
			}
		});
		sendFeedbackPromptTask.execute(new String[]{ Config.getFeedbackPromptURL(moduleID), profile.getAuth() });
	}
	
	/**
	 * Sends Rating, Completed and Comment. Success taints the profile so points and navigation are
	 * refreshed on the next resume.
	 */
	public void sendFeedbackResponse(int moduleID, boolean completed, int rating, String comments){
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("Rating", rating);
		data.put("Completed", completed);
		data.put("Comment", comments);
		PostTask sendFeedbackResponseTask = new PostTask(data);
		sendFeedbackResponseTask.setDownloadListener(new PostTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				profile.setTainted(true);
			}
			@Override
			public void dataDownloadFailed(String reason) {
			}
		});
		sendFeedbackResponseTask.execute(new String[]{ Config.getFeedbackResponseURL(moduleID), profile.getAuth() });
	}
	
	/**
	 * Posts {"SearchTerm": text} to the search endpoint. Results are stored under the search text
	 * and open SearchActivity; a reply without a SearchResults object throws JSONException, and
	 * the catch marks the search as having no result. Both outcomes are reported as a
	 * keyword-search event.
	 */
	public void doSearch(final String searchText){
		FragmentManager fm = getSupportFragmentManager();
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.setTitle(getString(R.string.searching___));
		// The spinner and the error alert in this flow use the tag "DrawerMenuAdapter" instead of
		// TAG.
		spinnerDialog.show(fm, "DrawerMenuAdapter");
		
		HashMap<String, String> searchTerm = new HashMap<String, String>();
		searchTerm.put("SearchTerm", searchText);
		JSONObject json = new JSONObject(searchTerm);
		PostTask searchTask = new PostTask(json, true);
		searchTask.setDownloadListener(new PostTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(JSONObject data) {
				spinnerDialog.dismiss();
				HashMap<String, Object> eventData = new HashMap<String, Object>();
				try{
					if (data.getJSONObject("SearchResults") != null){
						searchEditText.setBackgroundResource(R.drawable.search_background);
						// Clearing noResult here keeps the header from showing red the next time
						// it reads the flag.
						noResult = false;
						dataSource.createSearchResultEntry(searchText, data.toString());
						launchSearchActivity(searchText);
						noResultLayout.setVisibility(View.GONE);
						eventData.put("Keywords", searchText);
						// ResultCount is the TotalItems value read from SearchResults.Pagination.
						eventData.put("ResultCount", data.getJSONObject("SearchResults").getJSONObject("Pagination").getInt("TotalItems"));
					}else{
						searchEditText.setBackgroundResource(R.drawable.search_background_red);
						noResult = true;
						noResultLayout.setVisibility(View.VISIBLE);
						eventData.put("Keywords", searchText);
						eventData.put("ResultCount", 0);
					}
				} catch (JSONException e){
					noResult = true;
					searchEditText.setBackgroundResource(R.drawable.search_background_red);
					noResultLayout.setVisibility(View.VISIBLE);
					eventData.put("Keywords", searchText);
					eventData.put("ResultCount", 0);
				}
				// The event is sent for hits and misses alike, but not when the request itself
				// fails.
				getReporter().createEvent(profile, ReportingEvent.Event.KEYWORDSEARCH, eventData);
			}
			@Override
			public void dataDownloadFailed(String reason) {
				spinnerDialog.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.error));
				args.putString("message", getResources().getString(R.string.error_connecting));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getSupportFragmentManager(), "DrawerMenuAdapter");
			}
		});
		searchTask.execute(new String[]{Config.BASE_URL + "search/", profile.getAuth()});
	}

	@Override
	public void onClick(View v) {
		// Only the drawer footer button is handled. It opens a fixed external profile URL with
		// ACTION_VIEW and reports a follow-click event with that same URL as LinkUrl.
		if (v == twitterButton){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account")));
			HashMap<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("LinkUrl", "https://twitter.com/example_account");
			getReporter().createEvent(profile, ReportingEvent.Event.TWITTERFOLLOWCLICK, eventData);
		}
	}
}

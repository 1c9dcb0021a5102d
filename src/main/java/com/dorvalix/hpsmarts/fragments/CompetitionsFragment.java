/*
 * Shows the current profile's stored competitions in a two-page pager. The first page lists them;
 * the second shows one competition, where the user picks one of up to six answer options and sends
 * it. onCreateView loads the raw competition JSON for the profile from DataSource and turns it
 * into parallel lists of Competition objects and titles. It then wires the option, enter and terms
 * buttons, and opens a competition straight away if the hosting activity supplied an ID. Choosing
 * an option stores its index, and the enter button posts that option's text to the server; the
 * reply decides between a thank-you message and an error dialog. The handlers share
 * competitionsList, chosenCompetitionInListViewPos and activeOptionButton, so a competition must
 * be opened before the terms or enter handlers run.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.CustomPager;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.HTMLParser;
import com.dorvalix.hpsmarts.HtmlTagHandler;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.ScaledImageView;
import com.dorvalix.hpsmarts.activities.CompetitionActivity;
import com.dorvalix.hpsmarts.data.Competition;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Profile;
import com.dorvalix.hpsmarts.threads.PostTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class CompetitionsFragment extends HPFragment implements OnClickListener {
	
	
    /**
     * Parsed array of competition objects for the profile; setupData replaces it on each call.
     */
    private JSONArray competitions;
    /**
     * Competitions in the same order as the JSON array; every list position used in this class
     * (adapter rows, openCompetition, sendAnswer) indexes into this list.
     */
    private ArrayList<Competition> competitionsList;
    
    /**
     * Titles kept parallel to competitionsList; they are the items the list adapter holds and the
     * keys of its ID map.
     */
    private ArrayList<String> competitionsTitleList;
    private Profile profile;
 
    private ListView competitionListView;
    private StableArrayAdapter adapter;

    private DataSource dataSource;
    private SpinnerDialogFragment spinnerDialog;
    private TextView noCompetitionsTextView;
    
    /**
     * Layout IDs of the six option buttons; the array's length caps how many options a competition
     * can show.
     */
    private int[]  optionButton = {
									R.id.btn_option_0,
									R.id.btn_option_1,
									R.id.btn_option_2,
									R.id.btn_option_3,
									R.id.btn_option_4,
									R.id.btn_option_5
								};
    
    /**
     * Views for optionButton in the same order, so index n here matches index n in the opened
     * competition's options.
     */
    private TextView[] buttonObs;
    /**
     * Index of the selected option in buttonObs and in the competition's options, or -1 when
     * nothing is selected.
     */
    private int activeOptionButton = -1;
    /**
     * Must be true, together with a selected option, before an answer can be sent or the enter
     * button is drawn active.
     */
    private boolean acceptedTerms = true;
    /**
     * Position in competitionsList of the last competition opened while it could be entered; it
     * stays -1 until one is opened.
     */
    private int chosenCompetitionInListViewPos = -1;
    
    private TextView competitionTitleView;
    private TextView competitionIntroView;
    private TextView competitionQuestionView;
    private TextView enterButton;
    private TextView termsButton;
    private ScrollView scrollContainer;
    /**
     * Competition ID supplied by CompetitionActivity; -1 means no competition is opened
     * automatically.
     */
    private int compID;
    
    private CustomPager pager;
    
    /**
     * Create the competitions view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
    	View v = inflater.inflate(R.layout.fragment_competitions, container, false);
    	
		/**
		 * get the app reference from the application global pointer
		 */
		
		HPSmarts hpSmarts = ((HPSmarts)getActivity().getApplication()); 
        // The profile supplies the ID used to load and later delete stored competitions, and the
        // auth value sent with an answer.
        profile = hpSmarts.getProfile();
        
        competitionListView = (ListView) v.findViewById(R.id.search_competitions_list);

        this.noCompetitionsTextView  = (TextView) v.findViewById(R.id.no_competitions_text);
    	// Must run before the empty check and the adapter below, which both read the lists it
    	// fills.
    	setupData();
    	
        this.competitionTitleView = (TextView) v.findViewById(R.id.competition_title);
        this.competitionIntroView = (TextView) v.findViewById(R.id.competition_intro);
        this.competitionQuestionView = (TextView) v.findViewById(R.id.competition_question);
        // Makes links inside the HTML intro text respond to taps.
        this.competitionIntroView.setMovementMethod(LinkMovementMethod.getInstance());
        
        this.scrollContainer = (ScrollView) v.findViewById(R.id.competition_story_container);
		
        // With no competitions the section is hidden and the empty message shown, but setup below
        // still runs.
        if(competitionsList.size() == 0){
        	LinearLayout lay = (LinearLayout) v.findViewById(R.id.competitions_section);
        	lay.setVisibility(View.GONE);
        	this.noCompetitionsTextView.setVisibility(View.VISIBLE);
        }
        
        // Each option button passes itself to setActiveButton, which highlights it and records its
        // index.
        this.buttonObs = new TextView[optionButton.length];
        
        for(int n = 0; n < optionButton.length; n++){
        	buttonObs[n] = (TextView) v.findViewById( optionButton[n] );
        	buttonObs[n].setClickable(true);
        	buttonObs[n].setOnClickListener(new OnClickListener(){
    			
        		public void onClick(View v){   			
        			setActiveButton(v);
        		}
    			
        	});
        }
        
        this.enterButton = (TextView)v.findViewById(R.id.btn_enter_competition);
        this.enterButton.setClickable(true);
        this.enterButton.setOnClickListener(new OnClickListener(){
			
    		public void onClick(View v){
    			clickedEnterButton( v );
    		}
			
    	});
        
        this.termsButton = (TextView)v.findViewById(R.id.btn_terms);
        this.termsButton.setClickable(true);
        this.termsButton.setOnClickListener(new OnClickListener(){
			
    		public void onClick(View v){
    			clickedTermsButton( v );
    		}
			
    	});
        
        adapter = new StableArrayAdapter(this.getActivity(), R.layout.competition_list_item, competitionsTitleList);
        competitionListView.setAdapter(adapter);
     
        competitionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
          @Override
          public void onItemClick(AdapterView<?> parent, final View view,
              int position, long id) {
			openCompetition(position);
          }
 
        });
        
        // Pager adapter with exactly two pages: 0 is the list, 1 is the detail view. It returns
        // child views that already exist in the fragment's layout instead of inflating new ones,
        // so isViewFromObject only needs an identity check.
        class FAdapter extends PagerAdapter {

    		@Override
    		public Object instantiateItem(View container, int position) {

    			View pagerView = null;

    			switch (position) {
    			case 0:
    				pagerView = getView().findViewById(R.id.competitions_list_view);
    				break;

    			case 1:

    				pagerView = getView().findViewById(R.id.competition_detail_view);
    				break;

    			default:
    				pagerView = null;
    				break;
    			}

    			return pagerView;
    		}

    		@Override
    		public int getCount() {
    			return 2;
    		}

    		@Override
    		public boolean isViewFromObject(View view, Object object) {
    			return view == object;
    		}

    	}

    	FAdapter pagerAdapter = new FAdapter();
    	pager = (CustomPager) v.findViewById(R.id.compFlipper);
    	pager.setAdapter(pagerAdapter);
    	// Swiping stays off until a competition that can still be entered is opened.
    	pager.setCanSwipe(false);

    	compID = ((CompetitionActivity)getActivity()).getCompID();

        // Checks every list position for the supplied ID and opens each match; for example, if
        // competition 42 sits at position 3, openCompetition(3) fills the detail page and slides
        // to it.
        if(compID != -1){
        	for(int i=0; i<adapter.getCount(); i++){
        		if(adapter.getCompetition(i).getID() == compID){
        			openCompetition(i);
        		}
        	}
    		
    	}
		
        return v;
    }
    
    /**
     * Fills the detail page from the competition at the given position and slides to it, but only
     * if getCanEnter is true. Otherwise it only turns swiping off, leaving the page and the chosen
     * position unchanged.
     */
    private void openCompetition(int position){

    	
    	final Competition competition = competitionsList.get(position);
		//only allow to enter if you can enter
		
    	if(competition.getCanEnter()){
    		
    		chosenCompetitionInListViewPos = position;
			final ArrayList <String> options = competition.getOptions();
			
			//set options on competition screen
			
			int index = 0;
			
			// Hides every option and clears the selection first so nothing from the previous
			// competition remains; setActiveButton(null) also greys the enter button.
			hideButtons();
			this.setActiveButton(null);
			for(String option : options){
				// Options beyond the six buttons are not shown; with eight options only the first
				// six appear.
				if(index >= buttonObs.length) break;
				buttonObs[index].setVisibility(View.VISIBLE);
				buttonObs[index++].setText( option );
			}
			
			this.competitionTitleView.setText(competition.getTitle());
			
			final Spanned text = Html.fromHtml(competition.getIntro(), null, new HtmlTagHandler()); 
			this.competitionIntroView.setText(text);
			
			
			/**
			 * parse the question content
			 */
			this.competitionQuestionView.setText(HTMLParser.parseHTML( competition.getQuestion(), null));
			
			// The question and enter button are shown again because a successful send hides them.
			this.competitionQuestionView.setVisibility( View.VISIBLE );
			this.enterButton.setVisibility(View.VISIBLE);
			
			// Resets the scroll so a newly opened competition starts at its title.
			scrollContainer.scrollTo(0,0);
			pager.setCurrentItem(1, true);

            pager.setCanSwipe(true);
    	
    	}else{
    		pager.setCanSwipe( false );
    	}
    	
    	
    }
    
    /**
     * send the answer to the web server
     */
    private void sendAnswer(){
    	
    	// Sends the selected option's text, not its index, as "Answer" to the competition's answer
    	// URL with the profile's auth.
    	HashMap<String,Object> data = new HashMap<String,Object>();
    	final Competition c = competitionsList.get(this.chosenCompetitionInListViewPos);
    	// Relies on clickedEnterButton having checked that an option is selected.
    	final String answer = c.getOptions().get( activeOptionButton );
    	data.put("Answer", answer);
    	
    	PostTask sendAnswerTask = new PostTask(data);
		sendAnswerTask.setDownloadListener(new PostTask.PostTaskDownloadListener(){
    		
			
    		@Override
			public void dataDownloadedSuccessfully( JSONObject data ) {
				// Every callback path dismisses the spinner that clickedEnterButton showed.
				spinnerDialog.dismiss();
				if((data != null) && (data.length() > 0)){
					
					/**
					 * try to extract the boolean from the data
					 * if we dont find it then something has gone wrong
					 */
					try{
						
						// getBoolean throws JSONException when "Success" is absent or not a
						// boolean; the catch below then shows the error dialog. The value picks
						// the correct or wrong thank-you text.
						final boolean correct = data.getBoolean("Success");
						//hide buttons row
						enterButton.setVisibility(View.GONE);
						competitionQuestionView.setVisibility(View.GONE);//hide question
													
						//change announce text to be thank you
						
						String thanks = getResources().getString( correct ?
																	R.string.thanks_for_entering_correct :
																	R.string.thanks_for_entering_wrong
																);
							
						if(correct){
							// Only correct answers have the readable announce date appended.
							thanks += " " + competitionsList.get(chosenCompetitionInListViewPos).getAnnounceDateReadable();
						}
						
						competitionIntroView.setText(thanks);
						
						//hide the options and mark the competition as entered
						hideButtons();
						// Marking the competition as entered makes its row show the grey "entered"
						// button and stops openCompetition from opening it again.
						competitionsList.get(chosenCompetitionInListViewPos).setCanEnter( false );
						
						// Setting the adapter again and notifying it redraws the rows with the
						// updated state.
						competitionListView.setAdapter(adapter);
				        adapter.notifyDataSetChanged();
				        
				        dataSource =  new DataSource( getActivity() );		
				        // Removes this profile's stored competition data; the in-memory list keeps
				        // its updated state.
				        dataSource.deleteCompetitionData( profile.getID() );
						
					}catch(Exception e){
						final Bundle args = new Bundle();
						args.putString("title",getActivity().getResources().getString(R.string.error_sending_answer_title));
			            args.putString("message", getActivity().getResources().getString(R.string.error_sending_answer));
						final AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(), "downloads_fragment");
						
					}
					
				}else{
					// An empty or null reply gets the same error dialog as a failed request.
					final Bundle args = new Bundle();
					args.putString("title",getActivity().getResources().getString(R.string.error_sending_answer_title));
		            args.putString("message", getActivity().getResources().getString(R.string.error_sending_answer));
					final AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getActivity().getSupportFragmentManager(), "downloads_fragment");
				}
			}

			@Override
			public void dataDownloadFailed(String error) {
				//show a dialog to say that the answer could not be sent
				spinnerDialog.dismiss();
				final Bundle args = new Bundle();
				args.putString("title",getActivity().getResources().getString(R.string.error_sending_answer_title));
	            args.putString("message", getActivity().getResources().getString(R.string.error_sending_answer));
				final AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getActivity().getSupportFragmentManager(), "downloads_fragment");
			}
			
    	});
    	//send the answer
    	sendAnswerTask.execute( Config.getCompetitionAnswerURL( c.getID() ), this.profile.getAuth());
    }
    
    /**
     * Does nothing until an option is selected and acceptedTerms is true.
     */
    public void clickedEnterButton( View v ){
    	
    	//only allow to enter if you clicked  button and acceptd terms
		
		if((activeOptionButton != -1) && acceptedTerms){
			
			final FragmentManager fm = getActivity().getSupportFragmentManager();
			// The spinner field must be set before sendAnswer because its callbacks dismiss it.
			spinnerDialog = new SpinnerDialogFragment();
	
			spinnerDialog.setTitle( getActivity().getResources().getString(R.string.sending_answer) );
			spinnerDialog.show(fm, "downloads_fragment");
			
			sendAnswer();
			
		}					
    }
    
    
    public void clickedTermsButton( View v ){
    	
    	// Shows the terms of the last opened competition, rendered from HTML, in a dialog with one
    	// dismiss button.
    	final Competition c = competitionsList.get(this.chosenCompetitionInListViewPos);
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()); 
  	    dialog.setTitle(getString(R.string.terms_and_conditions)); 
  	    dialog.setMessage(Html.fromHtml(c.getTerms())); 
  	    dialog.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener(){
  	    
  	    	public void onClick(DialogInterface dialog, int id) { 
  	    		dialog.dismiss(); 
  	    	} 
  	    }); 

  	    dialog.show();
    	
    }
    
    
    /**
     * Only changes the button's look, using the same condition that clickedEnterButton checks; the
     * check in the click handler is what actually blocks the send.
     */
    private void setEnterButton(){
    	
    	//make button colour and background etc...
    	enterButton.setBackgroundDrawable(this.getResources().getDrawable( (activeOptionButton > -1)&& acceptedTerms ?
				R.drawable.button :
				R.drawable.button_grey));
    }
    
    
    
    /**
     * Highlights the button whose view ID matches v and resets the others. For example, tapping
     * btn_option_2 sets activeOptionButton to 2. Passing null leaves vid at -1, so no button
     * matches and the selection is cleared.
     */
    public void setActiveButton(View v){
    	
    	//set active button (option)
    	
    	int vid = -1;
    	
    	if(v != null){
    		vid = v.getId();
    	}
    	
    	boolean isClicked;
    	this.activeOptionButton = -1;//reset
    	for(int n = 0; n < buttonObs.length; n++){
    		
    		isClicked = (this.buttonObs[n].getId() == vid);
    		
    		buttonObs[n].setBackgroundDrawable(this.getResources().getDrawable( isClicked ?
    																			R.drawable.button_comp_option_pressed :
    																			R.drawable.button_comp_option));
    		
    		buttonObs[n].setTextColor(this.getResources().getColor( isClicked ?
	    															R.color.white : 
	    															R.color.blue));
    		
    		if(isClicked) activeOptionButton = n;
    		    		
    	}
    	
    	setEnterButton();
    	
    }
    
    
    public void hideButtons(){
    	
    	//hides response buttons
    	for(int n = 0; n < buttonObs.length; n++){
    		buttonObs[n].setVisibility(View.GONE);
    	}
    	
    }

    /**
     * Rebuilds both lists from competitions. If a JSONException stops the loop partway, the
     * entries read so far are kept, and the two lists stay the same length.
     */
    public void extractCompetitionsFromJSON(){
        competitionsList = new ArrayList<Competition>();
        competitionsTitleList = new ArrayList<String>();
        try {
            for(int i=0; i < competitions.length(); i++){
            		
            		JSONObject jsonCompetition = competitions.getJSONObject(i);
            		Competition competition = jsonToCompetition(jsonCompetition);
            		competitionsList.add(competition);
            		competitionsTitleList.add(competition.getTitle());
            	
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setupData(){
    	
        // The DataSource is opened only around the read and then closed again.
        dataSource =  new DataSource(this.getActivity());
        dataSource.open();
        String rawData = dataSource.getCompetitionsRaw(profile.getID());
        competitions = parseJSONCompetitions(rawData);

        dataSource.close();
        extractCompetitionsFromJSON();
    }


    /**
     * Refills the titles from competitionsList and builds a new adapter, because the adapter only
     * computes its title-to-ID map in its constructor.
     */
    public void setCompetitionsInFilteredList(){
        competitionsTitleList.clear();
        for (Competition competition : competitionsList) {
            competitionsTitleList.add(competition.getTitle());
        }
        adapter = new StableArrayAdapter(this.getActivity(), R.layout.competition_list_item, competitionsTitleList);
        competitionListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
 
    /**
     * Holds titles as its items but draws each row from competitionsList at the same position, so
     * the two lists must stay aligned.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {
 
		/**
		 * Maps each title to its position. Duplicate titles keep the later position; for example,
		 * titles A, B, A give A→2, so rows 0 and 2 report the same ID.
		 */
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>(); 
		
		Context context; 
	    
		public StableArrayAdapter(Context context, int textViewResourceId,List<String> objects) {
	      super(context, textViewResourceId, objects);
	      this.context = context; 
	      
	      for (int i = 0; i < objects.size(); ++i) {
	        mIdMap.put(objects.get(i), i);
	      }
	    }
	    
	    @Override
	    public long getItemId(int position) {
	      String item = getItem(position);
	      return mIdMap.get(item);
	    }
	    
	    public Competition getCompetition(int position){
	    	return competitionsList.get(position);
	    }
	    
	    @Override
	    public boolean hasStableIds() {
	      return true;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			
	    	// Inflates a new row on every call and does not reuse convertView.
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View v = inflater.inflate(R.layout.competition_list_item, null);
		    
		    ScaledImageView competitionImageView = (ScaledImageView) v.findViewById(R.id.competition_image);
		    
		    // Any exception while filling the title or button is swallowed, and the row keeps its
		    // layout defaults.
		    try {
		    	
		    	Competition competition = competitionsList.get(position);
			    TextView competitionTitleTextView = (TextView) v.findViewById(R.id.competition_title);
			    competitionTitleTextView.setText(competition.getTitle());
			    
			    TextView competitionBtnTextView = (TextView) v.findViewById(R.id.btn_show_competition);
			    if( competition.getCanEnter() ){
			     competitionBtnTextView.setBackgroundDrawable( getResources().getDrawable(R.drawable.button) );
				 competitionBtnTextView.setText(R.string.enter);
			    }else{
				 competitionBtnTextView.setBackgroundDrawable( getResources().getDrawable(R.drawable.button_grey) );
				 competitionBtnTextView.setText(R.string.entered);
			    }
			}
			catch (Exception e) {}
		    
		    // An image value of "Missing" leaves the image view empty; any other value is passed
		    // to ImageLoader to load into it.
		    if(!competitionsList.get(position).getCompImage().equals("Missing")){
				ImageLoader.getInstance().displayImage(competitionsList.get(position).getCompImage(), competitionImageView);
		    }
			return v;
	    }
 
    }
    
	/**
	 * Maps each element's "ID" to its "Title"; a repeated ID keeps the later title. A
	 * JSONException stops the loop and returns the entries parsed so far.
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer,String> parseJSONFilter(JSONArray json){
		
		final HashMap<Integer,String> map = new HashMap<Integer,String>();
		
		try {
			
			for(int i = 0; i < json.length(); i++){
				
				final Integer id = json.getJSONObject(i).getInt("ID");
				final String name = json.getJSONObject(i).getString("Title");
				
				map.put(id, name);
				
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		return map;
		
	}

	@Override
	public String getFragmentType() {
		return "training_home_fragment";
	}

	@Override public void onClick(View v) {
	}
}

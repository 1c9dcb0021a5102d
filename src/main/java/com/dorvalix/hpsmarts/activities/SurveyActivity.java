/*
 * Hosts the survey screen for the survey whose ID arrives in the intent. getSurvey loads it from
 * the local data source, and submitSurvey posts the answers to the server. complete removes the
 * local copy and hands a title and message back to the caller as the activity result. Leaving with
 * back removes the copy too and sends a "Remind" response instead.
 */
package com.dorvalix.hpsmarts.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.Survey;
import com.dorvalix.hpsmarts.fragments.SurveyFragment;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SurveyActivity extends HPActivity {
		protected String TAG = "competition_activity";
		private int surveyID;
	
		
		/** Class Lifecycle methods **/
		/* (non-Javadoc)
		 * @see com.dorvalix.hpsmarts.activities.HPActivity#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		    
		    // after a recreation (rotation) the fragment manager has restored the survey screen
		    if (savedInstanceState == null) {
		    	getSupportFragmentManager().beginTransaction()
		    	.add(R.id.fragment_container_training,
		    	        new SurveyFragment()).commit();
		    }
	
	        // -1 marks a missing extra; with no survey to show, the activity finishes.
	        surveyID = getIntent().getIntExtra("surveyID", -1);
	        if(surveyID == -1) {
	            finish();
	        }
	        
		}//End class Lifecycle methods - onCreate(Bundle savedInstanceState)
		
		public Survey getSurvey() {
			// Each call reads and parses the stored survey again; nothing is kept between calls.
			return jsonToSurvey(dataSource.getSurvey(surveyID));
		}
		
		
		public void submitSurvey(int surveyID, ArrayList<JSONObject> responses) {
			
            // The request body pairs the action "Complete" with the list of response objects
            // exactly as given.
            HashMap<String, Object> surveyData = new HashMap<String, Object>();
            surveyData.put("Action", "Complete");
            surveyData.put("Response", responses);

			PostTask sendSurveyResponseTask = new PostTask(surveyData);
			sendSurveyResponseTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {

				@Override
				public void dataDownloadedSuccessfully(JSONObject data) {
					// On success the only effect is flagging the profile as tainted.
					profile.setTainted(true);
					
				}

				@Override
				public void dataDownloadFailed(String cause) {
					// say that the answers were not sent
					Toast.makeText(SurveyActivity.this, R.string.error_sending_answer, Toast.LENGTH_LONG).show();
				}
				
			});
			
			
			
			// Posts to the survey's own endpoint, built from the base URL and the surveyID
			// argument, along with the profile's auth value.
			sendSurveyResponseTask.execute(Config.BASE_URL + "survey/" + surveyID, profile.getAuth());
			
		}
		 
		
		public void complete(String title, String message) {
			// delete the survey, it is done
			dataSource.deleteSurvey(surveyID);
			
			// hand the completion title and message back to the caller
			Intent data = new Intent();
			data.putExtra("title", title);
			data.putExtra("message", message);
			
            // When the activity runs inside a parent activity, the result must be set on the
            // parent, or the caller would not receive it.
            if(getParent() == null) {
                setResult(Activity.RESULT_OK, data);
            }
            else {
                getParent().setResult(Activity.RESULT_OK, data);
            }
            
			finish();
		}
		
        @Override
        public void onBackPressed() {

            // The local survey is deleted before the "Remind" response is sent, so leaving with
            // back also removes it from the device.
            dataSource.deleteSurvey(surveyID);
            sendSurveyResponse(surveyID, "Remind");
            super.onBackPressed();
        }
		 /** Protected Methods **/
		@Override
		void onProfileRefreshedSuccessfully() {
					
		}
	
	
}

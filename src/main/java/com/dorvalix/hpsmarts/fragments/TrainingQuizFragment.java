/*
 * Shows a module's quiz as a scrolling list with one row per question and a final row for
 * submitting and seeing the result, then grades the attempt and reports it. onCreateView reads the
 * module and quiz JSON from the local DataSource into Question objects. The inner adapter builds
 * each row by question type and writes the user's choices back into those same Question objects
 * through listeners. onClick grades the answers on submit, moves a static review state from none
 * to reviewing (or to retaking after a retake), redraws the list and posts the score and answers
 * to the server. Because the review state is static, every instance shares it, so onCreate resets
 * it.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.TrainingActivity;
import com.dorvalix.hpsmarts.activities.TrainingJourneyActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Question;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingQuizFragment extends HPFragment implements View.OnClickListener {
	
	private static final String TAG = "quiz_fragment";
	
	/**
	 * Review states: NONE means answering with no marks shown. REVIEWING follows a complete
	 * submit, and every question row gets its overlay and marks. RETAKING shows marks but overlays
	 * only the rows already answered correctly.
	 */
	private static int REVIEW_STATE_NONE = 1;
	private static int REVIEW_STATE_REVIEWING = 2;
	private static int REVIEW_STATE_RETAKING = 3;

	/**
	 * Static, so it outlives this fragment and is shared by every instance; onCreate puts it back
	 * to NONE for each new quiz.
	 */
	private static int REVIEW_STATE = REVIEW_STATE_NONE;
	
	private ListView quizItemsListView;
	/**
	 * Question objects hold both the correct answers and the user's given answers; adapter
	 * listeners write into them and onClick grades them.
	 */
	private ArrayList<Question> questionsList;
	/**
	 * Holds one title per question plus a final results entry, so its size is questionsList.size()
	 * + 1 and drives the adapter's row count.
	 */
	private ArrayList<String> questionsTitleList;
	private Button submit, retakeQuiz, failedMoreModules, passedMoreModules;
	private LinearLayout failedView;
	private RelativeLayout titleLayout;
	/**
	 * Compared directly with the count of correct questions, so it is a number of questions: with
	 * a pass rate of 4 and 5 questions, 4 correct passes.
	 */
	private Integer passRate;
	/**
	 * Comes from the quiz JSON's CompleteAllMsg and is shown when submit finds an unanswered
	 * question.
	 */
	private String completeAllQuestionsMessage = "";
	
	private com.dorvalix.hpsmarts.data.Module module;
	
	private int quizID;
	private int moduleID;

	public TrainingQuizFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new fragment starts unmarked, whatever state an earlier quiz left behind.
		REVIEW_STATE = REVIEW_STATE_NONE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_quiz, container, false);
		
		titleLayout = (RelativeLayout) v.findViewById(R.id.title_layout);
		TextView moduleTitleTextView = (TextView) v.findViewById(R.id.module_title);
		quizItemsListView = (ListView) v.findViewById(R.id.quiz_items_list_view);
		View includeMessage = v.findViewById(R.id.include_message);
		RelativeLayout transparentLayout = (RelativeLayout) v.findViewById(R.id.transparentOverlay);

		Bundle bundle = getArguments();

		// -1 is the fallback when the argument is absent; a quizID of -1 skips loading questions,
		// leaving only the results row.
		moduleID = bundle.getInt("ModuleID", -1);
		String moduleTitle = bundle.getString("ModuleTitle");
		quizID = bundle.getInt("QuizID", -1);

		if (moduleTitle != null) {
			moduleTitleTextView.setText(moduleTitle);
		}
		
		DataSource dataSource = new DataSource(getActivity());
		dataSource.open();
		
		// The stored module content may be wrapped in a "data" object; the first attempt unwraps
		// it.
		try {
			String moduleContent = dataSource.getModuleContent(moduleID);
			JSONObject json = new JSONObject(moduleContent);
			json = json.getJSONObject("data");
			module = jsonToModule(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
			// The unwrapped attempt failed, so the same content is parsed again as the module
			// object itself.
			try {
				String moduleContent = dataSource.getModuleContent(moduleID);
				JSONObject json = new JSONObject(moduleContent);
				module = jsonToModule(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The extra-points prompt is offered before the quiz only for modules not yet completed
		// that have the feature and a start prompt.
		if (!module.isCompleted() && module.isExtraPointsEnabled() && module.getExtraPointsStartPrompt() != null) {			
			showPossibleExtraPointsDialog();
		}

		// Get questions
		questionsList = new ArrayList<Question>();
		questionsTitleList = new ArrayList<>();
		// getQuiz needs the open DataSource, so questions are read before the close below.
		if (quizID != -1) {
			getQuizQuestions(dataSource.getQuiz(quizID, moduleID));
		}
		
		dataSource.close();

		// Titles are added in question order, so adapter position i matches questionsList index i.
		for (Question q : questionsList) {
			questionsTitleList.add(q.getQuestion());
		}

		/* add string to get quiz results */
		questionsTitleList.add(getActivity().getResources().getString(R.string.see_how_you_did));
		
		// The adapter reads the fragment's lists directly rather than holding copies.
		QuestionArrayAdapter adapter = new QuestionArrayAdapter(getActivity());

		quizItemsListView.setAdapter(adapter);
		
		// When offline, the message view and the overlay over the list are made visible.
		if (profile.isOffline()) {
			includeMessage.setVisibility(View.VISIBLE);
			transparentLayout.setVisibility(View.VISIBLE);
		}
		
		return v;
	}

	public int getModuleID() {
		return moduleID;
	}

	@Override
	public String getFragmentType() {
		return TAG;
	}

	/**
	 * Fills questionsList from the quiz JSON and sets passRate and the incomplete-answers message.
	 * PassRate arrives as a string and is parsed to an Integer. A JSONException stops the loop, so
	 * questions added before it stay in the list and later ones are skipped.
	 */
	public void getQuizQuestions(String jsonString) {
		
		try {
			JSONObject json = new JSONObject(jsonString);
			passRate = Integer.valueOf(json.getString("PassRate"));
			completeAllQuestionsMessage = json.getString("CompleteAllMsg");

			JSONArray jsonQuestions = json.getJSONArray("Questions");

			for (int i = 0; i < jsonQuestions.length(); i++) {
				JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);
				questionsList.add(jsonToQuestion(jsonQuestion));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a Question from one JSON entry. multi_check questions carry an array of answers;
	 * every other type has one "Answer" string, wrapped in a one-element list so equalLists can
	 * compare all types the same way. Only image questions read an Images array; the rest pass
	 * null. Returns null on any JSONException.
	 */
	public Question jsonToQuestion(JSONObject jsonObject) {
		Question question = null;

		try {
			ArrayList<String> answers = new ArrayList<>();
			ArrayList<String> images = null;
			String type = jsonObject.getString("QuestionType");

			if (type.equals("multi_check")) {
				JSONArray jsonAnswers = jsonObject.getJSONArray("Answer");

				for (int i = 0; i < jsonAnswers.length(); i++) {
					answers.add(jsonAnswers.getString(i));
				}
			} else {
				answers.add(jsonObject.getString("Answer"));
			}
			
			if (type.equals("image")) {
				images = new ArrayList<>();
				JSONArray jsonImages = jsonObject.getJSONArray("Images");
				for (int i = 0; i < jsonImages.length(); i++) {
					images.add(jsonImages.getString(i));
				}
			}

			// Both "Type" and "QuestionType" are passed; the adapter chooses each row's layout
			// from QuestionType.
			question = new Question(jsonObject.getInt("ID"), jsonObject.getBoolean("MultiPart"), Config.jsonArrayToArrayList(jsonObject.getJSONArray("Options")), answers,
					jsonObject.getString("Type"), jsonObject.getString("QuestionType"), jsonObject.getString("Question"), images);
			
			// For yesno questions the YES and NO texts become the toggle labels, and a given
			// answer stores one of these texts.
			if (question.getQuestionType().equals("yesno")) {
				question.setPositiveAnswer(jsonObject.getString("YES"));
				question.setNegativeAnswer(jsonObject.getString("NO"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			question = null;
		}

		return question;
	}
	
	/**
	 * Runs only while the local module is not completed. It posts Complete, the score and every
	 * question's answer to the module-complete URL, and marks the profile tainted when the post
	 * succeeds. The two preference flags are written at once without waiting for the post; the
	 * per-module key for module 12 is "MODULE12".
	 */
	private void setModulePassed(final int moduleID, int score) {
		if (!module.isCompleted()) {
			HashMap<String, Object> data = new HashMap<>();
			data.put("Complete", true);
			data.put("Score", score);
			data.put("Answers", getGivenJSONAnswersArrayList());
			
			PostTask setModuleCompleteTask = new PostTask(data);
			setModuleCompleteTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(JSONObject data) {
					profile.setTainted(true);
				}
				@Override
				public void dataDownloadFailed(String reason) {}
			});
			setModuleCompleteTask.execute(Config.getModuleCompleteURL(moduleID), profile.getAuth());

			((HPActivity) getActivity()).getPrefs().edit().putBoolean("moduleCompleted", true).apply();
			((HPActivity) getActivity()).getPrefs().edit().putBoolean("MODULE" + moduleID, true).apply();
		}		
	}
	
	/**
	 * Like setModulePassed but without the Complete flag or preference writes, and the URL is
	 * built from quizID rather than moduleID.
	 */
	private void setModuleFailed(int score) {
		
		if (!module.isCompleted()) {
				
			HashMap<String, Object> data = new HashMap<>();
			data.put("Score", score);
			data.put("Answers", getGivenJSONAnswersArrayList());
			
			PostTask setModuleCompleteTask = new PostTask(data);
			setModuleCompleteTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(JSONObject data) {
					profile.setTainted(true);
				}
				@Override
				public void dataDownloadFailed(String reason) {}
			});
			
			setModuleCompleteTask.execute(Config.getModuleFailedURL(quizID), profile.getAuth());
			
		}
	}

	/**
	 * Builds one JSON object per question with its correct flag, its question ID and its given
	 * answers joined by ", ". For example, given answers ["A", "C"] become "A, C".
	 */
	private ArrayList<JSONObject> getGivenJSONAnswersArrayList() {
		ArrayList<JSONObject> answers = new ArrayList<>();
		
		// The order follows questionsList, the same order the adapter shows.
		for (Question q : questionsList) {
			try {
				JSONObject answer = new JSONObject();
				answer.put("correct", q.isCorrect());
				String givenAnswers = null;
				for (int i = 0; i < q.getGivenAnswers().size(); i++) {
					if (i == 0) {
						givenAnswers = q.getGivenAnswers().get(i);
					} else {
						givenAnswers += ", " + q.getGivenAnswers().get(i);
					}
				}
				
				answer.put("answer", givenAnswers);
				answer.put("qid", q.getId());
				answers.add(answer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Log.d("HERE", answers.toString());
		return answers;
	}
	
	/**
	 * Orders questions by ascending ID, using the difference of the two IDs as the comparison
	 * result.
	 */
	class QuestionComparator implements Comparator<Question> {

		@Override
		public int compare(Question q1, Question q2) {
			return q1.getId() - q2.getId();
		}

	}

	/**
	 * Builds each question row from its Question on every getView call. convertView is ignored and
	 * a fresh row is inflated each time, so each row's listeners point at the right Question and
	 * invalidateViews repaints the marks from the current state.
	 */
	private class QuestionArrayAdapter extends BaseAdapter {

		private Context context;

		public QuestionArrayAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getViewTypeCount() {
			return questionsTitleList.size();
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return questionsTitleList.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is just its position; rows look up their data in the fragment's lists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {	
			// The review state decides whether marks and overlays appear on this row.
			Log.d("Review State", "HERE: " + REVIEW_STATE);
			View v;
		
			// The one position past the last question is the results row holding the submit and
			// result views.
			if (position >= questionsList.size()) {
				v = getSubmitView();
			} else if (questionsList.get(position).getQuestionType().equals("multi_choice")) {	
				final Question question = questionsList.get(position);
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.quiz_multi_choice_question_list_item, null);

				TextView questionNumber = (TextView) v.findViewById(R.id.multi_choice_question_no);
				// The number shown is position + 1, so position 0 is question 1; onClick reads
				// this number back to name questions with the wrong number of checks.
				question.setQuestionNumber(position + 1);
				questionNumber.setText(getResources().getText(R.string.question) + " " + question.getQuestionNumber());
				
				TextView quizQuestion = (TextView) v.findViewById(R.id.quiz_question_text_view);
				quizQuestion.setText(Html.fromHtml(question.getQuestion()));

				final ArrayList<String> possibleAnswers = question.getOptions();
				// One radio button is made in code for each option.
				RadioButton[] rb = new RadioButton[possibleAnswers.size()];

				final RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.question_radio_group);

				for (int i = 0; i < possibleAnswers.size(); i++) {
					rb[i] = new RadioButton(getActivity());
					rb[i].setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
					// Adding the button to the RadioGroup first gives it a generated id, which
					// check() below relies on.
					radioGroup.addView(rb[i]);
					// mark the previously given answer and colour it when answers are shown
					if (question.getGivenAnswers() != null && question.getGivenAnswers().get(0).equals(possibleAnswers.get(i))) {
						// Only the option matching the first given answer is checked and possibly
						// coloured.
						radioGroup.check(rb[i].getId());
						// setBackground exists from API 16; older devices use
						// setBackgroundDrawable with the same drawable.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							// The chosen option turns green when it equals the single correct
							// answer and red otherwise; other options are left plain.
							if (showAnswers() && possibleAnswers.get(i).equals(question.getAnswers().get(0))) {
								rb[i].setBackground(getResources().getDrawable(R.drawable.correct_radio_divider));
							} else if (showAnswers() && !possibleAnswers.get(i).equals(question.getAnswers().get(0))) {
								rb[i].setBackground(getResources().getDrawable(R.drawable.incorrect_radio_divider));
							}
						} else {
							if (showAnswers() && possibleAnswers.get(i).equals(question.getAnswers().get(0))) {
								rb[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.correct_radio_divider));
							} else if (showAnswers() && !possibleAnswers.get(i).equals(question.getAnswers().get(0))) {
								rb[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.incorrect_radio_divider));
							}
						}
					}

					rb[i].setText(possibleAnswers.get(i));
				}

				// The listener is attached after the restore above, so checking the previous
				// answer does not rewrite givenAnswers.
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The option's text, not its index, is stored, and grading compares that
						// text with the answers.
						String answer = ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
						ArrayList<String> answers = new ArrayList<>();
						answers.add(answer);
						question.setGivenAnswers(answers);
					}

				});

				// While reviewing every row gets its overlay; while retaking only correct rows do,
				// leaving the wrong ones open to change.
				if (REVIEW_STATE == REVIEW_STATE_REVIEWING) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				} else if (REVIEW_STATE == REVIEW_STATE_RETAKING && question.isCorrect()) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				}

			} else if (questionsList.get(position).getQuestionType().equals("yesno")) {

				final Question question = questionsList.get(position);
	
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.quiz_toggle_question_list_item, null);

				TextView questionNumber = (TextView) v.findViewById(R.id.toggle_question_no);
				question.setQuestionNumber(position + 1);
				questionNumber.setText(getResources().getText(R.string.question) + " " + question.getQuestionNumber());

				final ToggleButton yesToggle = (ToggleButton) v.findViewById(R.id.yes_toggle_button);
				final ToggleButton noToggle = (ToggleButton) v.findViewById(R.id.no_toggle_button);

				final String positiveAnswer = question.getPositiveAnswer();
				final String negativeAnswer = question.getNegativeAnswer();
	
				// Empty by default, so the comparisons below have a string to use when nothing was
				// given yet.
				String givenAnswer = "";
				
				if (question.getGivenAnswers() != null) {
					givenAnswer = question.getGivenAnswers().get(0);
				}
				
				// The given answer matches the toggle labels without regard to case.
				if (question.getGivenAnswers() != null && givenAnswer.equalsIgnoreCase(positiveAnswer)) {
					yesToggle.setChecked(true);
				} else if (question.getGivenAnswers() != null && givenAnswer.equalsIgnoreCase(negativeAnswer)) {
					noToggle.setChecked(true);
				}

				final LinearLayout yesBorder = (LinearLayout) v.findViewById(R.id.yes_border);
				final LinearLayout noBorder = (LinearLayout) v.findViewById(R.id.no_border);

				// Only the chosen toggle's border is coloured, green or red by the question's
				// correct flag, and the other border is cleared.
				if (showAnswers() && question.getGivenAnswers() != null && givenAnswer.equalsIgnoreCase(positiveAnswer)) {
					if (question.isCorrect()) {
						yesBorder.setBackgroundColor(getResources().getColor(R.color.green));
					} else {
						yesBorder.setBackgroundColor(getResources().getColor(R.color.red));
					}
					noBorder.setBackgroundColor(Color.TRANSPARENT);
				} else if (showAnswers() && question.getGivenAnswers() != null && givenAnswer.equalsIgnoreCase(negativeAnswer)) {
					if (question.isCorrect()) {
						noBorder.setBackgroundColor(getResources().getColor(R.color.green));
					} else {
						noBorder.setBackgroundColor(getResources().getColor(R.color.red));
					}
					yesBorder.setBackgroundColor(Color.TRANSPARENT);
				}
				
				if (REVIEW_STATE == REVIEW_STATE_REVIEWING) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				} else if (REVIEW_STATE == REVIEW_STATE_RETAKING && question.isCorrect()) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				}

				// One listener serves both toggles: checking one stores its label and unchecks the
				// other. The uncheck fires this listener with isChecked false, which it ignores,
				// so the stored answer follows the most recent toggle checked.
				CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

						if (buttonView == yesToggle && isChecked) {
							ArrayList<String> answers = new ArrayList<>(); 
							answers.add(positiveAnswer);
							question.setGivenAnswers(answers);								
							if (yesToggle.isChecked()) {
								noToggle.setChecked(false);
							}
								
						}
						
						if (buttonView == noToggle && isChecked) {
							ArrayList<String> answers = new ArrayList<>(); 
							answers.add(negativeAnswer);
							question.setGivenAnswers(answers);
							if (noToggle.isChecked()) {
								yesToggle.setChecked(false);
							}
						}
					}

				};

				// Attached after restoring the checked state, so restoring does not store answers
				// again.
				yesToggle.setOnCheckedChangeListener(toggleListener);
				noToggle.setOnCheckedChangeListener(toggleListener);

				TextView quizQuestion = (TextView) v.findViewById(R.id.question_text);
				quizQuestion.setText(Html.fromHtml(question.getQuestion()));

			} else if (questionsList.get(position).getQuestionType().equals("select")) {
				
				final Question question = questionsList.get(position);
				
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.quiz_select_question_list_item, null);

				TextView questionNumber = (TextView) v.findViewById(R.id.select_question_no);
				question.setQuestionNumber(position + 1);
				questionNumber.setText(getResources().getText(R.string.question) + " " + question.getQuestionNumber());

				TextView quizQuestion = (TextView) v.findViewById(R.id.quiz_spinner_question_text_view);
				Spinner spinner = (Spinner) v.findViewById(R.id.question_spinner_select);
				LinearLayout border = (LinearLayout) v.findViewById(R.id.spinner_border);
				quizQuestion.setText(Html.fromHtml(question.getQuestion()));
				
				// The option texts double as the spinner's entries, so a selection index maps
				// straight back to an option.
				ArrayList<String> answers = question.getOptions();
				ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, answers);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				// The earlier answer is restored only while it is still one of the options.
				if (question.getGivenAnswers() != null && answers.contains(question.getGivenAnswers().get(0))) {
					spinner.setSelection(answers.indexOf(question.getGivenAnswers().get(0)));
				}
				
				// While marks are shown, the whole spinner border is green for a correct question
				// and red otherwise.
				if (showAnswers() && question.isCorrect()) {
					border.setBackgroundColor(getResources().getColor(R.color.green));
				} else if (showAnswers()){
					border.setBackgroundColor(getResources().getColor(R.color.red));
				}
				
				ArrayList<String> givenAnswers = new ArrayList<>();
				givenAnswers.add(spinner.getSelectedItem().toString());				
				// A Spinner reports its current selection to this listener once laid out, so the
				// shown option becomes the given answer even without a touch.
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						ArrayList<String> givenAnswers = new ArrayList<>();
						givenAnswers.add((String) parent.getItemAtPosition(pos));
						question.setGivenAnswers(givenAnswers);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
					
				});
				
				if (REVIEW_STATE == REVIEW_STATE_REVIEWING) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				} else if (REVIEW_STATE == REVIEW_STATE_RETAKING && question.isCorrect()) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				}

			} else if (questionsList.get(position).getQuestionType().equals("multi_check")) { // MULTI CHECK
				
				final Question question = questionsList.get(position);
				
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.quiz_multi_check_question_list_item, null);
				
				final ArrayList<String> possibleAnswers = question.getOptions();
				TextView questionNumber = (TextView) v.findViewById(R.id.multi_check_question_no);
				question.setQuestionNumber(position + 1);
				questionNumber.setText(getResources().getText(R.string.question) + " " + question.getQuestionNumber());

				// Each option gets its own checkbox row, built by getMultiCheckQuestionView with
				// the option's index.
				LinearLayout optionsView = (LinearLayout) v.findViewById(R.id.checkbox_options);
				
				for (int i = 0; i < possibleAnswers.size(); i++) {
					View optionView = getMultiCheckQuestionView(vi.inflate(R.layout.checkbox_and_answer, null), i, question, possibleAnswers);
					optionsView.addView(optionView);
				}
				
				TextView quizQuestion = (TextView) v.findViewById(R.id.multi_question_question_text_view);
				quizQuestion.setText(Html.fromHtml(question.getQuestion()));
				
				if (REVIEW_STATE == REVIEW_STATE_REVIEWING) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				} else if (REVIEW_STATE == REVIEW_STATE_RETAKING && question.isCorrect()) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				}

			} else if (questionsList.get(position).getQuestionType().equals("image")) {
				final Question question = questionsList.get(position);
				
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.quiz_image_question_list_item, null);

				TextView questionNumber = (TextView) v.findViewById(R.id.image_question_no);
				question.setQuestionNumber(position + 1);
				questionNumber.setText(getResources().getText(R.string.question) + " " + question.getQuestionNumber());
				TextView quizQuestion = (TextView) v.findViewById(R.id.image_question_text_view);
				quizQuestion.setText(Html.fromHtml(question.getQuestion()));

				
				// Images and options are parallel lists: image i stands for option i, and choosing
				// it stores option i's text.
				final LinearLayout placeholder = (LinearLayout) v.findViewById(R.id.image_placeholder);
				final ArrayList<String> images = question.getImages();
				final ArrayList<String> possibleAnswers = question.getOptions();
				
				// Only the first correct answer is used to mark an image green.
				final String rightAnswer = question.getAnswers().get(0);
				
				for (int i = 0; i < images.size(); i++) {
					String imageURL = images.get(i);
					final ImageView imageView = new ImageView(getActivity());
					// The loop index becomes the view's id and is captured as id for the click
					// listener below.
					imageView.setId(i);
					final int id = i;
					
					// Glide loads the image in the background and fills the view when it arrives.
					Glide.with(context).load(imageURL).into(imageView);
	
					// Each image is sized by dpToPixels(120) square, centred, with a
					// dpToPixels(10) bottom margin.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPixels(120), dpToPixels(120));
					params.gravity = Gravity.CENTER_HORIZONTAL;
					params.bottomMargin = dpToPixels(10);
					imageView.setLayoutParams(params);
					
					// A chosen image gets a blue multiply tint.
					if (question.getGivenAnswers() != null && question.getGivenAnswers().contains(possibleAnswers.get(id))) {
						imageView.setColorFilter(getResources().getColor(R.color.blue_filter), PorterDuff.Mode.MULTIPLY);
					}
					
					// For a correct question the correct image gets a green border; for a wrong
					// one the image the user chose gets a red border. loadWithBorder loads that
					// image again with the border drawn in.
					if (showAnswers() && question.getGivenAnswers() != null && question.isCorrect() && rightAnswer.equals(possibleAnswers.get(id))) {
						loadWithBorder(imageURL, imageView, R.color.green);
					} else if (showAnswers() && question.getGivenAnswers() != null && !question.isCorrect() && possibleAnswers.get(id).equals(question.getGivenAnswers().get(0))) { 
						loadWithBorder(imageURL, imageView, R.color.red);
					}
					
					placeholder.addView(imageView);
					imageView.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							// A tap first clears the tint on every image, so at most one stays
							// selected.
							for (int i = 0; i < placeholder.getChildCount(); i++) {
								ImageView iv = (ImageView) placeholder.getChildAt(i);
								iv.setColorFilter(null);
							}
							
							// Tapping the image already chosen clears the answer to null, which
							// submit counts as unanswered; any other image becomes the single
							// answer.
							if (question.getGivenAnswers() != null && question.getGivenAnswers().contains(possibleAnswers.get(id))) {
								imageView.setColorFilter(null);
								question.setGivenAnswers(null);
							} else {
								imageView.setColorFilter(getResources().getColor(R.color.blue_filter), PorterDuff.Mode.MULTIPLY);
								ArrayList<String> givenAnswers = new ArrayList<>();
								givenAnswers.add(possibleAnswers.get(id));
								question.setGivenAnswers(givenAnswers);
							}
						}												
					});
				}
				
				// The same overlay rules as the other question types apply.
				if (REVIEW_STATE == REVIEW_STATE_REVIEWING) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				} else if (REVIEW_STATE == REVIEW_STATE_RETAKING && question.isCorrect()) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				}

			} else {

				// Any other question type gets the select layout with no question data bound to
				// it, and only the reviewing overlay.
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.quiz_select_question_list_item, null);
				if (REVIEW_STATE == REVIEW_STATE_REVIEWING) {
					v.findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
				}
			}

			return v;
		}

		/**
		 * Builds the results row. The buttons and failed view are stored in fragment fields so
		 * onClick can compare the clicked view with them; each redraw of this row repoints them at
		 * the newest views.
		 */
		public View getSubmitView() {

			View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.quiz_submit_button_list_item, null);
			LinearLayout passedView = (LinearLayout) v.findViewById(R.id.passed_view);
			TextView passedScore = (TextView) v.findViewById(R.id.passed_score);
			failedView = (LinearLayout) v.findViewById(R.id.failed_view);
			TextView failedScore = (TextView) v.findViewById(R.id.failed_score);
			TextView failedScoreDescription = (TextView) v.findViewById(R.id.failed_score_description);
			submit = (Button) v.findViewById(R.id.submit_answers);
			retakeQuiz = (Button) v.findViewById(R.id.retake_quiz_button);
			failedMoreModules = (Button) v.findViewById(R.id.failed_more_modules_button);
			passedMoreModules = (Button) v.findViewById(R.id.success_more_modules_button);	

			submit.setOnClickListener(TrainingQuizFragment.this);
			passedMoreModules.setOnClickListener(TrainingQuizFragment.this);
			failedMoreModules.setOnClickListener(TrainingQuizFragment.this);
			retakeQuiz.setOnClickListener(TrainingQuizFragment.this);
			
			// check if quiz was passed 
			if (!profile.isOffline() && (REVIEW_STATE == REVIEW_STATE_REVIEWING || REVIEW_STATE == REVIEW_STATE_RETAKING)) {
				 // Counts the correct flags set by the last submit; this runs only while reviewing
				 // or retaking and not offline.
				 int correct = 0;
				
				for (Question question : questionsList) {
					if (question.isCorrect()) {
						correct++;
					}
				}
				
				// Passing hides submit and shows the score: with passRate 4, 4 of 5 correct shows
				// "4/5". A failure while reviewing shows the failed view and text; while retaking,
				// submit returns so the fixed answers can be sent.
				if (correct >= passRate) {
					submit.setVisibility(View.GONE);
					passedView.setVisibility(View.VISIBLE);
					passedScore.setText(correct + "/" + questionsList.size());
				} else if (REVIEW_STATE == REVIEW_STATE_REVIEWING) {
					submit.setVisibility(View.GONE);
					failedView.setVisibility(View.VISIBLE);
					failedScore.setText(correct + "/" + questionsList.size());
					failedScoreDescription.setText(getResources().getString(R.string.failed_text));
				} else if (REVIEW_STATE == REVIEW_STATE_RETAKING) {
					submit.setVisibility(View.VISIBLE);
					failedView.setVisibility(View.GONE);
				}
			}

			return v;
		}

	}

	@Override
	public void onClick(View v) {
		// Submit checks every question, sets its correct flag, and either shows a dialog about
		// missing or miscounted answers or moves to review and reports the result.
		if (v == submit) {
			boolean allAnswered = true;

			ArrayList<Question> incompleteQuestions = new ArrayList<>();

			// Check if all questions have been answered
			for (int i = 0; i < questionsList.size(); i++) {
				Question q = questionsList.get(i);

				// An unanswered question gets no correct flag here; any flag it has comes from an
				// earlier submit.
				if (q.getGivenAnswers() == null || q.getGivenAnswers().size() < 1) {
					allAnswered = false;
				} else if (q.getGivenAnswers() != null && equalLists(q.getGivenAnswers(), q.getAnswers())) {
					q.setCorrect(true);
				} else {
					q.setCorrect(false);
				}

				// check if multi check question has incorrect amount of answers
				if (q.getQuestionType().equals("multi_check")) {
					if (q.getGivenAnswers() == null || (q.getGivenAnswers().size() != q.getAnswers().size())) {
						incompleteQuestions.add(q);
					}
				}	
			}

			// Unanswered questions are reported first, and the attempt is not graded or sent.
			if (!allAnswered) {
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.attention));
				args.putString("message", completeAllQuestionsMessage);
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getActivity().getSupportFragmentManager(), TAG);
				return;
			}

			if (incompleteQuestions.size() > 0) {
				
				// The state returns to NONE and the header's dimmed background is cleared before
				// the dialog explains which questions need a different number of ticks.
				REVIEW_STATE = REVIEW_STATE_NONE;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					titleLayout.setBackground(null);
				} else {
					titleLayout.setBackgroundDrawable(null);
				}
					
				String message;
				
				if (incompleteQuestions.size() > 1) {
					message = getResources().getString(R.string.correct_number_of_answers_plural);
				} else {
					message = getResources().getString(R.string.correct_number_of_answers_singular);
				}
				
				// Joins the question numbers as a list: for questions 2, 4 and 7, i=0 adds " 2,",
				// i=1 (size minus 2) adds " 4" plus the "and" string, and i=2 adds " 7". Two
				// questions 3 and 5 give " 3 and 5"; one gives " 3".
				for (int i = 0; i < incompleteQuestions.size(); i++) {
					Question question = incompleteQuestions.get(i);
					
					if (incompleteQuestions.size() > 1 && i == incompleteQuestions.size() - 2) {	
						message += " " + question.getQuestionNumber() + " " + getResources().getString(R.string.and);
					} else if (incompleteQuestions.size() > 1 && i < (incompleteQuestions.size() - 2)) {
						message += " " + question.getQuestionNumber() + ",";
					} else {
						message += " " + question.getQuestionNumber();
					}
				}
				
				Bundle args = new Bundle();
				args.putString("title", getResources().getString(R.string.attention));
				args.putString("message", message);
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getActivity().getSupportFragmentManager(), TAG);
				return;
			}
			
			// Entering review dims the header, and invalidateViews redraws every row with marks
			// and overlays.
			REVIEW_STATE = REVIEW_STATE_REVIEWING;
			titleLayout.setBackgroundResource(R.color.dark_gray_transparent);
			quizItemsListView.invalidateViews();
			//Scroll ListView to bottom
			quizItemsListView.post(new Runnable() {
			    @Override
			    public void run() {
			    	// Posted so the jump to the results row runs after the list has redrawn.
			    	quizItemsListView.setSelection(quizItemsListView.getCount() - 1);
			    }
			});

			// The same count the results row uses to choose between the passed and failed views.
			int correct = 0;
			
			for (Question question : questionsList) {
				if (question.isCorrect()) {
					correct++;
				} 
			}
			
			if (correct < passRate) {
				// only report the failure when no question was left unanswered
				boolean questionMissed = false;
				
				for (Question q : questionsList) {
					if (q.getGivenAnswers() == null) {
						questionMissed = true;
						break;
					}
				}
				
				if (!questionMissed) {
					setModuleFailed(correct);
					// The attempt count is kept on the in-memory module, and the failure is only
					// counted when it was reported.
					module.setAttemptCount(module.getAttemptCount() + 1);
				}
				
				
			} else {
				// user passed quiz
				// mark module completed by user
				setModulePassed(moduleID, correct);
				module.setAttemptCount(module.getAttemptCount() + 1);
				
				// Check module completed added extra points
				if (!module.isCompleted() && module.isExtraPointsEnabled() && module.getAttemptCount() < 3) {
					showExtraPointsDialog();
				}
			}
		}

		// After a failure the hosting activity handles going back; other hosts are ignored.
		if (v == failedMoreModules) {

			if (getActivity() instanceof TrainingActivity) {
				((TrainingActivity) getActivity()).onBackPressedFromQuiz();
			} else if (getActivity() instanceof TrainingJourneyActivity) {
				((TrainingJourneyActivity) getActivity()).onBackPressedFromQuiz();
			}
		
		} else if (v == passedMoreModules) {
			
			((HPSmarts) getActivity().getApplication()).setLeavingQuiz(true);
			
			// From TrainingActivity a module search opens in its container; from
			// TrainingJourneyActivity two back-stack entries are popped and the completed module's
			// ID is stored for that activity to read.
			if (getActivity() instanceof TrainingActivity) {
				launchSearchModulesFragment(R.id.fragment_container_training, moduleID);
			} else if (getActivity() instanceof TrainingJourneyActivity) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				fm.popBackStack();
				fm.popBackStack();
				((TrainingJourneyActivity) getActivity()).getPrefs().edit().putInt("completedModuleID", moduleID).apply();
			}
		}
		
		// A retake keeps all given answers and flags: the redraw shows marks, overlays the correct
		// rows and leaves the wrong ones editable.
		if (v == retakeQuiz) {
			REVIEW_STATE = REVIEW_STATE_RETAKING;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				titleLayout.setBackground(null);
			} else {
				titleLayout.setBackgroundDrawable(null);
			}
			quizItemsListView.invalidateViews();
			quizItemsListView.post(new Runnable() {
				@Override
				public void run() {
					// Posted so the jump to the first question happens after the redraw.
					quizItemsListView.setSelection(0);
				}
			});
			// These are the views from the last drawn results row, so this row now offers submit
			// instead of the failure message.
			submit.setVisibility(View.VISIBLE);
			failedView.setVisibility(View.GONE);
		}

	}

	/**
	 * Marks show in both REVIEWING and RETAKING; only NONE hides them.
	 */
	private boolean showAnswers() {
		return REVIEW_STATE == REVIEW_STATE_REVIEWING || REVIEW_STATE == REVIEW_STATE_RETAKING;
	}

	/**
	 * Builds one option row of a multi_check question. The checkbox id becomes the option index,
	 * the earlier choice is restored, and while marks show a chosen correct option gets a green
	 * border and a chosen wrong one a red border; correct options left unticked get no mark. The
	 * listener is attached after the restore, so restoring does not add the option again.
	 */
	private View getMultiCheckQuestionView(View v, final int position, final Question question, final List<String> possibleAnswers) {
		CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
		TextView answer = (TextView) v.findViewById(R.id.multi_check_answer);
		LinearLayout border = (LinearLayout) v.findViewById(R.id.checkbox_border);
		
		checkbox.setId(position);
		answer.setText(possibleAnswers.get(position));

		// if the current question being examined has givenAnswers
		if (question.getGivenAnswers() != null) {

			// check if a given answer for this question is the same as one of the possible answers
			if (question.getGivenAnswers().contains(possibleAnswers.get(position))) {
				checkbox.setChecked(true);
			} 
			
			if (showAnswers() && question.getGivenAnswers().contains(possibleAnswers.get(position))
					&& question.getAnswers().contains(possibleAnswers.get(position))) {
				border.setBackgroundColor(getResources().getColor(R.color.green));
			} else if (showAnswers() && question.getGivenAnswers().contains(possibleAnswers.get(position)) 
						&& !question.getAnswers().contains(possibleAnswers.get(position))) {
				border.setBackgroundColor(getResources().getColor(R.color.red));
			}
			
		}

		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking adds the option to the existing given list, or starts a new list when
				// none exists.
				if (isChecked) {
					if (question.getGivenAnswers() != null) {
						ArrayList<String> givenAnswers = question.getGivenAnswers();
						givenAnswers.add(possibleAnswers.get(position));
						question.setGivenAnswers(givenAnswers);
					} else {
						ArrayList<String> givenAnswers = new ArrayList<>();
						givenAnswers.add(possibleAnswers.get(position));
						question.setGivenAnswers(givenAnswers);
					}

				} else {

					// Unticking the last ticked option sets the answers to null, so submit sees
					// the question as unanswered; otherwise only that option is removed.
					if (question.getGivenAnswers() != null && question.getGivenAnswers().size() == 1) {
						question.setGivenAnswers(null);
					} else if (question.getGivenAnswers() != null && question.getGivenAnswers().size() > 1) {
						ArrayList<String> givenAnswers = question.getGivenAnswers();
						givenAnswers.remove(possibleAnswers.get(position));
						question.setGivenAnswers(givenAnswers);
					}

				}
			}
		});

		return v;
	}

	/**
	 * Compares two answer lists ignoring order but keeping duplicates: ["C", "A"] and ["A", "C"]
	 * both sort to ["A", "C"] and match. Two nulls match; one null or different sizes do not.
	 */
	public boolean equalLists(List<String> one, List<String> two) {
		if (one == null && two == null) {
			return true;
		}

		if ((one == null || two == null) || (one.size() != two.size())) {
			return false;
		}

		// to avoid messing the order of the lists we will use a copy
		one = new ArrayList<>(one); 
		two = new ArrayList<>(two);

		Collections.sort(one);
		Collections.sort(two);
		return one.equals(two);
	}
	
	// Loads the image again and draws the border on it once it is there: Glide loads it later
	private void loadWithBorder(String imageURL, ImageView imageView, final int colour) {
		// BitmapImageViewTarget lets the decoded bitmap be swapped for the bordered one before it
		// reaches the view.
		Glide.with(getActivity()).load(imageURL).asBitmap().into(new BitmapImageViewTarget(imageView) {
			@Override
			protected void setResource(Bitmap resource) {
				// colour is still a resource id here; drawBorder resolves it.
				super.setResource(drawBorder(resource, colour));
			}
		});
	}

	 /**
	  * Makes a bitmap 10 pixels wider and taller, fills it with the colour and draws the original
	  * 5 pixels in from each edge, leaving a 5-pixel frame: a 100x80 image becomes 110x90. The
	  * result is copied once more with filtering before it is returned.
	  */
	 private Bitmap drawBorder(Bitmap bMap, int colour) {
		    int BORDER_COLOR = getResources().getColor(colour);
		    Bitmap res = Bitmap.createBitmap(bMap.getWidth()+10, bMap.getHeight()+10, bMap.getConfig());
		    Canvas c = new Canvas(res);
		    Paint p = new Paint();
		    p.setColor(BORDER_COLOR);
		    c.drawRect(0, 0, res.getWidth(), res.getHeight(), p);
		    Paint p1 = new Paint(Paint.FILTER_BITMAP_FLAG);
		    c.drawBitmap(bMap, 5, 5, p1);
		    return Bitmap.createBitmap(res , 0 , 0, res.getWidth(), res.getHeight(), null, true );
	}

	/**
	 * The first attempt shows the first extra-points prompt and the second shows the second
	 * prompt; any other count adds no message to the dialog.
	 */
	private void showExtraPointsDialog() {
		Bundle args = new Bundle();
		args.putString("title", getResources().getString(R.string.congratulations));
		
		if (module.getAttemptCount() == 1) {
			args.putString("message", module.getExtraPointsFirstPrompt());
		} else if (module.getAttemptCount() == 2) {
			args.putString("message", module.getExtraPointsSecondPrompt());
		}
		
		AlertDialogFragment frag = new AlertDialogFragment();
		frag.setArguments(args);
		frag.show(getActivity().getSupportFragmentManager(), TAG);
	}
	
	/**
	 * Shown from onCreateView, before the quiz is answered, with the module's start prompt.
	 */
	private void showPossibleExtraPointsDialog() {
		Bundle args = new Bundle();
		args.putString("title", getResources().getString(R.string.earn_more_points));
		args.putString("message", module.getExtraPointsStartPrompt());
		AlertDialogFragment frag = new AlertDialogFragment();
		frag.setArguments(args);
		frag.show(getActivity().getSupportFragmentManager(), TAG);
	}
}

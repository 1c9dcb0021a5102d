/*
 * Shows one survey as a scrolling list in which each row is built for its question's type, with
 * one extra row at the end holding the submit button. Every row writes the user's input straight
 * into its SurveyQuestion through listeners, so those objects hold all answer state. Rows are
 * rebuilt from that state whenever the list asks for them. onCreateView must run first, because it
 * loads the survey and question lists that the adapter reads. On submit, the answers are turned
 * into JSON objects and handed to the hosting SurveyActivity, which then gets the title and thanks
 * text to finish.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.SurveyActivity;
import com.dorvalix.hpsmarts.data.Survey;
import com.dorvalix.hpsmarts.data.SurveyQuestion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         A Fragment in charge of displaying a survey's questions
 * 
 */
public class SurveyFragment extends HPFragment implements View.OnClickListener {
	/**
	 * Kept as a field so the submit row's click handler can ask the list to redraw its visible
	 * rows.
	 */
	private ListView quizItemsListView;
	/**
	 * Only its size is read in this class, and that size is the question count plus one for the
	 * submit row.
	 */
	private ArrayList<String> questionsTitleList;
	/**
	 * The questions exactly as the survey returns them; row positions index straight into this
	 * list, and the listeners change these objects in place.
	 */
	private ArrayList<SurveyQuestion> questionsList;
	private Survey survey;

	/**
	 * The hosting activity must be a SurveyActivity, since its survey is read here through a cast;
	 * the title list is filled before the adapter is set so that getCount is already correct on
	 * the first layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// Initialize the view
		View v = inflater.inflate(R.layout.fragment_survey, container, false);

		// Display survey title
		TextView surveyTitleTextView = (TextView) v.findViewById(R.id.module_title);

		// Set a reference to the survey of this fragment
		survey = ((SurveyActivity) getActivity()).getSurvey();

		// Set the title
		surveyTitleTextView.setText(survey.getTitle());

		// Initialize the listview
		quizItemsListView = (ListView) v.findViewById(R.id.quiz_items_list_view);
		// Lets focusable children inside rows, such as edit texts, check boxes and spinners, take
		// focus instead of the whole row taking it.
		quizItemsListView.setItemsCanFocus(true);

		// get the questions array from the Survey
		questionsList = survey.getQuestions();
		// Logs each question's type under the tag from getFragmentType.
		for (int i = 0; i < questionsList.size(); i++)
			Log.d(getFragmentType(), "TYPE: " + questionsList.get(i).getQuestionType());

		// Initialize the list of question titles
		questionsTitleList = new ArrayList<String>();

		// Fill the title list with the questions of the survey
		for (SurveyQuestion q : questionsList) {
			// One title per question, in the same order as questionsList, so the submit label
			// added next always lands at index questionsList.size().
			questionsTitleList.add(q.getQuestion());
		}

		// Add an extra item for the submit button
		questionsTitleList.add(getActivity().getResources().getString(R.string.see_how_you_did));

		// Initialize the adapter
		QuestionArrayAdapter adapter = new QuestionArrayAdapter(getActivity());

		// Set the adapter to the listview
		quizItemsListView.setAdapter(adapter);

		// Done with initializing the layout, return the view
		return v;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Also used as the log tag in onCreateView.
	 */
	@Override
	public String getFragmentType() {
		return "survey_fragment";
	}

	/**
	 * Builds one JSON object per question, in list order, with keys Answer, Qid and Comment, from
	 * the answers the row listeners have stored.
	 */
	private ArrayList<JSONObject> getGivenJSONAnswersArrayList() {
		ArrayList<JSONObject> answers = new ArrayList<JSONObject>();
		for (SurveyQuestion q : questionsList) {
			try {
				JSONObject answer = new JSONObject();
				// A question with no given answers is sent with an empty Answer string.
				String givenAnswers = "";
				if (q.getGivenAnswers() != null) {
					for (int i = 0; i < q.getGivenAnswers().size(); i++) {
						// Joins the answers with a comma and space, so ["A", "B"] becomes "A, B"
						// and a single answer is sent as it is.
						if (i == 0) {
							givenAnswers = q.getGivenAnswers().get(i);
						} else {
							givenAnswers = givenAnswers + ", " + q.getGivenAnswers().get(i);
						}
					}
				}
				answer.put("Answer", givenAnswers);
				answer.put("Qid", q.getId());
				answer.put("Comment", q.getComments());
				answers.add(answer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return answers;
	}

	/**
	 * Fills in the view of a single option of a multi check question
	 * 
	 * @param v
	 *            The inflated view of the option
	 * @param position
	 *            The position of the option
	 * @param question
	 *            The multi check question
	 * @param possibleAnswers
	 *            the possible answers for this question
	 * 
	 * @return The View of the option
	 */
	private View getMultiCheckQuestionView(View v, final int position, SurveyQuestion question, List<String> possibleAnswers) {
		// Final copies so the check listener below can read the question and options after this
		// method returns.
		final SurveyQuestion q = question;
		final List<String> ps = possibleAnswers;
		CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
		TextView answer = (TextView) v.findViewById(R.id.multi_check_answer);
		// The checkbox id is set to the option index, so within one row the ids are 0, 1, 2 and so
		// on.
		checkbox.setId(position);
		answer.setText(possibleAnswers.get(position));

		// The saved state is restored before the listener is attached, so setting the box checked
		// here does not add the answer a second time.
		if (q.getGivenAnswers() != null) {
			if (q.getGivenAnswers().contains(ps.get(position))) {
				checkbox.setChecked(true);
			}
		}

		// Keeps the question's answer list in step with the boxes: checking appends this option,
		// and unchecking removes it.
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) { // add the answer to a new arrayList if null
									// else add to existing arrayList
					if (q.getGivenAnswers() != null) {
						ArrayList<String> givenAnswers = q.getGivenAnswers();
						givenAnswers.add(ps.get(position));
						q.setGivenAnswers(givenAnswers);
					} else {
						ArrayList<String> givenAnswers = new ArrayList<String>();
						givenAnswers.add(ps.get(position));
						q.setGivenAnswers(givenAnswers);
					}
				} else { // remove from arrayList if multi chose many
					// Clearing the last selection sets the answers to null rather than an empty
					// list, so the other code keeps treating null as unanswered.
					if (q.getGivenAnswers() != null && q.getGivenAnswers().size() == 1) { // user
																							// just
																							// deselected
																							// their
																							// only
																							// selection
						q.setGivenAnswers(null);
					} else if (q.getGivenAnswers() != null && q.getGivenAnswers().size() > 1) {
						// Removes the first entry equal to this option's text.
						ArrayList<String> givenAnswers = q.getGivenAnswers();
						givenAnswers.remove(ps.get(position));
						q.setGivenAnswers(givenAnswers);
					}
				}
			}
		});

		return v;
	}

	/**
	 * Mirrors a comment box into its question, so the comment outlives the row view and is
	 * included in the JSON sent on submit.
	 */
	public class CommentsTextWatcher implements TextWatcher {
		private EditText editText;
		private SurveyQuestion question;

		public CommentsTextWatcher(EditText editText, SurveyQuestion question) {
			this.editText = editText;
			this.question = question;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Copies the whole current text after every edit, so the question always holds the
			// latest full comment.
			question.setComments(editText.getText().toString());
		}
	}

	/**
	 * Does nothing unless the question allows comments; otherwise it reveals the comment box and
	 * binds it to the question.
	 */
	private void showCommentsLayout(View v, SurveyQuestion question) {
		if (question.getAllowComments()) {
			LinearLayout commentsLayout = (LinearLayout) v.findViewById(R.id.comments_layout);
			commentsLayout.setVisibility(View.VISIBLE);
			EditText commentsEditText = (EditText) v.findViewById(R.id.comment_edit_text);
			// The watcher is attached before the saved text is restored, so the restore also fires
			// the watcher, which writes the same comment back.
			commentsEditText.addTextChangedListener(new CommentsTextWatcher(commentsEditText,
					question));

			// A null or empty saved comment leaves the box as inflated.
			if (question.getComments() != null && question.getComments().length() > 0) {
				commentsEditText.setText(question.getComments());
			}
		}
	}

	/**
	 * Sets the question number for a question
	 * 
	 * @param questionNumber
	 *            The view where the question number will be displayed
	 * @param question
	 *            The question associated with this method
	 */
	private void setQuestionNumber(TextView questionNumber, SurveyQuestion question) {
		// Check if the question has a sub question number
		if (question.getSubQuestionNumber() == null) { // Does not have a sub
														// question number
			questionNumber.setText(getResources().getText(R.string.question) + " "
					+ question.getQuestionNumber());
			// Only top-level numbers are bold; sub-questions keep the default style.
			questionNumber.setTypeface(null, Typeface.BOLD);
		} else { // has a sub question number
			// With question number 3 and sub-question number 2, this shows the question label
			// followed by " 3.2".
			questionNumber.setText(getResources().getText(R.string.question) + " "
					+ question.getQuestionNumber() + "." + question.getSubQuestionNumber());
		}
	}

	/**
	 * Our custom adapter for the quizItemsListView in quiz fragment. (Showing
	 * the quiz questions)
	 */
	private class QuestionArrayAdapter extends BaseAdapter {
		/**
		 * Used to get the layout inflater when building each row.
		 */
		private Context context;

		public QuestionArrayAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Reports one view type per row, while getItemViewType puts every row under type 0.
		 */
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
			// The question count plus one; for example, 5 questions give positions 0 to 4 for
			// questions and 5 for submit.
			return questionsTitleList.size();
		}

		@Override
		public Object getItem(int position) {
			// Both the item and its id are simply the row position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// We will inflate a diffrent View depends on the question type that is
		// at
		// the specific position.
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and ignores convertView, so every row is rebuilt from
			// its question's stored answers whenever the list requests it.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = null;

			// The one position past the last question is the submit row added in onCreateView.
			if (position >= questionsList.size()) { // We have to submit the
													// answers
				view = inflater.inflate(R.layout.survey_submit_list_item, null);
				Button submit = (Button) view.findViewById(R.id.submit_answers);

				submit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Asks the list to redraw its rows before the answers are collected and
						// sent.
						quizItemsListView.invalidateViews();
						for (int i = 0; i < questionsList.size(); i++) {
							if (i < questionsList.size()) {
								SurveyQuestion q = questionsList.get(i);
								if (q.getGivenAnswers() != null) {
									ArrayList<String> givenAnswers = q.getGivenAnswers();
									for (String s : givenAnswers) {
									}
								}
							}
						}
						((SurveyActivity) getActivity()).submitSurvey(survey.getId(),
								getGivenJSONAnswersArrayList());
						((SurveyActivity) getActivity()).complete(survey.getTitle(),
								survey.getThanksText());
					}
				});
			} else if (questionsList.get(position).getQuestionType().equals("multi_choice")) {
				// The type string is compared exactly and in this order; a type that matches no
				// branch falls through to the final else.
				final SurveyQuestion question = questionsList.get(position);
				view = inflater.inflate(R.layout.quiz_multi_choice_question_list_item, null);

				setQuestionNumber((TextView) view.findViewById(R.id.multi_choice_question_no),
						question);

				((TextView) view.findViewById(R.id.quiz_question_text_view)).setText((Html
						.fromHtml(question.getQuestion())));

				// List to store the possible answer labels
				ArrayList<String> possibleAnswers = question.getOptions();

				// List of radioButons, we need as many as there are possible
				// answers
				RadioButton rb[] = new RadioButton[possibleAnswers.size()];

				// The radio group itself
				RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.question_radio_group);
				// Adds one radio button per option, in option order.
				for (int i = 0; i < possibleAnswers.size(); i++) {
					rb[i] = new RadioButton(getActivity());
					rb[i].setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
					// The button goes into the group before the check below, because the group
					// gives it an id when it is added, and check needs that id.
					radioGroup.addView(rb[i]);

					// Only the first stored answer is compared, since single-choice rows store a
					// one-element list.
					if (question.getGivenAnswers() != null) {
						if (question.getGivenAnswers().get(0).equals(possibleAnswers.get(i))) {
							radioGroup.check(rb[i].getId());
						}
					}
					rb[i].setText(possibleAnswers.get(i));
				}

				// Attached after the saved choice is restored, so the restore does not write the
				// answer again; each new choice replaces the answer with a one-element list
				// holding the button's label.
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						String answer = ((RadioButton) group.findViewById(group
								.getCheckedRadioButtonId())).getText().toString();
						ArrayList<String> answers = new ArrayList<String>();
						answers.add(answer);
						question.setGivenAnswers(answers);
					}
				});

				// Each answer-taking type except multi_part and optional_comment ends by wiring up
				// the optional comment box.
				showCommentsLayout(view, question);
			} else if (questionsList.get(position).getQuestionType().equals("yesno")) {
				final SurveyQuestion question = questionsList.get(position);

				view = inflater.inflate(R.layout.quiz_toggle_question_list_item, null);

				setQuestionNumber((TextView) view.findViewById(R.id.toggle_question_no), question);

				((TextView) view.findViewById(R.id.question_text)).setText(Html.fromHtml(question.getQuestion()));
				// Two separate toggles act as a yes/no pair, and the listener below keeps at most
				// one of them on.
				final ToggleButton yesToggle = (ToggleButton) view.findViewById(R.id.yes_toggle_button);
				final ToggleButton noToggle = (ToggleButton) view.findViewById(R.id.no_toggle_button);

				final String positiveAnswer = question.getPositiveAnswer();
				final String negativeAnswer = question.getNegativeAnswer();

				// Starts empty so the comparisons below cannot see null when nothing is answered.
				String givenAnswer = "";

				if (question.getGivenAnswers() != null) {
					givenAnswer = question.getGivenAnswers().get(0);
				}

				// Matching ignores case, so a stored "YES" still turns on the yes toggle when the
				// positive answer is "Yes".
				if (question.getGivenAnswers() != null
						&& givenAnswer.equalsIgnoreCase(positiveAnswer)) {
					yesToggle.setChecked(true);
				} else if (question.getGivenAnswers() != null
						&& givenAnswer.equalsIgnoreCase(negativeAnswer)) {
					noToggle.setChecked(true);
				}

				// One listener serves both toggles and only acts when a toggle is turned on. For
				// example, turning on yes stores the positive answer and then turns no off, and
				// that second callback is ignored because isChecked is false.
				CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (buttonView == yesToggle && isChecked) { // yes pressed
							ArrayList<String> answers = new ArrayList<String>();
							answers.add(positiveAnswer);
							question.setGivenAnswers(answers);
							if (yesToggle.isChecked()) {
								noToggle.setChecked(false);
							}
						}
						if (buttonView == noToggle && isChecked) {
							ArrayList<String> answers = new ArrayList<String>();
							answers.add(negativeAnswer);
							question.setGivenAnswers(answers);
							if (noToggle.isChecked()) {
								yesToggle.setChecked(false);
							}
						}
					}

				};

				// Listeners are attached after the restore above, so restoring a toggle does not
				// store the answer again.
				yesToggle.setOnCheckedChangeListener(toggleListener);
				noToggle.setOnCheckedChangeListener(toggleListener);

				showCommentsLayout(view, question);
			} else if (questionsList.get(position).getQuestionType().equals("select")) { // Select
																							// question
				final SurveyQuestion question = questionsList.get(position);
				view = inflater.inflate(R.layout.quiz_select_question_list_item, null);

				setQuestionNumber((TextView) view.findViewById(R.id.select_question_no), question);

				((TextView) view.findViewById(R.id.quiz_spinner_question_text_view))
						.setText((Html.fromHtml(question.getQuestion())));
				// Effectively final, so the selection listener can read its initial position when
				// it is created.
				Spinner spinner = (Spinner) view.findViewById(R.id.question_spinner_select);

				// Get the options
				ArrayList<String> answers = question.getOptions();

				// The spinner lists the option strings as they are and uses the platform's simple
				// item and drop-down layouts.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, answers);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

				// A stored answer that is not among the options leaves the spinner at its default
				// position.
				if (question.getGivenAnswers() != null) {
					if (answers.contains(question.getGivenAnswers().get(0))) {
						spinner.setSelection(answers.indexOf(question.getGivenAnswers().get(0)));
					}
				}

				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// the spinner reports the item it shows when laid out: untouched, that is no answer
					private final int shown = spinner.getSelectedItemPosition();

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// Once the question has an answer, every selection callback is recorded,
						// including the one for a restored position.
						if (question.getGivenAnswers() == null && pos == shown) {
							return;
						}
						ArrayList<String> givenAnswers = new ArrayList<String>();
						givenAnswers.add((String) parent.getItemAtPosition(pos));
						question.setGivenAnswers(givenAnswers);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

				showCommentsLayout(view, question);

			} else if (questionsList.get(position).getQuestionType().equals("multi_check")) {
				final SurveyQuestion question = questionsList.get(position);
				// Each option becomes its own inflated checkbox-and-label view inside the options
				// container.
				view = inflater.inflate(R.layout.quiz_multi_check_question_list_item, null);
				// Get the checkbox question for this question number
				ArrayList<String> possibleAnswers = question.getOptions();

				setQuestionNumber((TextView) view.findViewById(R.id.multi_check_question_no),
						question);

				LinearLayout optionsView = (LinearLayout) view.findViewById(R.id.checkbox_options);

				// For all possible answers, create a view
				for (int i = 0; i < possibleAnswers.size(); i++) {
					// The option index is passed as the position, so each box reads and writes its
					// own option text.
					View mcv = getMultiCheckQuestionView(
							inflater.inflate(R.layout.checkbox_and_answer, null), i, question,
							possibleAnswers);
					optionsView.addView(mcv);
				}
				TextView quizQuestion = (TextView) view
						.findViewById(R.id.multi_question_question_text_view);
				quizQuestion.setText(Html.fromHtml(question.getQuestion()));

				((TextView) view.findViewById(R.id.multi_question_question_text_view))
						.setText((Html.fromHtml(question.getQuestion())));

				showCommentsLayout(view, question);

			} else if (questionsList.get(position).getQuestionType().equals("image")) {
				final SurveyQuestion question = questionsList.get(position);
				view = inflater.inflate(R.layout.quiz_image_question_list_item, null);

				setQuestionNumber((TextView) view.findViewById(R.id.image_question_no), question);

				((TextView) view.findViewById(R.id.image_question_text_view)).setText((Html
						.fromHtml(question.getQuestion())));

				final LinearLayout placeholder = (LinearLayout) view
						.findViewById(R.id.image_placeholder);
				// Images and options are paired by index, so image i stands for option i; this
				// relies on options having at least as many entries as images.
				ArrayList<String> images = question.getImages();

				final ArrayList<String> possibleAnswers = question.getOptions();
				// Adds one fixed-size image per entry, each 120 dp square, centred, with a 10 dp
				// gap below.
				for (int i = 0; i < images.size(); i++) {
					String imageURL = images.get(i);

					final ImageView imageView = new ImageView(getActivity());

					final int id = i;

					// The id is the image index, the same as the index used into the options list.
					imageView.setId(id);

					// Glide loads the image from its address into the view.
					Glide.with(context).load(imageURL).into(imageView);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							dpToPixels(120), dpToPixels(120));

					params.gravity = Gravity.CENTER_HORIZONTAL;
					params.bottomMargin = dpToPixels(10);

					imageView.setLayoutParams(params);

					// A selected image is marked by tinting it with the blue filter colour.
					if (question.getGivenAnswers() != null) {
						if (question.getGivenAnswers().contains(possibleAnswers.get(id))) {
							imageView.setColorFilter(getResources().getColor(R.color.blue_filter),
									PorterDuff.Mode.MULTIPLY);
						}
					}

					placeholder.addView(imageView);

					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Clears the tint from every image in the row first, so at most one
							// image stays marked after a tap.
							for (int i = 0; i < placeholder.getChildCount(); i++) {
								ImageView iv = (ImageView) placeholder.getChildAt(i);
								iv.setColorFilter(null);
							}

							// Tapping the selected image clears the answer. Tapping another image
							// selects it instead: with answer ["a"] and options ["a", "b"],
							// tapping image 1 tints it and stores ["b"].
							if (question.getGivenAnswers() != null) {
								if (question.getGivenAnswers().contains(possibleAnswers.get(id))) {
									imageView.setColorFilter(null);
									question.setGivenAnswers(null);
								} else {
									imageView.setColorFilter(
											getResources().getColor(R.color.blue_filter),
											PorterDuff.Mode.MULTIPLY);
									ArrayList<String> givenAnswers = new ArrayList<String>();
									givenAnswers.add(possibleAnswers.get(id));
									question.setGivenAnswers(givenAnswers);
								}
							} else {
								imageView.setColorFilter(
										getResources().getColor(R.color.blue_filter),
										PorterDuff.Mode.MULTIPLY);
								ArrayList<String> givenAnswers = new ArrayList<String>();
								givenAnswers.add(possibleAnswers.get(id));
								question.setGivenAnswers(givenAnswers);
							}
						}

					});
				}
				showCommentsLayout(view, question);

			} else if (questionsList.get(position).getQuestionType().equals("freetext")) {
				final SurveyQuestion question = questionsList.get(position);

				view = inflater.inflate(R.layout.quiz_free_text_question, null);

				setQuestionNumber((TextView) view.findViewById(R.id.free_text_question_no),
						question);

				// The saved text is restored before the watcher is added, so the restore does not
				// fire it.
				final EditText answerEditText = (EditText) view.findViewById(R.id.answer_edit_text);

				if (question.getGivenAnswers() != null) {
					if (question.getGivenAnswers().size() > 0) {
						answerEditText.setText(question.getGivenAnswers().get(0));
					}
				}

				// One list is kept per row and reused for every edit, so the question holds this
				// same list object, whose single entry is the latest text.
				final ArrayList<String> answers = new ArrayList<String>();

				((TextView) view.findViewById(R.id.question_text)).setText((Html.fromHtml(question.getQuestion())));

				answerEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The list is cleared and refilled on each edit, so it always holds one
						// entry with the whole current text, which may be empty.
						answers.clear();
						answers.add(answerEditText.getText().toString());
						question.setGivenAnswers(answers);
					}
				});

				showCommentsLayout(view, question);

			} else if (questionsList.get(position).getQuestionType().equals("range")) {
				final SurveyQuestion question = questionsList.get(position);
				view = inflater.inflate(R.layout.quiz_range_question, null);

				setQuestionNumber((TextView) view.findViewById(R.id.range_question_no), question);

				((TextView) view.findViewById(R.id.quiz_question_text_view)).setText((Html
						.fromHtml(question.getQuestion())));

				// List to store the possible answer labels
				ArrayList<String> possibleAnswers = new ArrayList<String>();

				// Fill the array with all the picks from minimum to maximum
				for (int i = question.getRangeMin(); i < question.getRangeMax() + 1; i++)
					possibleAnswers.add(String.valueOf(i));

				// List of radioButtons, we need as many as there are possible
				// answers
				RadioButton rb[] = new RadioButton[possibleAnswers.size()];

				// The labels run from the minimum to the maximum inclusive; for example, min 1 and
				// max 5 give "1" to "5", with a label above each of five buttons.
				LinearLayout radioGroupContainer = (LinearLayout) view.findViewById(R.id.radio_group_text);

				// The radio group itself
				RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.question_radio_group);

				// Each pass adds a centred label to the container and a matching radio button to
				// the group, so labels and buttons line up by index.
				for (int i = 0; i < possibleAnswers.size(); i++) {
					TextView textView = new TextView(getActivity());
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					textView.setText(possibleAnswers.get(i));
					textView.setPadding(dpToPixels(12), 0, dpToPixels(12), 0);
					radioGroupContainer.addView(textView);

					rb[i] = new RadioButton(getActivity());
					// The tag holds the button's numeric value, rangeMin plus its index, which the
					// listener reads back.
					rb[i].setTag(question.getRangeMin() + i);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
					rb[i].setLayoutParams(params);
					radioGroup.addView(rb[i]);

					if (question.getGivenAnswers() != null) {
						if (question.getGivenAnswers().get(0).equals(possibleAnswers.get(i))) {
							radioGroup.check(rb[i].getId());
						}
					}

				}

				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The answer comes from the checked button's tag, not its text, so it is
						// stored as the number as a string, such as "3".
						int tag = (Integer) group.findViewById(group.getCheckedRadioButtonId())
								.getTag();
						String answer = String.valueOf(tag);
						ArrayList<String> answers = new ArrayList<String>();
						answers.add(answer);
						question.setGivenAnswers(answers);
					}
				});

				showCommentsLayout(view, question);
			} else if (questionsList.get(position).getQuestionType().equals("multi_part")) {
				final SurveyQuestion question = questionsList.get(position);
				view = inflater.inflate(R.layout.quiz_multi_choice_question_list_item, null);

				// This type reuses the multiple-choice layout but hides its radio group, so only
				// the number and text are shown and no answer or comment can be given.
				view.findViewById(R.id.question_radio_group).setVisibility(View.GONE);

				setQuestionNumber((TextView) view.findViewById(R.id.multi_choice_question_no),
						question);

				((TextView) view.findViewById(R.id.quiz_question_text_view)).setText((Html
						.fromHtml(question.getQuestion())));

			} else if (questionsList.get(position).getQuestionType().equals("optional_comment")) {
				final SurveyQuestion question = questionsList.get(position);

				view = inflater.inflate(R.layout.quiz_free_text_question, null);

				((TextView) view.findViewById(R.id.free_text_question_no)).setText(question.getQuestionTitle());
				((TextView) view.findViewById(R.id.free_text_question_no)).setTypeface(null, Typeface.BOLD);

				// Same binding as the free-text row, but the number line shows the question's own
				// title in bold and no comment box is offered.
				final EditText answerEditText = (EditText) view.findViewById(R.id.answer_edit_text);

				if (question.getGivenAnswers() != null) {
					if (question.getGivenAnswers().size() > 0) {
						answerEditText.setText(question.getGivenAnswers().get(0));
					}
				}

				// Shared by every edit of this row, as in the free-text case, so the stored answer
				// is always the full current text.
				final ArrayList<String> answers = new ArrayList<String>();

				((TextView) view.findViewById(R.id.question_text)).setText((Html.fromHtml(question.getQuestion())));

				answerEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						answers.clear();
						answers.add(answerEditText.getText().toString());
						question.setGivenAnswers(answers);
					}
				});
			} else {
				// Fallback for unsupported question types
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Any other type gets the select layout exactly as inflated, with no question data
				// or listeners.
				view = vi.inflate(R.layout.quiz_select_question_list_item, null);
			}

			return view;
		}
	}
}

package com.dorvalix.hpsmarts.data;

import com.dorvalix.hpsmarts.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey {
	private int id;
	private String type;
	private String title;
	private String description;
	private String thanksText;
	private String reminderText;
	private boolean canDecline;
	private ArrayList<SurveyQuestion> questions;
	/**
	 * Stays -1 unless setModuleID is called; the constructor never sets it.
	 */
	private int moduleID = -1;

	public Survey(int id, String type, String title, String description,
			String thanksText, String reminderText, boolean canDecline, String questionsJson) {
		setId(id);
		setType(type);
		setTitle(title);
		setDescription(description);
		setThanksText(thanksText);
		setReminderText(reminderText);
		setCanDecline(canDecline);
		createQuestionsFromJson(questionsJson);
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getModuleID() {
		return moduleID;
	}
	public void setModuleID(int moduleID) {
		this.moduleID = moduleID;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getThanksText() {
		return thanksText;
	}
	public void setThanksText(String thanksText) {
		this.thanksText = thanksText;
	}
	public String getReminderText() {
		return reminderText;
	}
	public void setReminderText(String reminderText) {
		this.reminderText = reminderText;
	}
	public boolean canDecline() {
		return canDecline;
	}
	public void setCanDecline(boolean canDecline) {
		this.canDecline = canDecline;
	}
	public ArrayList<SurveyQuestion> getQuestions() {
		return questions;
	}
	public void setQuestions(ArrayList<SurveyQuestion> questions) {
		this.questions = questions;
	}
	/**
	 * Flattens the "Questions" array into one list. A multi-part question is added first, then
	 * each of its parts with the same question number and a sub number counting from 1. For
	 * example, a single question followed by a two-part question gives entries 1, 2, 2.1 and 2.2.
	 * If the outer JSON is malformed or lacks "Questions", the list stays empty, never null.
	 */
	private void createQuestionsFromJson(String json) {
		try {
			questions = new ArrayList<SurveyQuestion>();
			JSONObject question = new JSONObject(json);
			JSONArray jQuestions = question.getJSONArray("Questions");
			SurveyQuestion thisQuestion;
			// Numbers come from the array index, so a skipped question still uses up its number.
			for (int i = 0; i < jQuestions.length(); i++) {
				question = jQuestions.getJSONObject(i);
				try {
					// A question without a "MultiPart" flag throws here and is skipped.
					if (question.getBoolean("MultiPart")) {
						// add the multi part question first then create and add
						// the sub questions
						thisQuestion = jsonToSurveyQuestion(question);
						thisQuestion.setQuestionNumber(i + 1);
						questions.add(thisQuestion);
						JSONArray jSubQuestions = question
								.getJSONArray("Parts");
						// A part that fails to parse drops itself and any later parts, but the
						// parent and earlier parts stay in the list.
						for (int c = 0; c < jSubQuestions.length(); c++) {
							question = jSubQuestions.getJSONObject(c);
							thisQuestion = jsonToSurveyQuestion(question);
							thisQuestion.setQuestionNumber(i + 1);
							thisQuestion.setSubQuestionNumber(c + 1);
							questions.add(thisQuestion);
						}
					} else {
						thisQuestion = jsonToSurveyQuestion(question);
						thisQuestion.setQuestionNumber(i + 1);
						questions.add(thisQuestion);
					}
				} catch (JSONException e) {
					// skip questions that can't be read
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * ID, RangeMin and RangeMax arrive as strings. A non-numeric one throws NumberFormatException,
	 * which none of the JSONException catches handle.
	 */
	private SurveyQuestion jsonToSurveyQuestion(JSONObject json) throws JSONException {
		SurveyQuestion thisQuestion = null;
		try {
			// "Options" is optional and defaults to an empty list.
			ArrayList<String> options = new ArrayList<String>();
			try {
				options = Config.jsonArrayToArrayList(json
						.getJSONArray("Options"));
			} catch (JSONException e) {
				// no options given
			}
			thisQuestion = new SurveyQuestion(
					Integer.valueOf(json.getString("ID")),
					json.getBoolean("MultiPart"),
					options, json.getString("Type"),
					json.getString("QuestionType"),
					json.getString("Question"), Integer.valueOf(json
							.getString("RangeMin")), Integer.valueOf(json
									.getString("RangeMax")), (json.has("AllowComments") ? json.getBoolean("AllowComments") : false), json.has("QuestionTitle") ? json.getString("QuestionTitle") : null);
			// A missing YES or NO still returns the question. A missing NO after a present YES
			// leaves only the positive label set.
			if (thisQuestion.getQuestionType().equals("yesno")) {
				try {
					thisQuestion.setPositiveAnswer(json.getString("YES"));
					thisQuestion.setNegativeAnswer(json.getString("NO"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Rethrown so createQuestionsFromJson skips this question.
			throw e;
		}

		return thisQuestion;
	}
}

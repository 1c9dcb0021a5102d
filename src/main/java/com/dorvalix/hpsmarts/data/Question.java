/*
 * Holds one quiz question: the prompt, its options, the expected answers and its image list, all
 * fixed at construction. The user's given answers, whether they were correct, the display number
 * and the positive and negative answer texts are filled in afterwards through setters. Until they
 * are set, givenAnswers and the two answer texts are null, questionNumber is 0 and correct is
 * false.
 */
package com.dorvalix.hpsmarts.data;

import java.util.ArrayList;

public class Question {
	private int id;
	private boolean multiPart;
	private ArrayList<String> options;
	private ArrayList<String> answers;
	private ArrayList<String> givenAnswers;
	private String type;
	private String questionType;
	private String question;
	private ArrayList<String> images;
	/**
	 * Starts false, so a question is counted as wrong until setCorrect(true) is called.
	 */
	private boolean correct = false;
	private int questionNumber;
	private String positiveAnswer;
	private String negativeAnswer;

	public Question(int id, boolean multiPart, ArrayList<String> options, ArrayList<String> answers, String type, String questionType, String question, ArrayList<String> images) {
		this.id = id;
		this.multiPart = multiPart;
		// The lists are stored as the references passed in, so later changes to the caller's lists
		// are visible through the getters.
		this.options = options;
		this.answers = answers;
		this.type = type;
		this.questionType = questionType;
		this.question = question;
		this.images = images;
	}
	public int getId() {
		return id;
	}
	public String getQuestion() {
		return question;
	}
	public String getQuestionType() {
		return questionType;
	}
	public ArrayList<String> getOptions() {
		return options;
	}
	public ArrayList<String> getAnswers() {
		return answers;
	}
	public ArrayList<String> getGivenAnswers() {
		return givenAnswers;
	}
	/**
	 * Replaces the whole list; the getter returns null until this has been called.
	 */
	public void setGivenAnswers(ArrayList<String> givenAnswers) {
		this.givenAnswers = givenAnswers;
	}
	public boolean isCorrect() {
		return correct;
	}
	public void setCorrect(boolean correct) {
		this.correct = correct;
	}
	public int getQuestionNumber() {
		return questionNumber;
	}
	public void setQuestionNumber(int questionNumber) {
		this.questionNumber = questionNumber;
	}
	public String getPositiveAnswer() {
		return positiveAnswer;
	}
	public void setPositiveAnswer(String positiveAnswer) {
		this.positiveAnswer = positiveAnswer;
	}
	public String getNegativeAnswer() {
		return negativeAnswer;
	}
	public void setNegativeAnswer(String negativeAnswer) {
		this.negativeAnswer = negativeAnswer;
	}
	public ArrayList<String> getImages() {
		return images;
	}
}

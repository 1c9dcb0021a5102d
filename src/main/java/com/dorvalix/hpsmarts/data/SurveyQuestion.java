/*
 * Holds one survey question: the prompt, title, options, an allowed numeric range and whether
 * comments are allowed, all fixed at construction. The user's answers, comment text, question and
 * sub-question numbers and the positive and negative answer texts are set later through setters.
 * Several values are boxed Integers but are read through int getters, so those values must be
 * non-null before the getters are called.
 */
package com.dorvalix.hpsmarts.data;

import java.util.ArrayList;

public class SurveyQuestion {
	/**
	 * Boxed, but getId returns int, so a null id passed to the constructor throws
	 * NullPointerException on the first getId call.
	 */
	private Integer id;
	private boolean multiPart;
	private ArrayList<String> options;
	private ArrayList<String> givenAnswers;
	/**
	 * Starts as an empty list and has no setter, so getImages never returns null and callers add
	 * images to this same list.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	private String type;
	private String questionType;
	private String question;
	private String questionTitle;
	private String comments;
	private boolean allowComments;
	/**
	 * Both range bounds are unboxed by getRangeMin and getRangeMax, so they must be non-null
	 * whenever those getters are used, for example on range-type questions.
	 */
	private Integer rangeMin;
	private Integer rangeMax;
	private int questionNumber;
	/**
	 * Stays null until setSubQuestionNumber is called; the getter returns the Integer itself, so a
	 * caller can test for null to tell whether it was set.
	 */
	private Integer subQuestionNumber;
	private String positiveAnswer;
	private String negativeAnswer;

	public SurveyQuestion(Integer id, boolean multiPart, ArrayList<String> options, String type, String questionType, String question, Integer rangeMin, Integer rangeMax, boolean allowComments, String questionTitle) {
		this.id = id;
		this.multiPart = multiPart;
		this.options = options;
		this.type = type;
		this.questionType = questionType;
		this.question = question;
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
		this.allowComments = allowComments;
		this.questionTitle = questionTitle;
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
	public ArrayList<String> getGivenAnswers() {
		return givenAnswers;
	}
	public void setGivenAnswers(ArrayList<String> givenAnswers) {
		this.givenAnswers = givenAnswers;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public boolean getAllowComments() {
		return allowComments;
	}
	public int getQuestionNumber() {
		return questionNumber;
	}
	public void setQuestionNumber(int questionNumber) {
		this.questionNumber = questionNumber;
	}
	public Integer getSubQuestionNumber() {
		return subQuestionNumber;
	}
	/**
	 * Takes an int, which is boxed on assignment, so once this has been called the sub-question
	 * number cannot be reset to null.
	 */
	public void setSubQuestionNumber(int subQuestionNumber) {
		this.subQuestionNumber = subQuestionNumber;
	}
	public int getRangeMin() {
		return rangeMin;
	}
	public int getRangeMax() {
		return rangeMax;
	}
	public String getQuestionTitle() {
		return questionTitle;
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

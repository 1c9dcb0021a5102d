/*
 * Holds a favourite module's title, ID and sections; the quiz ID is set separately after
 * construction.
 */
package com.dorvalix.hpsmarts.data;

import java.util.ArrayList;

public class FavouriteModule {
	private String title;
	private int id;
	/**
	 * Not set by the constructor, so it reads 0 until setQuizID is called.
	 */
	private int quizID;
	private ArrayList<Section> sections;

	public FavouriteModule(String title, int moduleID, ArrayList<Section> sections) {
		this.title = title;
		this.id = moduleID;
		// The caller's list is kept by reference, so later changes to it show through getSections.
		this.sections = sections;
	}
	public String getTitle() {
		return title;
	}
	public int getId() {
		return id;
	}
	public ArrayList<Section> getSections() {
		return sections;
	}
	public int getQuizID() {
		return quizID;
	}
	public void setQuizID(int quizID) {
		this.quizID = quizID;
	}
}

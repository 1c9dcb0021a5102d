/*
 * A Section subtype that also carries an ordered list of quiz questions and an optional pass rate.
 * The constructor fills the inherited fields through Section's setters and starts with an empty
 * question list, so addQuestion works immediately.
 */
package com.dorvalix.hpsmarts.data;

import java.util.ArrayList;

public class QuizSection extends Section {

    private ArrayList<Question> questions;
    /**
     * Boxed, so a quiz may have no pass rate (null).
     */
    private Integer passRate;

    public QuizSection(int type, String title, String description, String strapline, int sortOrder, int moduleID, int ID, boolean isNew, String newEndDate, String newLabel, boolean favourite, String imageURL, Integer passRate, String backgroundImageURL, double opacity) {
        setType(type);
        setTitle(title);
        setDescription(description);
        setStrapLine(strapline);
        setSortOrder(sortOrder);
        setModuleID(moduleID);
        setID(ID);
        setNew(isNew);
        setNewEndDate(newEndDate);
        setNewLabel(newLabel);
        setFavourite(favourite);
        setImageURL(imageURL);
        setPassRate(passRate);
        // Created here so addQuestion never finds a null list, unless setQuestions(null) is called
        // later, after which addQuestion throws a NullPointerException.
        questions = new ArrayList<>();
        setBackgroundImageURL(backgroundImageURL);
        setOpacity(opacity);
    }

    public void addQuestion(Question question)
    {
        questions.add(question);
    }

    /**
     * Replaces the list with the given reference; earlier added questions are no longer reachable
     * through this section.
     */
    public void setQuestions(ArrayList<Question> questions)
    {
        this.questions = questions;
    }

    public ArrayList<Question> getQuestions()
    {
        return questions;
    }

    public void setPassRate(Integer passRate) { this.passRate = passRate; }

    public Integer getPassRate() { return passRate; }
}

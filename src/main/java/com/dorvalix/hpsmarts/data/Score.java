/*
 * Holds one scoreboard row as strings. getScore parses the stored score as an int and adds the
 * default locale's digit grouping, so "12345" becomes "12,345" in an English locale. A non-integer
 * score makes it throw a NumberFormatException.
 */
package com.dorvalix.hpsmarts.data;

import java.text.NumberFormat;
import java.util.Locale;

public class Score {

    private String score;
    private String name;
    private String store;
    private String date;

    public Score(String score, String name, String store, String date)
    {
        this.score = score;
        this.name = name;
        this.store = store;
        this.date = date;
    }

    public String getScore()
    {
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.valueOf(score));
    }

    public String getName()
    {
        return name;
    }

    public String getStore()
    {
        return store;
    }

}

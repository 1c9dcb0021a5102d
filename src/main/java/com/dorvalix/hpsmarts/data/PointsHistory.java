/*
 * Holds one points-history entry: the points, the reason, a parsed date and a display date string
 * that is kept exactly as given. The constructor stores the plain values and then hands the raw
 * date text to setDate, which parses it.
 */
package com.dorvalix.hpsmarts.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PointsHistory {
	private Integer points;
	private String reason;
	private Date date;
	private String dateString;

	/**
	 * @param date the "Date" key, formatted "yyyy-MM-dd HH:mm:ss"
	 * @param dateString the "DateStr" key, shown as is
	 */
	public PointsHistory(Integer points, String reason, String date, String dateString) {
		this.points = points;
		this.reason = reason;
		this.dateString = dateString;
		setDate(date);
	}
	public Integer getPoints() {
		return points;
	}
	public String getReason() {
		return reason;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(String date) {
		// Starts from the epoch, so a null date, or text that does not match the pattern below,
		// leaves getDate at 1970-01-01 UTC rather than null or an earlier value; a parse failure
		// also prints a stack trace.
		this.date = new Date(0);
		if (date == null)
			return;
		try {
			this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public String getDateString() {
		return dateString;
	}
}

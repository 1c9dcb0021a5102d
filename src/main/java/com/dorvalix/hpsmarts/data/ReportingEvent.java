/*
 * Builds analytics event records, each holding a user id, an event kind, a map of extra data and a
 * timestamp kept both as ISO-8601 text and as epoch milliseconds. The records are converted to and
 * from JSON under the keys UserId, Event, EventData, EventTime and EventTimeMillis. The two
 * in-memory constructors stamp the current time through getISOTime, which also sets
 * eventTimeMillis. The string constructor reads back the same keys that toJSON writes.
 */
package com.dorvalix.hpsmarts.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportingEvent {

    private int userID;
    private Event event;
    private HashMap<String, Object> eventData;
    private String eventTime;
    private long eventTimeMillis;

    /**
     * Each constant carries a camelCase text that toString returns. Upper-casing that text gives
     * the constant name, for example "homeView" becomes "HOMEVIEW", which the JSON constructor
     * relies on to find the constant again.
     */
    public enum Event {
        HOMEVIEW("homeView"),
        HIGHLIGHTCLICK("highlightClick"),
        REWARDVIEW("rewardView"),
        SCOREVIEW("scoreView"),
        PROFILEVIEW("profileView"),
        TERMSVIEW("termsView"),
        SPECIALISTVIEW("specialistView"),
        RESOURCEVIEW("resourceView"),
        FAVOURITESVIEW("favouritesView"),
        HELPVIEW("helpView"),
        HOMECAROUSELCLICK("homeCarouselClick"),
        TWITTERLINKCLICK("twitterLinkClick"),
        TWITTERFOLLOWCLICK("twitterFollowClick"),
        MODULESTART("moduleStart"),
        MODULEEND("moduleEnd"),
        KEYWORDSEARCH("keywordSearch"),
        GAMEVIEW("gameView"),
        GAMESTART("gameStart"),
        JOURNEYVIEW("journeyView");

        private final String text;

        Event(String text)
        {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public ReportingEvent(int userID, Event event, HashMap<String, Object> eventData)
    {
        this.userID = userID;
        this.event = event;
        this.eventData = eventData;
        this.eventTime = getISOTime();
    }

    public ReportingEvent(int userID, Event event)
    {
        this.userID = userID;
        this.event = event;
        this.eventData = new HashMap<>();
        this.eventTime = getISOTime();
    }

    /**
     * If a key is missing, the JSONException is printed and the remaining fields keep defaults,
     * such as a null eventData. An unknown event name or a non-numeric UserId throws
     * IllegalArgumentException or NumberFormatException, which are not caught here.
     */
    public ReportingEvent(String rawJSON) {
        try {
            JSONObject json = new JSONObject(rawJSON);
            this.userID = Integer.valueOf(json.getString("UserId"));
            this.event = Event.valueOf(json.getString("Event").toUpperCase());

            Gson gson = new Gson();
            // Gson decodes numbers in an Object-valued map as Double, so a stored 3 comes back as
            // 3.0.
            this.eventData = gson.fromJson(json.getJSONObject("EventData").toString(), new TypeToken<HashMap<String, Object>>(){}.getType());

            this.eventTime = json.getString("EventTime");
            this.eventTimeMillis = json.getLong("EventTimeMillis");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the date and the millis from one DateTime, so eventTime and eventTimeMillis always
     * describe the same instant. It writes the millis field as a side effect.
     */
    private String getISOTime() {
        DateTime dt = new DateTime();
        this.eventTimeMillis = dt.getMillis();

        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();

        return fmt.print(dt);
    }

    public long getEventTimeMillis()
    {
        return eventTimeMillis;
    }

    /**
     * UserId is written as a string, matching the getString-then-parse read in the JSON
     * constructor. Any JSONException is printed, and a partly filled object is returned.
     */
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();

        try {
            json.put("UserId", String.valueOf(userID));
            json.put("Event", event.toString());
            json.put("EventData", new JSONObject(eventData));
            json.put("EventTime", eventTime);
            json.put("EventTimeMillis", eventTimeMillis);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}

/*
 * Keeps reporting events in the local database and uploads them in batches. createEvent writes
 * each event first. It then starts sendEvents, but only when the profile is online and downloads
 * are allowed. sendEvents reads every stored row, posts them together and deletes them once the
 * post succeeds. The sending and pending flags keep one request in flight: an event created
 * meanwhile sets pending, and a successful send then starts one more send for it.
 */
package com.dorvalix.hpsmarts;

import android.content.Context;
import android.util.Log;

import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Profile;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** \class AnalyticsReporter
    Stores reporting events on the device and sends the stored ones to the server when online.
 */
public class AnalyticsReporter {

    private static final String TAG = "AnalyticsReporter";

    private Context context;
    private DataSource dataSource;
    /**
     * True from the start of a post until its listener answers; createEvent checks it so that only
     * one request runs at a time.
     */
    private boolean sending = false;
    /**
     * Set when an event is stored while a send runs. A successful send then sends again; a failed
     * one drops the flag and leaves the rows for the next event to carry.
     */
    private boolean pending = false;

    public AnalyticsReporter(Context context) {
        this.context = context;
        this.dataSource = new DataSource(context);
    }

    public void createEvent(Profile profile, ReportingEvent.Event event, HashMap<String, Object> data) {
        ReportingEvent reportingEvent;
        if (data == null) {
            reportingEvent = new ReportingEvent(profile.getID(), event);
        } else {
            reportingEvent = new ReportingEvent(profile.getID(), event, data);
        }

        // The event is written before any network check, so it is kept when offline or when the
        // send fails.
        dataSource.open();
        dataSource.createReportingEventEntry(reportingEvent.getEventTimeMillis(), reportingEvent.toJSON().toString());
        dataSource.close();

        if (!profile.isOffline() && Config.canDownloadData(context)) {
            if (sending) {
                // goes with the send after the one under way
                pending = true;
            } else {
                sendEvents(profile);
            }
        }
    }

    // Sends every stored event in one request; they are deleted only once the server has them
    private void sendEvents(final Profile profile) {
        dataSource.open();
        // This list is captured for the callback, which deletes the rows that were sent, keyed by
        // their event time.
        final ArrayList<ReportingEvent> events = dataSource.getAllReportingEvents();
        dataSource.close();

        JSONArray jsonEvents = new JSONArray();
        for (ReportingEvent event : events) {
            jsonEvents.put(event.toJSON());
        }
        HashMap<String, Object> body = new HashMap<>();
        body.put("Events", jsonEvents);

        PostTask postTask = new PostTask(body);
        postTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {
            @Override
            public void dataDownloadedSuccessfully(JSONObject result) {
                dataSource.open();
                for (ReportingEvent event : events) {
                    dataSource.deleteReportingEvent(event.getEventTimeMillis());
                }
                dataSource.close();
                sending = false;
                if (pending) {
                    pending = false;
                    sendEvents(profile);
                }
            }

            @Override
            public void dataDownloadFailed(String reason) {
                Log.d(TAG, "Events kept for the next send: " + reason);
                sending = false;
                pending = false;
            }
        });
        // Set before execute, so an event created while the request runs is queued behind it
        // instead of starting a second post.
        sending = true;
        postTask.execute(Config.REPORTING_URL, profile.getAuth());
    }
}

/*
 * Runs the training event flow in one container. It opens on the unsent event screen when saved
 * event files exist on external storage, and otherwise on event selection. From there it moves to
 * adding attendees and then to the created screen. The current TrainingEvent is held here for the
 * fragments and saved across recreation. Attendees are added by scanning QR codes in
 * SimpleScannerActivity; each accepted scan updates the event and is announced by a local
 * broadcast.
 */
package com.dorvalix.hpsmarts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.ZBarConstants;
import com.dorvalix.hpsmarts.data.TrainingEvent;
import com.dorvalix.hpsmarts.fragments.EventAddAttendeesFragment;
import com.dorvalix.hpsmarts.fragments.EventCreatedFragment;
import com.dorvalix.hpsmarts.fragments.EventSelectEventFragment;
import com.dorvalix.hpsmarts.fragments.EventUnsentEventFragment;

import java.io.File;
import java.util.ArrayList;

public class EventActivity extends HPActivity {

    private TrainingEvent event;
    private String TAG = "event_activity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] files = getFiles();

        if (savedInstanceState != null) {
            // recreated (rotation): the fragment manager has restored the screens; the event comes back too
            event = (TrainingEvent) savedInstanceState.getSerializable("event");
        } else if (files != null && files.length > 0) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_training_event, new EventUnsentEventFragment())
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_training_event, new EventSelectEventFragment())
                    .commit();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The event is stored as a Serializable so that onCreate can restore it after recreation;
        // a null event is stored and restored as null.
        outState.putSerializable("event", event);
    }

    public void setEvent(TrainingEvent triggeredEvent) {
        event = triggeredEvent;
    }

    public TrainingEvent getEvent() {
        return event;
    }

    @Override
    void onProfileRefreshedSuccessfully() {
        // Empty
    }

    @Override
    public void onBackPressed() {
        // On the add attendees screen, the first Back press only shows a warning. Once the
        // fragment reports the warning as shown, Back goes through. On any other screen Back acts
        // normally.
        EventAddAttendeesFragment fragment =
                (EventAddAttendeesFragment) getSupportFragmentManager().findFragmentByTag("add_attendees_fragment");

        if (fragment != null && !fragment.isWarningShown()) {
            fragment.showBackWarning();
        } else {
            super.onBackPressed();
        }
    }

    public void launchEventCreateEventFragment() {
        EventSelectEventFragment frag = new EventSelectEventFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container_training_event, frag);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void launchEventAddAttendeesFragment() {
        EventAddAttendeesFragment frag = new EventAddAttendeesFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // onBackPressed uses this tag to find the add attendees screen.
        ft.replace(R.id.fragment_container_training_event, frag, "add_attendees_fragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    public void launchEventCreatedFragment() {
        EventCreatedFragment frag = new EventCreatedFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container_training_event, frag);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void launchQRScanner() {
        Intent intent = new Intent(this, SimpleScannerActivity.class);
        // Request code 2; the scan result comes back through onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            // The attendee list is read from the event, added to, and then set back on the event.
            ArrayList<String> tempAttendees = event.getAttendees();
            // A scan counts only if its text starts with "HpUser:", and the name is the text with
            // that prefix removed, so "HpUser:ann" gives "ann". The duplicate check runs first, so
            // a name already on the list shows the already-added message even when it lacks the
            // prefix.
            boolean isHPUser = intent.getStringExtra(ZBarConstants.SCAN_RESULT).startsWith("HpUser:");
            String name = intent.getStringExtra(ZBarConstants.SCAN_RESULT).replace("HpUser:", "");

            if (tempAttendees.contains(name)) {
                // User's already on attendee listing
                Toast.makeText(this, getResources().getString(R.string.user_already_added), Toast.LENGTH_SHORT).show();
            } else if (!isHPUser) {
                // Not an HpSmarts user
                Toast.makeText(this, getResources().getString(R.string.qr_code_not_recognised), Toast.LENGTH_SHORT).show();
            } else {
                // Good to add attendee to list
                tempAttendees.add(name);
                event.setAttendees(tempAttendees);

                // The broadcast carries no extras, so receivers must read the updated list back
                // from the event.
                Intent broadcast = new Intent("qr_result_broadcast");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            }
        }
    }

    /**
     * Get the files saved by the app, or null if the data directory doesn't exist.
     */
    public File[] getFiles() {
        // File.listFiles can itself return null, for example when the path is not a directory or
        // cannot be read.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/HPSmarts/data/");
        if (file.exists()) {
            return file.listFiles();
        } else {
            return null;
        }
    }
}

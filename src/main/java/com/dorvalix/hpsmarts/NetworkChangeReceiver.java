/*
 * Broadcast receiver that, when its context is an HPActivity, shows a long toast with the current
 * connectivity status text for each broadcast it receives.
 */
package com.dorvalix.hpsmarts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.fragments.SpinnerDialogFragment;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReciever";
    private SpinnerDialogFragment spinnerDialog;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context instanceof HPActivity) {

            // The switch has only a default branch, so every status value leads to the same toast.
            switch(NetworkUtil.getConnectivityStatus(context)) {
                default:
                    Toast.makeText(context, NetworkUtil.getConnectivityStatusString(context), Toast.LENGTH_LONG).show();
                    break;
            }
        }


    }

}

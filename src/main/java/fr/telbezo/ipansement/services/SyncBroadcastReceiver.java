/*
 * Turns the three synchronization broadcasts into updates of an optional progress dialog and an
 * optional end callback. A start broadcast shows the dialog when there is work, progress
 * broadcasts move its bar, and the end broadcast closes it and calls the callback. Actions are
 * compared ignoring case, and intents without extras are ignored.
 */
package fr.telbezo.ipansement.services;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SyncBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Either field may be null; each use checks it first.
     */
    ProgressDialog progressDialog;
    CallbackReceiver callbackReceiver;

    public SyncBroadcastReceiver(ProgressDialog dialog, CallbackReceiver receiver)
    {
        progressDialog = dialog;
        callbackReceiver = receiver;
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        Log.e("Broadcast", "received a broadcast " + intent.getAction());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            Log.e("Broadcast", "received => " + bundle.toString());

            if (intent.getAction().equalsIgnoreCase("fr.telbezo.ipansement.BROADCAST_start")) {
                int total = bundle.getInt("totalTasks", 0);
                // A zero or missing total leaves the dialog hidden, so an empty run shows nothing.
                if(total > 0) {
                    if (progressDialog != null) {
                        //show progress dialog
                        progressDialog.show();
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("fr.telbezo.ipansement.BROADCAST_end")) {
                int dataStatus = bundle.getInt("DataStatus", 0);

                // 0 means the extra was missing; the service sends -1 or 1, so both failure and
                // success close the dialog and run the callback.
                if (dataStatus != 0) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if(callbackReceiver != null) {
                        callbackReceiver.onOperationEnded();
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("fr.telbezo.ipansement.BROADCAST_progress")) {

                int currentTask = bundle.getInt("currentTask", 0);
                int totalTasks = bundle.getInt("totalTasks", 0);

                // Updates are ignored while the dialog is hidden; max is set from each broadcast's
                // total before the current value.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMax(totalTasks);
                    progressDialog.setProgress(currentTask);
                }
            }
        }
    }

    /**
     * Implemented by the caller to react when an end broadcast with a nonzero DataStatus arrives.
     */
    public interface CallbackReceiver {
        void onOperationEnded();
    }
}

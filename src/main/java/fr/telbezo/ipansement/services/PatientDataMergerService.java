/*
 * Uploads locally changed patient records from a started service and reports progress through one
 * notification and three broadcasts. Each start command does one of three things: it stops the
 * service, or starts a new FullSynchronizer on a background thread when a network is available, or
 * reports an incomplete result when offline. The synchronizer queries unsaved patients, wounds,
 * documents and pictures and passes each row to a patientController create or update call. The row
 * is marked saved when that call's listener reports completion. The error flag, the currentTask
 * counter and the isSticky flag are fields shared by the synchronizer, the listeners and the
 * notification helpers.
 */
package fr.telbezo.ipansement.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.PatientWound;
import fr.telbezo.ipansement.models.WoundDocument;
import fr.telbezo.ipansement.models.WoundPicture;

import java.util.List;

public class PatientDataMergerService extends IntentService {
    /**
     * Log tag for most messages; onStartCommand logs under its own tag.
     */
    private final String TAG = "PatientDataService";

    Notification               notification;
    NotificationManager        notificationManager;
    Notification.Builder       notificationBuilder;
    /**
     * Fixed id, so every notify call replaces the one notification instead of adding another, and
     * cancel(notification_id) removes it.
     */
    final int notification_id = 1;
    /**
     * A constructor is required, and must call the super {@code IntentService(String)}
     * constructor with a name for the worker thread.
     */
    public PatientDataMergerService()
    {
        super("PatientDataMergerService");
    }

    @Override
    public void onCreate()
    {
        // The manager and builder must exist before onStartCommand runs, because it uses both,
        // even on the offline path.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        prepareNotification();

        Log.i(TAG, "Patient data merger Service started - Ready");
    }

    /**
     * Unused: the work is started from onStartCommand.
     */
    @Override protected void onHandleIntent(Intent intent)
    {

    }

    /**
     * True only while doInBackground is running; notificationDataChanged reads it to choose
     * ongoing or auto-cancel flags, and every end path resets it to false.
     */
    boolean isSticky = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system can pass a null intent when it restarts this START_STICKY service; that case
        // is treated like a start with no extras, so a new synchronization runs.
        Bundle parameters = intent != null ? intent.getExtras() : null;
        if (parameters != null) {
            Log.w("DataMergerSVC", "Received commands => " + parameters.toString());
            // A stopService extra of true ends the service without touching the synchronizer here;
            // onDestroy, which follows stopSelf, cancels it.
            if (parameters.getBoolean("stopService")) {
                isSticky = false;
                notificationManager.cancelAll();
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        if (isOnline(PatientDataMergerService.this)) {
            // Only the latest synchronizer is kept: the earlier one is interrupted, and its
            // onCancelled posts its own end broadcast.
            if(asyncSync != null) {
                asyncSync.cancel(true);
            }

            asyncSync = new FullSynchronizer();
            asyncSync.execute();
        }else{
            Log.i(TAG, "Cannot synchronize, device is offline");

            // On the offline path an end broadcast still goes out, so a receiver can close its
            // progress display; error is not reset, so DataStatus reports the previous run's
            // outcome.
            notificationBuilder.setProgress(0, 0, false);
            isSticky = false;
            notificationBuilder.setContentText("Synchronisation incomplète : une connexion internet est requise.");
            notificationDataChanged();

            //sendBroadcast new notification of end
            broadcastResponse();
        }
        // START_STICKY is returned on both the online and offline paths, so the system may restart
        // the service after killing it.
        return START_STICKY;
    }

    /**
     * Most recently started synchronizer, kept so that a new start or onDestroy can cancel it.
     */
    FullSynchronizer asyncSync;

    @Override
    public void onDestroy()
    {
        // cancel(true) interrupts the background thread; once doInBackground returns, onCancelled
        // runs instead of onPostExecute.
        if(asyncSync != null) {
            asyncSync.cancel(true);
        }
    }


    /**
     * Returns true when an active network exists and is connected or connecting; with no active
     * network the info is null and the result is false.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    //region ### Synchronization process ###
    boolean error = false;
    /**
     * Runs one full pass on the AsyncTask background thread and writes the service's shared error,
     * currentTask and isSticky fields.
     */
    private class FullSynchronizer extends AsyncTask<Void, Void, Void>
    {
        @Override protected Void doInBackground(Void... params)
        {
            // Counters and flags are reset at the start of each run, so progress starts from zero
            // and earlier failures do not carry over.
            currentTask = 0;
            error = false;
            isSticky = true;
            notificationBuilder.setContentText("Synchronisation en cours");
            notificationBuilder.setProgress(0, 0, false);
            notificationDataChanged();

            // All four lists are loaded before any upload, so the total computed below stays fixed
            // for the whole run.
            final List<Patient> toSync_patients         = searchForNotSyncPatients();
            final List<PatientWound> toSync_patientWounds   = searchForNotSyncPatientWounds();
            final List<WoundDocument> toSync_woundDocuments    = searchForNotSyncWoundDocuments();
            final List<WoundPicture> toSync_woundPictures = searchForNotSyncWoundPictures();

            //broadcast current synchronization size
            int total = countObjectsToSync(toSync_patients, toSync_patientWounds, toSync_woundDocuments, toSync_woundPictures);

            // Receivers get the total even when it is zero; SyncBroadcastReceiver only shows its
            // dialog when the total is positive.
            broadcastStart(total);

            // Order is patients, wounds, documents, pictures, then a retry of documents; each item
            // advances currentTask by one whatever its outcome.
            if(total > 0) {
                //update notification
                notificationBuilder.setProgress(total, currentTask, false);
                //broadcast progress info
                broadcastProgress(currentTask, total);

                //synchronize patients
                synchronizeData(toSync_patients, total);

                //synchronize patient wounds
                synchronizeData(toSync_patientWounds, total);

                //try synchronize folders
                synchronizeData(toSync_woundDocuments, total);

                //try synchronize pictures & documents
                synchronizeData(toSync_woundPictures, total);

                //retry synchronizing folders not synchronized
                List<WoundDocument> notSyncWoundDocumentsRetry = searchForNotSyncWoundDocuments();
                // Documents still flagged unsaved are sent again and also advance currentTask.
                // With 1 patient, 1 document still unsaved and 2 pictures, total is 1+1+4 = 6 and
                // currentTask ends at 1+1+2+1 = 5.
                synchronizeData(notSyncWoundDocumentsRetry, total);

                //updating as synchronization is ended
                if (!error) {
                    notificationBuilder.setProgress(0, 0, false);
                    notificationBuilder.setContentText("Synchronisation terminée");
                } else {
                    notificationBuilder.setProgress(0, 0, false);
                    notificationBuilder.setContentText("Synchronisation incomplète");
                }
            }else{
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText("Synchronisation terminée");
            }

            // Cleared before the last build, so the final notification gets auto-cancel flags
            // instead of ongoing ones.
            isSticky = false;

            notificationDataChanged();

            //sendBroadcast new notification of end
            broadcastResponse();

            return null;
        }

        /**
         * Runs on the main thread after cancel(true) once doInBackground has returned; it still
         * sends an end broadcast so a waiting receiver finishes, and it removes the notification.
         */
        @Override protected void onCancelled(Void result)
        {
            resetNotification();
            Log.e(TAG, "Synchronization aborted");
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText("Synchronisation terminée");
            isSticky = false;
            notificationDataChanged();
            notificationManager.cancel(notification_id);
            broadcastResponse();
        }
    }
    //endregion

    private void prepareNotification()
    {
        // The builder is created once and reused; later steps change its text and progress, and
        // notificationDataChanged builds a new Notification from it.
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder
                .setContentTitle("Synchonisation des dossiers")
                .setContentText("Synchronisation en cours")
                .setSmallIcon(R.drawable.mini_icon);
    }

    private void resetNotification()
    {
        // Progress (0, 0, false) hides the progress bar.
        notificationBuilder.setProgress(0, 0, false);
    }

    private void notificationDataChanged()
    {
        // build() is available from API 16; older versions fall back to getNotification().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.build();
        } else {
            //noinspection deprecation (needed for api compatibility & migration)
            notification = notificationBuilder.getNotification();
        }
        // Flags are set after building and overwrite the builder's output: ongoing and not
        // clearable during a run, dismissed on tap otherwise.
        if (isSticky) {
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }
        notificationManager.notify(notification_id, notification);
    }

    //region ### Synchronize seach ###
    private List<Patient> searchForNotSyncPatients()
    {
        // Only rows whose saved column is false; a completed upload sets saved to true, so those
        // rows drop out of later searches.
        return new Select().from(Patient.class).where("saved = ?", false).execute();
    }

    private List<PatientWound> searchForNotSyncPatientWounds()
    {
        return new Select().from(PatientWound.class).where("saved = ?", false).execute();
    }

    private List<WoundDocument> searchForNotSyncWoundDocuments()
    {
        return new Select().from(WoundDocument.class).where("saved = ?", false).execute();
    }

    private List<WoundPicture> searchForNotSyncWoundPictures()
    {
        // A picture is picked only when it is unsaved and its picture_url is NULL or shorter than
        // 5 characters; an unsaved picture with a longer URL is not uploaded here.
        return new Select().from(WoundPicture.class).where("saved = ? AND (picture_url IS NULL OR LENGTH(picture_url) < 5)", false).execute();
    }

    //endregion

    //region ### Synchronize handling ###

    int currentTask;
    /**
     * Dispatches each element by its runtime type to its upload method; the raw List lets one
     * method take all four result lists. Elements of any other type are skipped but still count as
     * a progress step.
     */
    private void synchronizeData(List data, int totalTasks){
        for(Object object : data){

            if(object instanceof Patient){
                synchronizePatient((Patient) object);
            }else if(object instanceof PatientWound){
                synchronizePatientWound((PatientWound) object);
            }else if(object instanceof WoundDocument){
                synchronizeWoundDocument((WoundDocument) object);
            }else if(object instanceof WoundPicture){
                synchronizeWoundPicture((WoundPicture) object);
            }

            //onTaskCompleted
            notificationBuilder.setProgress(totalTasks, ++currentTask, false);
            //broadcast progress info
            broadcastProgress(currentTask, totalTasks);
            // Every item posts one notification update and one progress broadcast, so n items
            // produce n progress broadcasts after the initial one.
            notificationDataChanged();
        }
    }


    private void synchronizePatient(final Patient p){
        // A positive db_id selects the remote update call; zero or a negative value selects the
        // remote create call.
        if(p.db_id > 0){
            //update
            App.appController.patientController.updateRemotePatient(false, p, new UpdateWithAuthListener() {
                @Override
                public void onUpdateCompleted()
                {
                    // saved is set and persisted in a transaction; in this service only this
                    // completion path sets saved, so a failed row stays in the next search.
                    ActiveAndroid.beginTransaction();
                    p.saved = true;
                    p.save();
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                }

                @Override
                public void onUpdateFailed(String errorMsg)
                {
                    // A failure only sets the shared error flag; the row stays unsaved and is
                    // picked up again on the next run.
                    error = true;
                }

                @Override
                public void onAuthenticationFailed() {
                    error = true;
                }
            });
        }else{
            //create
            App.appController.patientController.createRemotePatient(false, p, new UpdateWithAuthListener() {
                @Override
                public void onUpdateCompleted()
                {
                    ActiveAndroid.beginTransaction();
                    p.saved = true;
                    p.save();
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                }

                @Override
                public void onUpdateFailed(String errorMsg)
                {
                    error = true;
                }

                @Override
                public void onAuthenticationFailed() {
                    error = true;
                }
            });
        }
    }

    private void synchronizePatientWound(final PatientWound p){
        // Re-reads the row by its local id; pw, not p, is the object sent and marked saved.
        final PatientWound pw = new Select().from(PatientWound.class).where("id = "+p.getId()).executeSingle();
        Log.e("DataMerger", "patient wound : "+pw.getId()+" "+pw.name);
        // Same create-or-update choice on db_id as for patients.
        if(pw.db_id > 0){
            //update
            App.appController.patientController.updateRemotePatientWounds(false, pw, new UpdateWithAuthListener() {
                @Override
                public void onUpdateCompleted()
                {
                    ActiveAndroid.beginTransaction();
                    pw.saved = true;
                    pw.save();
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                }

                @Override
                public void onUpdateFailed(String errorMsg)
                {
                    error = true;
                }

                @Override
                public void onAuthenticationFailed() {
                    error = true;
                }
            });

        }else{
            //create
            App.appController.patientController.createRemotePatientWound(false, pw, new UpdateWithAuthListener() {
                @Override
                public void onUpdateCompleted()
                {
                    ActiveAndroid.beginTransaction();
                    pw.saved = true;
                    pw.save();
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                }

                @Override
                public void onUpdateFailed(String errorMsg)
                {
                    error = true;
                }

                @Override
                public void onAuthenticationFailed() {
                    error = true;
                }
            });
        }
    }

    private void synchronizeWoundDocument(final WoundDocument wd){
        // Re-reads the document by its local id, as for wounds, and uses that copy for the upload
        // and the saved flag.
        final WoundDocument woundDocument = new Select()
                .from(WoundDocument.class)
                .where("id = "+wd.getId())
                .executeSingle();

        if(woundDocument.db_id > 0){
            //update
            App.appController.patientController.updateRemoteWoundDocument(false, woundDocument, new UpdateWithAuthListener() {
                @Override
                public void onUpdateCompleted()
                {
                    ActiveAndroid.beginTransaction();
                    woundDocument.saved = true;
                    woundDocument.save();
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                }

                @Override
                public void onUpdateFailed(String errorMsg)
                {
                    error = true;
                }

                @Override
                public void onAuthenticationFailed() {
                    error = true;
                }
            });
        }else{
            //create
            App.appController.patientController.createRemoteWoundDocument(false, woundDocument, new UpdateWithAuthListener() {
                @Override
                public void onUpdateCompleted()
                {
                    ActiveAndroid.beginTransaction();
                    woundDocument.saved = true;
                    woundDocument.save();
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                }

                @Override
                public void onUpdateFailed(String errorMsg)
                {
                    error = true;
                }

                @Override
                public void onAuthenticationFailed() {
                    error = true;
                }
            });
        }
    }

    private void synchronizeWoundPicture(final WoundPicture wp){
        // Finds the document whose WoundPicture column points at this picture, matching on the
        // picture's local id. The upload needs that document.
        WoundDocument woundDocument = new Select()
                .from(WoundDocument.class)
                .innerJoin(WoundPicture.class).on("WoundPicture.id = WoundDocument.WoundPicture")
                .where("WoundPicture.id = ?", wp.getId())
                .executeSingle();

        // Without a matching document the picture is only logged: it stays unsaved, still counts
        // as one progress step, and is searched again on the next run.
        if(woundDocument != null) {

            // Pictures are only ever created here, never updated; the call also takes the service
            // as Context and the document found above.
            App.appController.patientController.createRemoteWoundPicture(true, this, wp, woundDocument, new UpdateWithAuthListener()
            {
                @Override
                public void onUpdateCompleted()
                {
                    ActiveAndroid.beginTransaction();
                    wp.saved = true;
                    wp.save();
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                }

                @Override
                public void onUpdateFailed(String errorMsg)
                {
                    error = true;
                }

                @Override
                public void onAuthenticationFailed() {
                    error = true;
                }
            });
        }else{
            Log.e(TAG, "Cannot upload picture : WoundDocument not found - maybe picture has not been changed (downloaded from website)");
        }
    }
    //endregion

    //region ### Synchronization info broadcasts ###
    private int countObjectsToSync(List<Patient> patients, List<PatientWound> patientWounds, List<WoundDocument> folders, List<WoundPicture> pictures){
        // Each picture counts twice. Example: 2 patients, 1 wound, 0 documents and 3 pictures give
        // 2+1+0+6 = 9.
        return patients.size()+patientWounds.size()+folders.size()+(pictures.size()*2);
    }

    private void broadcastStart(int totalTasks){
        Log.i(TAG, "Synchronization broadcast START");

        final Intent i = new Intent();
        // totalTasks lets a receiver decide whether to show a progress display at all.
        i.putExtra("totalTasks", totalTasks);
        i.setAction("fr.telbezo.ipansement.BROADCAST_start");
        sendBroadcast(i);
    }

    private void broadcastResponse(){
        Log.i(TAG, "Synchronization broadcast END");

        final Intent i = new Intent();
        // DataStatus is -1 after any failure and 1 otherwise, never 0, which is the default a
        // receiver reads when the extra is missing.
        i.putExtra("DataStatus", error ? -1 : 1);

        i.setAction("fr.telbezo.ipansement.BROADCAST_end");
        sendBroadcast(i);
        isSticky = false;
        // Also clears isSticky and cancels every notification from this manager, including the
        // status the caller has just posted.
        this.notificationManager.cancelAll();
    }

    private void broadcastProgress(int currentTask, int totalTasks){
        Log.i(TAG, "Synchronization broadcast PROGRESS : "+currentTask+"/"+totalTasks);

        final Intent i = new Intent();
        // currentTask counts finished items, including skipped and failed ones.
        i.putExtra("currentTask", currentTask);
        i.putExtra("totalTasks", totalTasks);

        i.setAction("fr.telbezo.ipansement.BROADCAST_progress");
        sendBroadcast(i);
    }
    //endregion
}

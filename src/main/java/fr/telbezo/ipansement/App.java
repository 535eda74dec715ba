package fr.telbezo.ipansement;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.models.Author;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.PatientWound;
import fr.telbezo.ipansement.models.User;
import fr.telbezo.ipansement.models.WoundAction;
import fr.telbezo.ipansement.models.WoundDocument;
import fr.telbezo.ipansement.models.WoundPicture;
import fr.telbezo.ipansement.utils.DataStoreFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application: holds the shared state (controller, logged-in user, stores, date formats) and the
 * session timeout. ActiveAndroid is initialised by DatabaseContentProvider, before onCreate.
 */
public class App extends Application {

    private static App instance;

    /** Position of the "Dossiers" tab (FragContainerFragment) in MainActivity. */
    private static final int PAGE_DOSSIERS = 5;

    public static ApplicationController appController;
    /** null while nobody is logged in. */
    public static User usr;
    public static DataStoreFactory dataStoreApp;
    public static DataStoreFactory dataStoreNewsCache;

    /** Server date-times; sdfBirthDate parses the date part of the same text. */
    public static SimpleDateFormat sdfJavaDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
    public static SimpleDateFormat sdfBirthDate = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
    public static SimpleDateFormat sdfdmy = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
    public static SimpleDateFormat sdfdmyhm = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
    /** Used inside file names, so no "/" nor ":". */
    public static SimpleDateFormat sdfdmyhmURL = new SimpleDateFormat("ddMMyyyy-HHmm", Locale.FRANCE);

    /** Sent as the User-Agent and secret-key headers by every NetworkClient. */
    public static String userAgent = "Pansement-Android/1.0";
    public static String userApiKey = "app-secret-key-placeholder";

    /** Session length in ms (max_session_duration minutes x 60000); 0 means no timeout. */
    public static long disconnectTimer;
    /** Time of the login, then of the last stamp; persisted as "currenttime_connection". */
    public static long currenttime_connection;
    /** True while the validation-code dialog is pending. */
    public static boolean isValidating;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dataStoreApp = new DataStoreFactory(this, "dataStoreApp", "Persistence for App");
        dataStoreNewsCache = new DataStoreFactory(this, "dataStoreNewsCache", "Persistence for News cache");
        appController = new ApplicationController(this);

        // Restores the session of a previous run.
        if (dataStoreApp.dataStoreGet("userData") != null) {
            try {
                usr = new User(new JSONObject(dataStoreApp.dataStoreGet("userData")), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            if (dataStoreApp.dataStoreGet("max_session_duration") != null)
                disconnectTimer = Long.parseLong(dataStoreApp.dataStoreGet("max_session_duration")) * 60 * 1000;
            if (dataStoreApp.dataStoreGet("currenttime_connection") != null)
                currenttime_connection = Long.parseLong(dataStoreApp.dataStoreGet("currenttime_connection"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new controller, so the listeners of the previous one are dropped.
     */
    public void resetAppController() {
        appController = new ApplicationController(this);
    }

    public FirebaseAnalytics getTracker() {
        return FirebaseAnalytics.getInstance(this);
    }

    /**
     * Records now as the last activity of the logged-in user. It is persisted, so the timeout
     * also holds after a restart.
     */
    public static void setStampTimer() {
        if (usr != null) {
            currenttime_connection = System.currentTimeMillis();
            dataStoreApp.dataStoreSet("currenttime_connection", String.valueOf(currenttime_connection));
        }
    }

    /**
     * Disconnects the user, with the security message, once the session has timed out.
     */
    public static void verifyStampTimer(Activity activity) {
        if (usr != null && mustDisconnectUser()) {
            disconnectUser(activity, true);
        }
    }

    /**
     * True when a user is set and more than disconnectTimer ms went by since the last stamp.
     */
    public static boolean mustDisconnectUser() {
        return usr != null && disconnectTimer > 0
                && System.currentTimeMillis() - currenttime_connection > disconnectTimer;
    }

    /**
     * Logs the user out (local data wiped) and goes back to the "Dossiers" tab of MainActivity,
     * which shows the security message when disconnected is true. An activity already finishing
     * has been disconnected: asking again would replace that start and its message.
     */
    public static void disconnectUser(Activity activity, boolean disconnected) {
        if (activity.isFinishing()) return;
        appController.userController.disconnectUser();

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("page", PAGE_DOSSIERS);
        intent.putExtra("disconnected", disconnected);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Removes the local patient records and their PDFs (syntheses in pdf/patient/, prescriptions
     * pdf/<name>_<first name>-<sdfdmyhmURL>.pdf). The catalogue and the guide PDFs stay.
     */
    public static void deleteDocuments() {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(WoundAction.class).execute();
            new Delete().from(WoundDocument.class).execute();
            new Delete().from(WoundPicture.class).execute();
            new Delete().from(PatientWound.class).execute();
            new Delete().from(Patient.class).execute();
            new Delete().from(Author.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        File pdfDir = new File(instance.getExternalFilesDir(null), "pdf");
        File[] patientFiles = new File(pdfDir, "patient").listFiles();
        if (patientFiles != null) {
            for (File f : patientFiles) {
                f.delete();
            }
        }
        File[] pdfFiles = pdfDir.listFiles();
        if (pdfFiles != null) {
            for (File f : pdfFiles) {
                if (f.isFile() && f.getName().matches(".*-\\d{8}-\\d{4}\\.pdf")) {
                    f.delete();
                }
            }
        }
        Log.i("App", "Patient documents deleted");
    }
}

/*
 * Robolectric tests of the account flow on the records tab, driven through the real activities
 * against the test server (server). Each test starts the app and logs in or fails to. It then
 * checks the visible result (alerts, views present or absent, activities finishing) and what the
 * server recorded, through server.state() or a direct HTTP call. Session tests move
 * App.currenttime_connection back past App.disconnectTimer to simulate elapsed time. The restart
 * test clears App's statics and reruns the application's onCreate.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.activities.MenuActivity;
import fr.telbezo.ipansement.activities.PatientCreateActivity;
import fr.telbezo.ipansement.activities.PatientWoundsListActivity;
import fr.telbezo.ipansement.activities.SplashActivity;
import fr.telbezo.ipansement.activities.UserActivity;
import fr.telbezo.ipansement.controllers.ApplicationController;

/** The account on the "Dossiers" tab: login, validation code, lost password, profile, session. */
public class AccountTest extends AppTestCase {

    /**
     * call() builds every request on this base, for example API + "user/connect" or API + "user?"
     * plus the session's auth data.
     */
    static final String API = "https://care-portal.example/api/v1/"; // the stand-in serves every path on each host

    /** A request to the stand-in from outside the app (another device, or a look at what it holds). */
    static JSONObject call(String method, String url, String json) throws Exception {
        // A plain HttpURLConnection goes around the app's own client and session. getInputStream
        // throws IOException on an error status, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Only calls with a body send one, as UTF-8 JSON; GET calls pass null.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            // The reply must be a JSON object, or JSONException fails the test.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String latestAlertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // This is null when no alert has been shown yet. String.valueOf turns a null message into
        // the text "null" rather than a null reference.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void connect(MainActivity main, String email, String pass) {
        ((EditText) main.findViewById(R.id.editLogin)).setText(email);
        ((EditText) main.findViewById(R.id.editPass)).setText(pass);
        // The click sends the login and its outcome comes later, which is why callers wait for a
        // dialog instead of asserting at once.
        main.findViewById(R.id.buttonConnect).performClick();
    }

    /** The profile entry of MainActivity's toolbar, tapped. */
    private static UserActivity openProfile(MainActivity main) {
        Toolbar bar = main.findViewById(R.id.my_toolbar);
        // The profile item may not be in the menu yet when the activity first shows, so the test
        // waits before triggering it.
        waitUntil("the profile entry", () -> bar.getMenu().findItem(R.id.action_profile) != null);
        bar.getMenu().performIdentifierAction(R.id.action_profile, 0);
        UserActivity user = open(main, UserActivity.class);
        // A non-empty name field is taken as the sign that the profile data has reached the form.
        waitUntil("the profile form", () -> ((EditText) user.findViewById(R.id.editUserName)).getText().length() > 0);
        return user;
    }

    @Test
    public void loginRefusals() {
        MainActivity main = recordsTab(startApp());
        // A well-formed address with a wrong password reaches the server, and the server's refusal
        // text is shown.
        connect(main, "claire.martin@example.fr", "mauvais");
        waitUntil("the server's message", () -> "Identifiants incorrects.".equals(latestAlertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Good credentials behind a refused address: nothing is sent, so no validation code is asked.
        connect(main, "claire.martin@", "pansement1");
        // The address check refuses before any request, so the alert is already there without
        // waiting.
        assertEquals("Veuillez saisir une adresse email valide.", latestAlertMessage());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // Half a second later, the latest dialog is still the refusal and the server holds no
        // validation mail, so no code was requested.
        settle(500);
        assertEquals(refused, ShadowDialog.getLatestDialog());
        assertFalse(server.state().contains("Code de validation"));
    }

    @Test
    public void validationCode() {
        MainActivity main = recordsTab(startApp());
        connect(main, "claire.martin@example.fr", "pansement1");
        waitUntil("the validation dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        // The server's state records the code issued for this login, 135790, which is entered
        // further down.
        assertTrue(server.state().contains("135790"));

        ((EditText) auth.findViewById(R.id.editAuthCode)).setText("000000");
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = auth.findViewById(R.id.textError);
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Code de validation incorrect.", error.getText().toString());
        assertTrue(auth.isShowing());
        assertNull(main.findViewById(R.id.btnMyPatients));

        ((EditText) auth.findViewById(R.id.editAuthCode)).setText("135790");
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the patients list", () -> main.findViewById(R.id.btnMyPatients) != null);
        assertFalse(auth.isShowing());
    }

    @Test
    public void lostPassword() {
        MainActivity main = recordsTab(startApp());
        main.findViewById(R.id.txtLostPwd).performClick();
        waitUntil("the lost-password dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.editEmail);
        TextView error = dialog.findViewById(R.id.textError);

        // A malformed address shows the error inside the dialog straight away. The server then
        // records no mail.
        email.setText("claire.martin");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Veuillez saisir une adresse email valide.", error.getText().toString());
        settle(300);
        assertFalse(server.state().contains("Mot de passe"));

        email.setText("claire.martin@example.fr");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer is a new alert replacing the form dialog, so the wait compares against the
        // form itself.
        waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("Un email vous a été envoyé pour réinitialiser votre mot de passe.", latestAlertMessage());
        assertFalse(dialog.isShowing());
        // The mail appears in the server's state as a JSON fragment holding recipient and subject.
        assertTrue(server.state().contains("{\"to\":\"claire.martin@example.fr\",\"subject\":\"Mot de passe oublié\""));
    }

    @Test
    public void profileIsSaved() throws Exception {
        // The form is filled from the logged-in account's stored profile.
        UserActivity user = openProfile(login(startApp()));
        EditText zip = user.findViewById(R.id.editUserPostalCode), city = user.findViewById(R.id.editUserCity);
        EditText adeli = user.findViewById(R.id.editUserAdeli), rpps = user.findViewById(R.id.editUserRPPS);
        assertEquals("Martin", ((EditText) user.findViewById(R.id.editUserName)).getText().toString());
        assertEquals("75001", zip.getText().toString());
        assertEquals("751234567", adeli.getText().toString());

        // Emptying the field leaves the city: the answer for the code it had comes too late to apply.
        zip.setText("");
        settle(1000);
        assertEquals("Paris", city.getText().toString());
        // The current latest alert is kept so that the wait below can tell when a new one, the
        // city choice, appears.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        zip.setText("13100");
        // A postal code shared by several towns opens a list. Item 1 is picked and written into
        // the field as name(code).
        waitUntil("the choice of city", () -> ShadowAlertDialog.getLatestAlertDialog() != form);
        assertEquals("Choix de la ville", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Le Tholonet(13100)", city.getText().toString());

        // With both identifiers empty, the save is refused with a message.
        adeli.setText("");
        rpps.setText("");
        user.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        assertEquals("Le numéro ADELI ou le numéro RPPS doit être renseigné.", latestAlertMessage());
        // Five digits break the exact nine-digit rule, and the activity stays open.
        adeli.setText("75123");
        user.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        assertEquals("Le numéro ADELI doit comporter exactement 9 chiffres", latestAlertMessage());
        assertFalse(user.isFinishing());

        // An RPPS number alone is enough: an empty ADELI with RPPS set passes validation.
        adeli.setText("");
        rpps.setText("10009998887");
        ((EditText) user.findViewById(R.id.editUserPhone)).setText("0611223344");
        user.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        // The activity finishing is the sign that the save was accepted.
        waitUntil("the profile saved", user::isFinishing);

        // The profile is read back from the server with the session's own auth parameters, so the
        // stored values are checked rather than the form.
        JSONObject kept = call("GET", API + "user?" + App.usr.getAuthData(), null).getJSONObject("user");
        assertEquals("0611223344", kept.getString("phone"));
        assertEquals("13100", kept.getString("postalCode"));
        assertEquals("Le Tholonet(13100)", kept.getString("city"));
        // The cleared ADELI is stored as an empty string.
        assertEquals("", kept.getString("adeli"));
        assertEquals("10009998887", kept.getString("rpps"));
    }

    @Test
    public void disconnectFromProfile() {
        UserActivity user = openProfile(login(startApp()));
        // Disconnecting returns to MainActivity with the login form and no profile menu entry, and
        // the profile screen finishes.
        user.findViewById(R.id.txtDisconnect).performClick();
        MainActivity main = open(user, MainActivity.class);
        waitUntil("the login", () -> main.findViewById(R.id.editLogin) != null);
        // Either no user object or one whose isLogged is false counts as logged out.
        assertFalse(App.usr != null && App.usr.isLogged);
        assertNull(((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_profile));
        assertTrue(user.isFinishing());
    }

    @Test
    public void userSurvivesRestart() {
        login(startApp());
        Context app = RuntimeEnvironment.getApplication();
        // The session is stored in the app's preferences as JSON with logged_in true. The restart
        // only means something once that write has happened.
        waitUntil("the session stored", () -> app.getSharedPreferences("dataStoreApp", Context.MODE_PRIVATE)
                .getString("userData", "").contains("\"logged_in\":true"));
        // A killed process loses its statics; Android then creates the application again.
        App.usr = null;
        App.appController = null;
        // Rerunning onCreate has to rebuild the cleared statics from the stored preferences.
        RuntimeEnvironment.getApplication().onCreate();
        forgetStarted();

        MainActivity main = recordsTab(startApp());
        // The records tab opens on the patients list with no login form, so the session was
        // restored.
        assertNotNull(main.findViewById(R.id.btnMyPatients));
        assertNull(main.findViewById(R.id.editLogin));
    }

    @Test
    public void sessionTimesOutOnThePatientsList() {
        // The login page replaces the list as soon as the tab comes back.
        MenuActivity menu = startApp();
        login(menu);
        menu.findViewById(R.id.wound_btn).performClick();
        // The tab activity is built from the intent the menu fired, and pager index 5 holds the
        // records.
        ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class, nextIntent(menu)).setup();
        ((ViewPager) tab.get().findViewById(R.id.pager)).setCurrentItem(5);
        waitUntil("the patients list", () -> tab.get().findViewById(R.id.btnMyPatients) != null);
        // The activity is paused and stopped first, so the resume below runs the return-to-app
        // path.
        tab.pause().stop();
        // The app is left aside for longer than the session lasts.
        App.currenttime_connection -= App.disconnectTimer + 60000;
        // Restart and resume bring the login back in place of the list.
        tab.restart().resume();
        waitUntil("the login", () -> tab.get().findViewById(R.id.editLogin) != null);
        assertNull(tab.get().findViewById(R.id.btnMyPatients));
        assertFalse(App.usr != null && App.usr.isLogged);
    }

    @Test
    public void sessionTimesOut() {
        MainActivity main = login(startApp());
        // A patient is created first so that the list has a row to open.
        PatientCreateActivity create = createPatient(main, "Durand", "Louise");
        waitUntil("the patient saved", create::isFinishing);
        View list = patientsView(main);
        list.findViewById(R.id.btnMyPatients).performClick();
        row(list.findViewById(R.id.recycler_view), 0).performClick();
        ActivityController<PatientWoundsListActivity> wounds =
                Robolectric.buildActivity(PatientWoundsListActivity.class, nextIntent(main)).setup();
        wounds.pause().stop();
        // The app is left aside for longer than the session lasts.
        App.currenttime_connection -= App.disconnectTimer + 60000;
        forgetStarted();
        wounds.restart().resume();

        // One disconnect, with the security message.
        Intent back = nextIntent(wounds.get());
        // The disconnect targets MainActivity's page 5, and no second activity follows, so the
        // disconnect happens only once.
        assertEquals(5, back.getIntExtra("page", -1));
        assertNull(shadowOf(wounds.get()).getNextStartedActivity());
        // MainActivity built from that intent shows the login and the security message.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        waitUntil("the login", () -> again.findViewById(R.id.editLogin) != null);
        assertEquals("Par mesure de sécurité, vous avez été déconnecté.", latestAlertMessage());
        assertFalse(App.usr != null && App.usr.isLogged);
    }

    @Test
    public void revokedSessionDisconnects() throws Exception {
        MainActivity main = login(startApp());
        // Signing in on another device gives the account a new secret: this one is refused (errno -5).
        call("POST", API + "user/connect", "{\"email\":\"claire.martin@example.fr\",\"password\":\"pansement1\"}");

        patientsView(main).findViewById(R.id.fabAdd).performClick();
        PatientCreateActivity create = open(main, PatientCreateActivity.class);
        ((EditText) create.findViewById(R.id.editName)).setText("Durand");
        ((EditText) create.findViewById(R.id.editFirstName)).setText("Louise");
        ((EditText) create.findViewById(R.id.editCity)).setText("Paris (75001)");
        // Saving the patient is the app's first authenticated call after the other login.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        waitUntil("the refusal", () -> "Identifiants incorrects.".equals(latestAlertMessage()));
        // The refusal clears App.usr entirely, not just its logged flag.
        assertNull(App.usr);
        forgetStarted();
        // Confirming the alert leads back to MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainActivity again = open(create, MainActivity.class);
        waitUntil("the login", () -> again.findViewById(R.id.editLogin) != null);
        // The refused patient never reached the server's data.
        assertFalse(server.state().contains("Durand"));
    }

    @Test
    public void splashAsksForPermissions() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage permissions are denied at start, so the splash screen has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.telbezo.ipansement");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // Under Robolectric, the permission request appears as a started activity carrying
        // ACTION_REQUEST_PERMISSIONS and the requested names.
        Intent ask = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Arrays.asList(storage),
                Arrays.asList(ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));

        // The controller held before the grant, used to check that the result callback ran init
        // again and replaced it.
        ApplicationController before = App.appController;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotSame("init ran again", before, App.appController);
        // After the grant, the splash screen goes on to the menu.
        MenuActivity menu = open(splash, MenuActivity.class);
        assertTrue(menu.findViewById(R.id.wound_btn).isShown());
        // The refresh that init started again ends too (the next test needs the task queue free).
        boolean[] ended = {false};
        // The listener sets the flag when the refresh ends, and the wait holds the test until
        // then.
        App.appController.addListener(() -> ended[0] = true);
        waitUntil("the second refresh", () -> ended[0]);
    }
}

/*
 * Drives the app through Robolectric against the backend server that the base class starts. Each
 * test logs in, then works one of these: the patients list, the create and edit screens, a
 * patient's wounds screen or the background merge service. It then checks the views and the
 * records the server holds, which held reads back as JSON. Helpers find rows and texts, wait for
 * alerts or the sync dialog, and fire a pull-to-refresh by calling the layout's listener directly.
 * waitUntil and settle let asynchronous work finish before each check, and tests that need other
 * seed data restart the server with restartServerOn before starting the app.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.activities.PatientAddWoundsActivity;
import fr.telbezo.ipansement.activities.PatientCaresListActivity;
import fr.telbezo.ipansement.activities.PatientCreateActivity;
import fr.telbezo.ipansement.activities.PatientWoundsListActivity;
import fr.telbezo.ipansement.models.PatientWound;
import fr.telbezo.ipansement.services.PatientDataMergerService;
import standin.BackendServer;

/**
 * Patients list, patient create/edit, a patient's wounds and the background sync, from the records tab.
 * The stand-in's data file holds one patient of julien.bernard whose wound is shared with claire.martin.
 */
public class PatientsTest extends AppTestCase {

    /** A pull on the list: the gesture ends in the layout's refresh listener (its spinner animation never ends here). */
    static void pull(View list) throws Exception {
        // Takes the refresh layout inside the list's view. The assertion matters because the
        // listener is called directly below and would run even with pulling turned off.
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeLayout);
        assertTrue("pull-to-refresh on", swipe.isEnabled());
        // The listener sits in a private field, so it is read by reflection. If the field is
        // renamed, getDeclaredField throws NoSuchFieldException and this helper fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle(1100); // the list starts its refresh after a second
        // Waiting only after the settle matters: before the delayed start, isRefreshing is still
        // false and this wait would pass at once.
        waitUntil("the refresh", () -> !swipe.isRefreshing());
    }

    /** Waits for an alert shown after `before`; returns it. */
    private static AlertDialog nextAlert(AlertDialog before) {
        // Compares by identity with the alert that was latest before the action, so an alert
        // already on screen is not taken for the new one. With a null before, any alert ends the
        // wait.
        waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Row `position` of a list, laid out. */
    private static View row(View root, int position) {
        // root can be a whole decor view; findViewById then returns the first recycler_view found
        // in its tree.
        return row((RecyclerView) root.findViewById(R.id.recycler_view), position);
    }

    private static int rows(View root) {
        // Counts the adapter's items, not the laid-out children, so rows scrolled off screen still
        // count.
        return ((RecyclerView) root.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The stand-in's records of one kind whose field has that value. */
    private List<JSONObject> held(String kind, String field, Object value) {
        try {
            // Parses the full server state on every call, so each poll inside waitUntil sees fresh
            // data.
            JSONArray all = new JSONObject(server.state()).getJSONArray(kind);
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < all.length(); i++)
                if (String.valueOf(value).equals(all.getJSONObject(i).optString(field))) found.add(all.getJSONObject(i));
            return found;
        } catch (org.json.JSONException e) {
            // JSON errors become assertion failures, so callers, including lambdas passed to
            // waitUntil, need not declare JSONException.
            throw new AssertionError(e);
        }
    }

    @Test
    public void patientsListTabsSearchAndRows() throws Exception {
        MainActivity main = login(startApp());
        View list = patientsView(main);
        pull(list);
        // Nothing of claire's own on the server; the patient shared with her is on the other tab.
        assertEquals(0, rows(list));
        // The shared tab filters the same list and shows the single shared patient.
        list.findViewById(R.id.btnSharedWithMe).performClick();
        assertEquals(1, rows(list));
        assertEquals("Lefebvre Odette", text(row(list, 0), R.id.textName));
        assertEquals("12/03/1941", text(row(list, 0), R.id.textBirth));

        EditText search = list.findViewById(R.id.etSearch);
        // Search filters as the text changes, with no submit. An absent name gives no row, while a
        // lower-case fragment of the first name still matches.
        search.setText("dupont");
        assertEquals(0, rows(list));
        search.setText("odet");
        assertEquals(1, rows(list));
        list.findViewById(R.id.btnMyPatients).performClick();
        assertEquals(0, rows(list));
        // Back on the shared tab, so that row 0 below is the shared patient.
        list.findViewById(R.id.btnSharedWithMe).performClick();

        // A row opens the patient's wounds, read from the server; the add button is the owner's only.
        row(list, 0).performClick();
        PatientWoundsListActivity wounds = open(main, PatientWoundsListActivity.class);
        // The wounds load asynchronously from the server, so the test waits for the single row
        // before reading it.
        waitUntil("the shared wound", () -> rows(wounds.getWindow().getDecorView()) == 1);
        assertEquals("Escarre talon gauche", text(row(wounds.getWindow().getDecorView(), 0), R.id.textName));
        // A shared patient's wounds screen hides the add button.
        assertEquals(View.GONE, wounds.findViewById(R.id.fabAdd).getVisibility());

        // Info and a long press open the edit screen on that patient.
        row(list, 0).findViewById(R.id.btnInfos).performClick();
        PatientCreateActivity edit = open(main, PatientCreateActivity.class);
        assertEquals("Lefebvre", text(edit.getWindow().getDecorView(), R.id.editName));
        assertEquals("Roux", text(edit.getWindow().getDecorView(), R.id.editNameBirth));
        row(list, 0).performLongClick();
        Intent longPress = nextIntent(main);
        assertEquals(PatientCreateActivity.class.getName(), longPress.getComponent().getClassName());
        // The defaults differ (0 and -1), so a missing extra on either intent cannot pass as
        // equal.
        assertEquals(edit.getIntent().getLongExtra("patient_id", 0), longPress.getLongExtra("patient_id", -1));
        // A finger held on the row, then lifted, opens the edit screen alone, not the wounds too.
        View held = row(list, 0);
        // Empties the started-activity queue, so the checks below see only what the held touch
        // starts.
        forgetStarted();
        long down = SystemClock.uptimeMillis();
        held.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding past the long-press timeout, with a margin, fires the long press before the
        // finger is lifted.
        settle(ViewConfiguration.getLongPressTimeout() + 300);
        held.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        settle(300);
        assertEquals(PatientCreateActivity.class.getName(), nextIntent(main).getComponent().getClassName());
        // Nothing else is queued: the release after the long press did not also count as a click
        // that opens the wounds screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rowOfAPatientWithoutBirthDateShowsNone() throws Exception {
        // The stand-in again, with a patient of claire's whose birth date is unknown.
        JSONObject data = RefreshTest.catalogue();
        // Copies the first seeded patient through its JSON text, so the changes below leave the
        // original entry in the array untouched.
        JSONObject patient = new JSONObject(data.getJSONArray("patients").getJSONObject(0).toString());
        patient.remove("birth");
        // Gives the copy id 2 and user_id 1, the logged-in user as createAndEditPatient also
        // assumes, and a new name; its birth field was removed above.
        data.getJSONArray("patients").put(patient.put("id", 2).put("user_id", 1).put("name", "Sansdate"));
        // The server restarts on this data before the app starts, so the first pull sees both
        // patients.
        restartServerOn(data);

        MainActivity main = login(startApp());
        View list = patientsView(main);
        pull(list);
        list.findViewById(R.id.btnSharedWithMe).performClick();
        // The shared row still shows its birth date, which shows the empty text below comes from
        // the missing field and not from a broken row.
        assertEquals("12/03/1941", text(row(list, 0), R.id.textBirth));
        // The same row, now for claire's patient, shows no birth date.
        list.findViewById(R.id.btnMyPatients).performClick();
        assertEquals("Sansdate Odette", text(row(list, 0), R.id.textName));
        // A missing birth date gives an empty text, not a placeholder.
        assertEquals("", text(row(list, 0), R.id.textBirth));
    }

    @Test
    public void listWithoutSharedPatients() throws Exception {
        JSONObject data = RefreshTest.catalogue();
        // An empty shares array leaves nothing shared with the user.
        data.put("shares", new JSONArray());
        restartServerOn(data);
        View list = patientsView(login(startApp()));
        pull(list);
        list.findViewById(R.id.btnSharedWithMe).performClick();
        assertEquals(0, rows(list));
    }

    @Test
    public void createAndEditPatient() throws Exception {
        MainActivity main = login(startApp());
        View list = patientsView(main);
        list.findViewById(R.id.fabAdd).performClick();
        // The spinner positions below map as follows. Sex 1 is saved as female. Metre 1 with
        // centimetre 65 gives 1.65. Weight position 64 - 35 = 29 gives 64, so that spinner starts
        // at 35. The DatePicker month counts from zero, so month 10 is saved as the eleventh
        // month.
        PatientCreateActivity create = open(main, PatientCreateActivity.class);
        ((EditText) create.findViewById(R.id.editName)).setText("Durand");
        ((EditText) create.findViewById(R.id.editFirstName)).setText("Louise");
        ((EditText) create.findViewById(R.id.editNameBirth)).setText("Martin");
        ((Spinner) create.findViewById(R.id.spinnerSex)).setSelection(1);
        ((Spinner) create.findViewById(R.id.editTailleMetre)).setSelection(1);
        ((Spinner) create.findViewById(R.id.editTailleCenti)).setSelection(65);
        ((Spinner) create.findViewById(R.id.editPoids)).setSelection(64 - 35);
        ((DatePicker) create.findViewById(R.id.datePicker)).updateDate(1948, 10, 5);
        // The city field looks the postal code up and offers the cities found.
        EditText city = create.findViewById(R.id.editCity);
        // Takes the latest alert before typing, so nextAlert waits for the list of cities that the
        // lookup opens.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        city.requestFocus();
        // Four digits of a postal code start the lookup; the server answers with two cities.
        city.setText("6900");
        AlertDialog cities = nextAlert(before);
        assertEquals(2, cities.getListView().getAdapter().getCount());
        assertEquals("Lyon(69002)", cities.getListView().getAdapter().getItem(1));
        // Picking the second entry writes its label into the field, while the saved record keeps
        // only the postal code from its parentheses.
        shadowOf(cities).clickOnItem(1);
        assertEquals("Lyon(69002)", city.getText().toString());
        // Calls the menu handler directly; the screen finishes after the save, which the wait
        // relies on.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        waitUntil("the patient saved", create::isFinishing);

        // User 1 owns only this new patient; the seeded patient has another owner.
        List<JSONObject> mine = held("patients", "user_id", 1);
        assertEquals(1, mine.size());
        JSONObject p = mine.get(0);
        assertEquals("Durand", p.getString("name"));
        assertEquals("Louise", p.getString("first_name"));
        assertEquals("Martin", p.getString("maiden_name"));
        assertEquals("female", p.getString("sex"));
        assertEquals("69002", p.getString("birth_postal_code"));
        assertEquals(1.65, p.getDouble("height"), 0.001);
        assertEquals(64, p.getDouble("weight"), 0.001);
        // Only the date part is compared, since the stored value can carry more after it.
        assertTrue(p.getString("birth").startsWith("1948-11-05"));

        // The list shows it; its info button edits it on the server.
        list.findViewById(R.id.btnMyPatients).performClick();
        assertEquals("Durand Louise", text(row(list, 0), R.id.textName));
        row(list, 0).findViewById(R.id.btnInfos).performClick();
        PatientCreateActivity edit = open(main, PatientCreateActivity.class);
        assertEquals("Louise", text(edit.getWindow().getDecorView(), R.id.editFirstName));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinnerSex)).getSelectedItemPosition());
        assertEquals("65", ((Spinner) edit.findViewById(R.id.editTailleCenti)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.editFirstName)).setText("Louise-Marie");
        ((Spinner) edit.findViewById(R.id.editTailleCenti)).setSelection(5);
        // Only the first name and the centimetres change. The checks after show that the postal
        // code, weight and birth survive the update, and that centimetre position 5 makes the
        // height 1.05.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        waitUntil("the patient updated", edit::isFinishing);
        mine = held("patients", "user_id", 1);
        assertEquals(1, mine.size());
        assertEquals("Louise-Marie", mine.get(0).getString("first_name"));
        assertEquals("69002", mine.get(0).getString("birth_postal_code"));
        assertEquals(64, mine.get(0).getDouble("weight"), 0.001);
        assertEquals(1.05, mine.get(0).getDouble("height"), 0.001);
        assertTrue(mine.get(0).getString("birth").startsWith("1948-11-05"));
    }

    @Test
    public void offlineCreateIsKeptAndSyncedOnceByTheService() throws Exception {
        MainActivity main = login(startApp());
        View list = patientsView(main);
        // The list asked for the background sync when it came on screen.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(start);
        assertEquals(PatientDataMergerService.class.getName(), start.getComponent().getClassName());

        // With the server failing, the new patient is stored locally and an alert says it will be
        // synced once the connection is back.
        server.setFailing(true);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PatientCreateActivity create = createPatient(main, "Petit", "Jean");
        AlertDialog alert = nextAlert(before);
        assertTrue(shadowOf(alert).getMessage().toString().contains("synchronisées lorsque la connexion sera rétablie"));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the screen closed", create::isFinishing);
        list.findViewById(R.id.btnMyPatients).performClick();
        assertEquals("Petit Jean", text(row(list, 0), R.id.textName));
        // The row comes from local storage, while the server holds no such patient.
        assertEquals(0, held("patients", "name", "Petit").size());

        // The service runs as Android runs it, the stand-in still down: the patient waits.
        ServiceController<PatientDataMergerService> service =
                Robolectric.buildService(PatientDataMergerService.class, start).create().startCommand(0, 1);
        // startCommand runs onStartCommand with start id 1; the progress dialog it shows is then
        // awaited until it closes.
        ProgressDialog progress = syncDialog();
        waitUntil("the end of the sync", () -> !progress.isShowing());
        // Its end reloads the list from the stand-in, still down: that answer comes first.
        settle(1500);
        assertEquals(0, held("patients", "name", "Petit").size());
        list.findViewById(R.id.btnSharedWithMe).performClick();
        // The shared tab is empty as well, because the reload after the sync found the server
        // down.
        assertEquals(0, rows(list));

        // Up again, the next start uploads it; its end reloads the list, which now holds the shared patient.
        server.setFailing(false);
        // Start id 2 goes to the same service instance, as repeated starts do on Android for a
        // service already running.
        service.startCommand(0, 2);
        waitUntil("the reloaded list", () -> rows(list) == 1);
        assertEquals("Lefebvre Odette", text(row(list, 0), R.id.textName));
        assertFalse(progress.isShowing());
        // Max and progress of 1 mean this run had exactly one pending item to send: the offline
        // patient.
        assertEquals(1, progress.getMax());
        assertEquals(1, progress.getProgress());
        assertEquals(1, held("patients", "name", "Petit").size());

        // Once synced, later runs send nothing more.
        service.startCommand(0, 3);
        settle(1500);
        assertEquals(1, held("patients", "name", "Petit").size());

        // An edit made while the stand-in is down waits too, and the next run sends it.
        server.setFailing(true);
        list.findViewById(R.id.btnMyPatients).performClick();
        row(list, 0).findViewById(R.id.btnInfos).performClick();
        PatientCreateActivity edit = open(main, PatientCreateActivity.class);
        ((EditText) edit.findViewById(R.id.editFirstName)).setText("Jeanne");
        before = ShadowAlertDialog.getLatestAlertDialog();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        // The alert about the delayed sync is confirmed without reading its text. The wait below
        // shows that start 4 sent the pending change.
        nextAlert(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the edit screen closed", edit::isFinishing);
        server.setFailing(false);
        service.startCommand(0, 4);
        waitUntil("the edit on the server", () -> held("patients", "first_name", "Jeanne").size() == 1);
        service.destroy();
    }

    /** Waits until the sync's progress dialog has been shown; returns it. */
    private static ProgressDialog syncDialog() {
        // Searches every dialog shown so far, not only the latest, so a dialog opened afterwards
        // does not hide the sync dialog.
        waitUntil("the sync dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (isSyncDialog(d)) return true;
            return false;
        });
        for (Dialog d : ShadowDialog.getShownDialogs()) if (isSyncDialog(d)) return (ProgressDialog) d;
        return null;
    }

    private static boolean isSyncDialog(Dialog d) {
        // Matched by type and by title. String.valueOf turns a null title into the text "null",
        // which fails the match.
        return d instanceof ProgressDialog && "Synchronisation des données".equals(String.valueOf(shadowOf(d).getTitle()));
    }

    /** Creates the patient, then opens its wounds from the "my patients" list. */
    private static PatientWoundsListActivity woundsOfANewPatient(MainActivity main, String name, String first) {
        PatientCreateActivity create = createPatient(main, name, first);
        waitUntil("the patient saved", create::isFinishing);
        View list = patientsView(main);
        // Assumes the new patient is row 0 of the owner's tab.
        list.findViewById(R.id.btnMyPatients).performClick();
        row(list, 0).performClick();
        return open(main, PatientWoundsListActivity.class);
    }

    @Test
    public void woundsCreateEditArchiveAndSend() throws Exception {
        MainActivity main = login(startApp());
        PatientWoundsListActivity wounds = woundsOfANewPatient(main, "Garnier", "Paul");
        View card = wounds.getWindow().getDecorView();
        // A new patient has no wounds, so the empty-list text appears once the load ends.
        waitUntil("the empty wounds list", () -> text(card, R.id.txtNoData).startsWith("Aucune plaie"));

        wounds.findViewById(R.id.fabAdd).performClick();
        PatientAddWoundsActivity add = open(wounds, PatientAddWoundsActivity.class);
        ((EditText) add.findViewById(R.id.editWoundName)).setText("Ulcère");
        ((EditText) add.findViewById(R.id.editWoundLocation)).setText("Jambe gauche");
        ((DatePicker) add.findViewById(R.id.datePicker)).updateDate(2024, 0, 10);
        // DatePicker month 0 is the first month, as the saved date check shows.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        waitUntil("the wound saved", add::isFinishing);
        List<JSONObject> held = held("patient_wounds", "name", "Ulcère");
        assertEquals(1, held.size());
        assertEquals("Jambe gauche", held.get(0).getString("location"));
        assertTrue(held.get(0).getString("date").startsWith("2024-01-10"));
        // The id is kept to follow this same record on the server through the rename and the
        // archiving below.
        long woundId = held.get(0).getLong("id");

        // Edited from the card's info button.
        wounds.findViewById(R.id.btnNow).performClick();
        assertEquals("Ulcère", text(row(card, 0), R.id.textName));
        row(card, 0).findViewById(R.id.btnInfos).performClick();
        PatientAddWoundsActivity edit = open(wounds, PatientAddWoundsActivity.class);
        assertEquals("Jambe gauche", text(edit.getWindow().getDecorView(), R.id.editWoundLocation));
        ((EditText) edit.findViewById(R.id.editWoundName)).setText("Ulcère veineux");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        waitUntil("the wound updated", edit::isFinishing);
        assertEquals(1, held("patient_wounds", "name", "Ulcère veineux").size());
        // The rename changes the same record instead of adding one: no record keeps the old name.
        assertEquals(0, held("patient_wounds", "name", "Ulcère").size());

        // The send button is not ready yet.
        wounds.findViewById(R.id.btnNow).performClick();
        // The send button only shows an alert with that message.
        row(card, 0).findViewById(R.id.btnSend).performClick();
        assertEquals("Cette fonctionnalité n'est pas encore disponible.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Archived from the card: the lists come back from the server, the wound on the archived tab.
        row(card, 0).findViewById(R.id.btnArchive).performClick();
        // Confirms the archiving in the alert; the wait then reads the flag on the server through
        // the kept id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the archive on the server", () -> held("patient_wounds", "id", woundId).get(0).optBoolean("is_archived"));
        waitUntil("the current tab emptied", () -> text(card, R.id.txtNoData).startsWith("Aucune plaie") && rows(card) == 0);
        wounds.findViewById(R.id.btnArchived).performClick();
        assertEquals(1, rows(card));
        // On the archived tab, the same button reads as unarchive and goes through the same
        // confirmation to clear the flag.
        assertEquals("Désarchiver", text(row(card, 0), R.id.btnArchive));
        row(card, 0).findViewById(R.id.btnArchive).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the wound back on the server", () -> !held("patient_wounds", "id", woundId).get(0).optBoolean("is_archived"));
        waitUntil("the archived tab emptied", () -> rows(card) == 0);
        wounds.findViewById(R.id.btnNow).performClick();
        assertEquals("Ulcère veineux", text(row(card, 0), R.id.textName));
        assertFalse(held("patient_wounds", "id", woundId).get(0).optBoolean("is_archived"));
    }

    @Test
    public void patientTheServerNoLongerHasIsPurgedWithItsWounds() throws Exception {
        MainActivity main = login(startApp());
        View list = patientsView(main);
        PatientWoundsListActivity wounds = woundsOfANewPatient(main, "Oubli", "Anne");
        wounds.findViewById(R.id.fabAdd).performClick();
        PatientAddWoundsActivity add = open(wounds, PatientAddWoundsActivity.class);
        ((EditText) add.findViewById(R.id.editWoundName)).setText("Brûlure");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        waitUntil("the wound saved", add::isFinishing);
        assertEquals(1, held("patient_wounds", "name", "Brûlure").size());
        // The wound is also stored locally in the ActiveAndroid table, which the purge below has
        // to empty.
        assertEquals(1, new Select().from(PatientWound.class).where("name = ?", "Brûlure").count());
        wounds.findViewById(R.id.btnNow).performClick();

        // The shared patient's wounds come from the server; this patient's wound stays stored.
        pull(list);
        list.findViewById(R.id.btnSharedWithMe).performClick();
        row(list, 0).performClick();
        PatientWoundsListActivity shared = open(main, PatientWoundsListActivity.class);
        waitUntil("the shared wound", () -> rows(shared.getWindow().getDecorView()) == 1);
        // The wound is still stored locally after the shared patient's wounds were read from the
        // server.
        assertEquals(1, new Select().from(PatientWound.class).where("name = ?", "Brûlure").count());
        list.findViewById(R.id.btnMyPatients).performClick();

        // A new server instance holds only its seeded records: the patient is gone there, the shared one is not.
        server.stop();
        // The new instance is assigned to the field, so later calls, held among them, read it.
        server = BackendServer.start();
        pull(list);
        assertEquals(0, rows(list));
        // The pull drops the patient the server no longer has, and its wound leaves local storage
        // with it.
        assertEquals(0, new Select().from(PatientWound.class).where("name = ?", "Brûlure").count());
        list.findViewById(R.id.btnSharedWithMe).performClick();
        assertEquals("Lefebvre Odette", text(row(list, 0), R.id.textName));

        // The wounds screen still shows the purged wound: the screens its card opens close at once
        // (Android resumes no activity that finishes in onCreate), and so does the patient's.
        View card = row(wounds.getWindow().getDecorView(), 0);
        card.findViewById(R.id.btnInfos).performClick();
        Intent edit = nextIntent(wounds);
        // Robolectric only records the started intents, so each one is built into its activity
        // here and taken through onCreate alone.
        assertTrue(Robolectric.buildActivity(PatientAddWoundsActivity.class, edit).create().get().isFinishing());
        card.findViewById(R.id.btnHistorique).performClick();
        assertTrue(Robolectric.buildActivity(PatientCaresListActivity.class, nextIntent(wounds)).create().get().isFinishing());
        // The card has no button for the patient screen, so its intent is made from the patient_id
        // carried by the wound's edit intent.
        Intent patient = new Intent(wounds, PatientCreateActivity.class).putExtra("patient_id", edit.getLongExtra("patient_id", 0));
        assertTrue(Robolectric.buildActivity(PatientCreateActivity.class, patient).create().get().isFinishing());
    }
}

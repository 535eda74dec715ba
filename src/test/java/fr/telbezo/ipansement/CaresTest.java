/*
 * Drives the app's screens under Robolectric, from launch and login down to a wound's card, then
 * works with that wound's cares: adding one with sizes, photo, tissue analysis and products,
 * editing it from the history, comments, shares, the PDF synthesis, and the cases where the server
 * is down or refuses. Most tests build their own patient and wound through woundCard, then check
 * both what the screens show and what the backend recorded, read back as JSON through state(). The
 * server's failing switch is turned on just before the step that must fail and off again so that
 * later calls succeed. Answers come from background work, so the helpers wait with waitUntil
 * instead of a single idle of the looper.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import fr.telbezo.ipansement.activities.CaresCommentActivity;
import fr.telbezo.ipansement.activities.CaresShareActivity;
import fr.telbezo.ipansement.activities.FullscreenPhotoActivity;
import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.activities.PatientAddCareActivity;
import fr.telbezo.ipansement.activities.PatientAddWoundsActivity;
import fr.telbezo.ipansement.activities.PatientCaresListActivity;
import fr.telbezo.ipansement.activities.PatientCreateActivity;
import fr.telbezo.ipansement.activities.PatientWoundAnalysisActivity;
import fr.telbezo.ipansement.activities.PatientWoundCareActivity;
import fr.telbezo.ipansement.activities.PatientWoundsListActivity;
import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.models.WoundDocument;
import fr.telbezo.ipansement.models.WoundPicture;
import fr.telbezo.ipansement.services.PatientDataMergerService;
import fr.telbezo.ipansement.utils.DatabaseContentProvider;
import fr.telbezo.ipansement.utils.NetworkClient;
import standin.BackendServer;

/** Cares of a wound, from its card: add and edit a care, history, comments, shares, synthesis. */
public class CaresTest extends AppTestCase {

    /** Lays the list out and taps a row (viewId 0) or a view of it (viewId -1: only the layout). */
    private static void tapRow(RecyclerView rv, int position, int viewId) {
        // row() measures and lays the list out on a 1080x1920 area first; without a layout the
        // list has no holder for the position and findViewHolderForAdapterPosition gives null.
        View row = row(rv, position);
        // A viewId of 0 clicks the whole row and a positive id clicks that child; -1 clicks
        // nothing, so only the layout is done, which rebinds the visible holders before a test
        // reads them.
        if (viewId >= 0) (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }

    /** Logs in, creates a patient and a wound through the screens; returns the patient's wounds list showing its card. */
    private PatientWoundsListActivity woundCard() {
        // Goes through start-up, the records tab and the validation code, so the first account is
        // connected and MainActivity shows its patients.
        MainActivity main = login(startApp());
        // Climbs the parents of the list's button until one of them holds the recycler view, which
        // is the patients page that also holds the add button.
        View patients = main.findViewById(R.id.btnMyPatients);
        while (patients.findViewById(R.id.recycler_view) == null) patients = (View) patients.getParent();
        patients.findViewById(R.id.fabAdd).performClick();
        PatientCreateActivity create = open(main, PatientCreateActivity.class);
        ((EditText) create.findViewById(R.id.editName)).setText("Durand");
        ((EditText) create.findViewById(R.id.editFirstName)).setText("Louise");
        ((EditText) create.findViewById(R.id.editCity)).setText("Paris (75001)");
        // The validate action is called directly with a fake menu item, because the toolbar's menu
        // is never tapped in these tests.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        // The screen only finishes once the patient is saved, so waiting for isFinishing puts the
        // save before the list is read.
        waitUntil("the patient saved", create::isFinishing);
        // Shows the tab of the user's own patients again, where the new patient is row 0.
        patients.findViewById(R.id.btnMyPatients).performClick();
        tapRow(patients.findViewById(R.id.recycler_view), 0, 0);
        // open checks that the row's tap started exactly this activity, then builds it with the
        // intent it was given.
        PatientWoundsListActivity wounds = open(main, PatientWoundsListActivity.class);
        wounds.findViewById(R.id.fabAdd).performClick();
        PatientAddWoundsActivity add = open(wounds, PatientAddWoundsActivity.class);
        ((EditText) add.findViewById(R.id.editWoundName)).setText("Ulcère");
        ((EditText) add.findViewById(R.id.editWoundLocation)).setText("Jambe gauche");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        waitUntil("the wound saved", add::isFinishing);
        // Switches the card list to its current wounds, where the new wound is row 0 for the
        // helpers that tap its buttons.
        wounds.findViewById(R.id.btnNow).performClick();
        return wounds;
    }

    /** Waits for a dialog shown after `before`. */
    private static AlertDialog dialogAfter(Dialog before) {
        // Compares with the dialog seen before the click so that an earlier dialog that is still
        // open is not taken, and waits for the new one to be showing.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // Each dialog awaited this way is an AlertDialog; any other kind would fail this cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Enters the sizes through the care screen's size dialog. */
    private static void enterSize(PatientAddCareActivity care, String length, String width, String depth) {
        // Kept before the click so that dialogAfter can tell the size dialog from what was already
        // on screen.
        Dialog before = ShadowDialog.getLatestDialog();
        care.findViewById(R.id.btnSize).performClick();
        AlertDialog size = dialogAfter(before);
        ((EditText) size.findViewById(R.id.editLength)).setText(length);
        ((EditText) size.findViewById(R.id.editWidth)).setText(width);
        ((EditText) size.findViewById(R.id.editDepth)).setText(depth);
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so textSize is updated before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a photo from the gallery: the picker answers with a small image file. */
    private static void pickPhoto(PatientAddCareActivity care) throws Exception {
        // A 40x30 JPEG is written into the screen's cache folder so that the picker's answer
        // points to a real file the app can read.
        File image = new File(care.getCacheDir(), "plaie.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", image);
        Dialog before = ShadowDialog.getLatestDialog();
        care.findViewById(R.id.btnPhoto).performClick();
        // The photo dialog offers a gallery choice; taking it starts a GET_CONTENT request,
        // checked below.
        dialogAfter(before).findViewById(R.id.fromGallery).performClick();
        Intent pick = nextIntent(care);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the result to the care screen for that request, as the gallery would, carrying the
        // file's Uri.
        shadowOf(care).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** Validates the care screen and waits until it closes. */
    private static void validate(Activity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        // The screen finishes only after its data is handled, so the caller may read the server's
        // state next.
        waitUntil("the screen closed", screen::isFinishing);
    }

    /**
     * The server gives its data as one JSON string; each call parses a fresh copy, so it reflects
     * everything handled so far.
     */
    private JSONObject state() throws JSONException {
        return new JSONObject(server.state());
    }

    /** From the wound card to a new care with its sizes entered. */
    private static PatientAddCareActivity newCare(PatientWoundsListActivity wounds) {
        // Taps the add-care button inside the first card, the wound that woundCard made.
        tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnAddCare);
        PatientAddCareActivity care = open(wounds, PatientAddCareActivity.class);
        // The depth is typed with a comma as its decimal mark; addCareWithPhotoAnalysisAndProducts
        // reads it back from the server as 1.5.
        enterSize(care, "4", "3", "1,5");
        return care;
    }

    /**
     * Any view passed here must be a TextView, or the cast fails.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void addCareWithPhotoAnalysisAndProducts() throws Exception {
        PatientAddCareActivity care = newCare(woundCard());
        ((DatePicker) care.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        // The expected text is formatted in the same default locale as the app, so the decimal
        // mark matches either way: 4 and 3 give "4.0 x 3.0 cm" with a dot; the depth is not shown.
        assertEquals(String.format("%.1f x %.1f cm", 4.0, 3.0), text(care.findViewById(R.id.textSize)));
        pickPhoto(care);

        // The analysis screen is started by the care screen and, once validated, hands its values
        // back to it.
        care.findViewById(R.id.btnAnalyse).performClick();
        PatientWoundAnalysisActivity analysis = open(care, PatientWoundAnalysisActivity.class);
        Dialog before = ShadowDialog.getLatestDialog();
        // Tapping the tissue block opens the dialog of tissue percentages.
        analysis.findViewById(R.id.llwoundStat).performClick();
        AlertDialog tissues = dialogAfter(before);
        ((EditText) tissues.findViewById(R.id.editBudding)).setText("60");
        ((EditText) tissues.findViewById(R.id.editFibrin)).setText("30");
        ((EditText) tissues.findViewById(R.id.editEpithelialisation)).setText("10");
        ((EditText) tissues.findViewById(R.id.editNecrosis)).setText("0");
        tissues.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The 60 typed for budding comes back on the screen as "60%".
        assertEquals("60%", text(analysis.findViewById(R.id.textBourgeonnement)));
        validate(analysis);

        care.findViewById(R.id.btnCare).performClick();
        PatientWoundCareActivity products = open(care, PatientWoundCareActivity.class);
        before = ShadowDialog.getLatestDialog();
        // Opens the product search dialog; typing a prefix of a name is enough to list matches.
        products.findViewById(R.id.btnProduct).performClick();
        AlertDialog search = dialogAfter(before);
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("Hydrocol P");
        // The first result's data view is tapped; the catalogue's match for the prefix typed is
        // the product then shown as chosen.
        tapRow(search.findViewById(R.id.listResults), 0, R.id.productData);
        assertEquals("Hydrocol Plus", text(products.findViewById(R.id.textProductName)));
        validate(products);

        // Validating the care sends the care and its photo; by the time the screen closes, both
        // are on the server.
        validate(care);
        JSONObject s = state();
        // Only one care and one picture exist in this test, so index 0 is each of them.
        JSONObject doc = s.getJSONArray("wound_documents").getJSONObject(0);
        JSONObject picture = s.getJSONArray("wound_pictures").getJSONObject(0);
        assertEquals(4, doc.getDouble("length"), 0);
        assertEquals(3, doc.getDouble("width"), 0);
        assertEquals(1.5, doc.getDouble("depth"), 0);
        // DatePicker counts months from zero, so month index 2 set above is the third month;
        // startsWith is used because a time follows the day.
        assertTrue(doc.getString("date").startsWith("2024-03-05"));
        assertEquals(60, doc.getDouble("budding_percent"), 0);
        assertEquals(30, doc.getDouble("fibrin_percent"), 0);
        // Product id 1 is the catalogue product picked through the search.
        assertEquals(1, doc.getLong("product_id"));
        // The care is linked to the picture by the id the server gave the picture.
        assertEquals(picture.getLong("id"), doc.getLong("wound_picture_id"));
        // A size above zero shows that the file's bytes reached the server.
        assertTrue(picture.getLong("size") > 0);
    }

    @Test
    public void historyListsCaresOpensPhotoAndEditsCare() throws Exception {
        PatientWoundsListActivity wounds = woundCard();
        PatientAddCareActivity care = newCare(wounds);
        pickPhoto(care);
        validate(care);

        // The history button of the first card opens the list of that wound's cares.
        tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnHistorique);
        PatientCaresListActivity history = open(wounds, PatientCaresListActivity.class);
        RecyclerView rv = history.findViewById(R.id.recycler_view);
        // The list is hidden while it loads, so both its visibility and its count are awaited.
        waitUntil("the cares listed", () -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 1);

        tapRow(rv, 0, R.id.imagePatientWound);
        FullscreenPhotoActivity photo = open(history, FullscreenPhotoActivity.class);
        // The full-screen photo would close itself if it had nothing to show; still open means it
        // got the care's picture.
        assertFalse(photo.isFinishing());

        // Tapping a history row opens the same care screen in edit mode.
        tapRow(rv, 0, 0);
        PatientAddCareActivity edit = open(history, PatientAddCareActivity.class);
        // The edit screen shows the sizes saved for the care.
        assertEquals(String.format("%.1f x %.1f cm", 4.0, 3.0), text(edit.findViewById(R.id.textSize)));
        enterSize(edit, "5", "3", "1");
        validate(edit);
        JSONArray docs = state().getJSONArray("wound_documents");
        // Still one document: the edit updates the care on the server instead of adding one.
        assertEquals(1, docs.length());
        assertEquals(5, docs.getJSONObject(0).getDouble("length"), 0);
        assertEquals(1, docs.getJSONObject(0).getDouble("depth"), 0);
    }

    @Test
    public void anotherAuthorsCareIsReadOnly() throws Exception {
        // julien.bernard, on his device, adds a care to his wound that is shared with claire.martin.
        String auth = ",\"user_id\":2,\"user_secret\":\"" + AccountTest.call("POST", AccountTest.API + "user/connect",
                "{\"email\":\"julien.bernard@example.fr\",\"password\":\"pansement2\"}").getString("user_secret") + "\"";
        // The second account connects directly through the API: connect returns its secret,
        // validate with the code returns a token, and both are appended to each later body as auth
        // fields.
        auth += ",\"auth_token\":\"" + AccountTest.call("POST", AccountTest.API + "user/validate",
                "{\"auth_password\":\"482915\"" + auth + "}").getJSONObject("auth_token").getString("value") + "\"";
        // The care is posted for wound 1, which the server's data shares with the first account.
        AccountTest.call("POST", AccountTest.API + "wound_document", "{\"wound_document\":{\"patient_wound_id\":1,\"date\":\"2024-02-01 10:00:00\"}" + auth + "}");

        MainActivity main = login(startApp());
        // The list is pulled before the shared tab is chosen so that the shared patient is loaded.
        PatientsTest.pull(patientsView(main));
        patientsView(main).findViewById(R.id.btnSharedWithMe).performClick();
        tapRow(patientsView(main).findViewById(R.id.recycler_view), 0, 0);
        PatientWoundsListActivity wounds = open(main, PatientWoundsListActivity.class);
        RecyclerView card = wounds.findViewById(R.id.recycler_view);
        // The card of the shared wound loads in the background.
        waitUntil("the shared wound", () -> card.getAdapter().getItemCount() == 1);
        tapRow(card, 0, R.id.btnHistorique);
        PatientCaresListActivity history = open(wounds, PatientCaresListActivity.class);
        RecyclerView rv = history.findViewById(R.id.recycler_view);
        waitUntil("julien's care", () -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 1);
        tapRow(rv, 0, 0);
        // The care opens from the history and its products button is tapped; Robolectric keeps one
        // list of started activities for the application, so the products screen is found through
        // the history.
        open(history, PatientAddCareActivity.class).findViewById(R.id.btnCare).performClick();
        PatientWoundCareActivity care = open(history, PatientWoundCareActivity.class);
        // His care's products and actions are read-only for her.
        assertFalse(care.findViewById(R.id.btnProduct).isEnabled());
        assertFalse(care.findViewById(R.id.selectedActions).isEnabled());
    }

    @Test
    public void historyAfterARestartAndOnANewDevice() throws Exception {
        PatientWoundsListActivity wounds = woundCard();
        // One care is added and saved; each pass below must show it with its author.
        validate(newCare(wounds));
        // The care as stored here, then after a restart with the stand-in down, then as on a new device.
        for (int pass = 0; pass < 3; pass++) {
            // Pass 1 drops the static database and creates the provider again, as after a restart,
            // with the server failing, so only what the device kept can be shown.
            if (pass == 1) {
                Field db = ActiveAndroid.class.getDeclaredField("database");
                db.setAccessible(true);
                db.set(null, null);
                Robolectric.setupContentProvider(DatabaseContentProvider.class, "fr.telbezo.ipansement");
                server.setFailing(true);
            }
            // Pass 2 brings the server back and deletes the cares kept on the device, so the
            // history must come only from the server, as on a new device.
            if (pass == 2) {
                server.setFailing(false);
                new Delete().from(WoundDocument.class).execute();
            }
            tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnHistorique);
            // Each pass opens a new history screen, so each reloads its cares.
            RecyclerView rv = open(wounds, PatientCaresListActivity.class).findViewById(R.id.recycler_view);
            // The author comes with the server's copy.
            waitUntil("the care's author", () -> rv.getAdapter().getItemCount() == 1
                    && text(row(rv, 0).findViewById(R.id.textAuthor)).equals("Martin Claire"));
        }
    }

    @Test
    public void reusedRowsShowTheirOwnCareAndWound() throws Exception {
        PatientWoundsListActivity wounds = woundCard();
        PatientAddCareActivity care = newCare(wounds);
        ((DatePicker) care.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
        pickPhoto(care);
        validate(care);
        // Unlike open, the controller is kept here so that the history can be paused and resumed
        // later to reload.
        tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnHistorique);
        ActivityController<PatientCaresListActivity> screen =
                Robolectric.buildActivity(PatientCaresListActivity.class, nextIntent(wounds)).setup();
        PatientCaresListActivity history = screen.get();
        RecyclerView rv = history.findViewById(R.id.recycler_view);
        waitUntil("the care listed", () -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 1);
        // Only the end of the author's name is checked.
        assertTrue(text(row(rv, 0).findViewById(R.id.textAuthor)).endsWith("Claire"));

        // A newer care kept on the device, the server down, has neither photo nor author; back on the
        // history it takes the first row.
        history.findViewById(R.id.fabAdd).performClick();
        PatientAddCareActivity offline = open(history, PatientAddCareActivity.class);
        // Sizes for a second care, entered from the history's own add button.
        enterSize(offline, "2", "2", "0");
        // With the server failing, validating the care keeps it on the device and shows the sync
        // error dialog, whose positive button is tapped.
        server.setFailing(true);
        Dialog before = ShadowDialog.getLatestDialog();
        offline.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pausing and resuming the history makes it reload, now with the care kept on the device.
        screen.pause().resume();
        waitUntil("both cares listed", () -> rv.getAdapter().getItemCount() == 2);
        // The care kept on the device has no author yet, so its row shows an empty author.
        assertEquals("", text(row(rv, 0).findViewById(R.id.textAuthor)));
        // Clears the activities started so far, so the check below sees only what this tap starts.
        forgetStarted();
        row(rv, 0).findViewById(R.id.imagePatientWound).performClick();
        // A care with no photo starts nothing when its picture is tapped.
        assertNull(shadowOf(history).getNextStartedActivity());
        server.setFailing(false);

        // The wound with the photo is archived and a new one, with no care, is added: the one card
        // shows one then the other.
        RecyclerView cards = wounds.findViewById(R.id.recycler_view);
        // Archives the wound of the first card and confirms in the alert dialog.
        tapRow(cards, 0, R.id.btnArchive);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With its only wound archived, the current tab has no card left.
        waitUntil("the current tab emptied", () -> cards.getAdapter().getItemCount() == 0);
        wounds.findViewById(R.id.fabAdd).performClick();
        PatientAddWoundsActivity add = open(wounds, PatientAddWoundsActivity.class);
        ((EditText) add.findViewById(R.id.editWoundName)).setText("Brûlure");
        validate(add);
        // The archived tab is shown and laid out, so the holder is bound to the archived wound
        // that has the photo.
        wounds.findViewById(R.id.btnArchived).performClick();
        tapRow(cards, 0, -1);
        // Back on the current tab the holder is reused for the new wound, which must show its own
        // name and no photo of the archived one.
        wounds.findViewById(R.id.btnNow).performClick();
        assertEquals("Brûlure", text(row(cards, 0).findViewById(R.id.textName)));
        forgetStarted();
        row(cards, 0).findViewById(R.id.imagePatientWound).performClick();
        // The new wound has no care, so tapping its picture starts nothing.
        assertNull(shadowOf(wounds).getNextStartedActivity());
    }

    @Test
    public void commentsListAndSend() throws Exception {
        PatientWoundsListActivity wounds = woundCard();
        tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnComment);
        CaresCommentActivity comments = open(wounds, CaresCommentActivity.class);
        // The empty state's text shows once the comments have loaded and none exist.
        waitUntil("the empty list", () -> text(comments.findViewById(R.id.txtNoData)).equals("Aucun commentaire n'est enregistré"));

        ((EditText) comments.findViewById(R.id.editComment)).setText("   ");
        comments.findViewById(R.id.btnSend).performClick();
        // After half a second the server still has no comment: a message of spaces only is not
        // sent.
        settle(500);
        assertEquals(0, state().getJSONArray("comments").length());

        ((EditText) comments.findViewById(R.id.editComment)).setText("Plaie propre, pansement refait.");
        comments.findViewById(R.id.btnSend).performClick();
        RecyclerView rv = comments.findViewById(R.id.recycler_view);
        // The list is hidden while it loads; after the send it shows exactly the one comment.
        waitUntil("the comment listed", () -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 1);
        assertEquals("Plaie propre, pansement refait.", state().getJSONArray("comments").getJSONObject(0).getString("message"));
        // Same layout as row(), done here before reading the first holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        assertEquals("Plaie propre, pansement refait.", text(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textMessage)));
        // The input is emptied once the comment is sent.
        assertEquals("", text(comments.findViewById(R.id.editComment)));
    }

    /** Searches a practitioner in ShareDialog; returns the dialog. */
    private static AlertDialog searchPractitioner(CaresShareActivity shares, String email) {
        Dialog before = ShadowDialog.getLatestDialog();
        shares.findViewById(R.id.fabAdd).performClick();
        // The add button opens the search dialog; its text field takes the e-mail and the positive
        // button starts the search, while the dialog stays open to list the results.
        AlertDialog dialog = dialogAfter(before);
        ((EditText) dialog.findViewById(R.id.editAuthCode)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void sharesListAddAndRemove() throws Exception {
        PatientWoundsListActivity wounds = woundCard();
        tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnPartage);
        CaresShareActivity shares = open(wounds, CaresShareActivity.class);
        RecyclerView rv = shares.findViewById(R.id.recycler_view);
        // Before any share the list holds only the owner's row.
        waitUntil("the owner row", () -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 1);
        tapRow(rv, 0, -1);
        View owner = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Martin Claire", text(owner.findViewById(R.id.textName)));
        assertEquals(View.VISIBLE, owner.findViewById(R.id.textOwner).getVisibility());

        // No practitioner with that e-mail: the dialog says so and nothing is shared.
        AlertDialog none = searchPractitioner(shares, "personne@example.fr");
        // With no match, the dialog's not-found text is shown, with the message asserted below.
        waitUntil("the search answer", () -> none.findViewById(R.id.textNotFound).getVisibility() == View.VISIBLE);
        assertEquals("Veuillez vérifier votre connexion à internet.", text(none.findViewById(R.id.textNotFound)));
        // The negative button closes the search without sharing.
        none.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        AlertDialog search = searchPractitioner(shares, "julien.bernard@example.fr");
        RecyclerView found = search.findViewById(R.id.listResults);
        waitUntil("the practitioner found", () -> found.getAdapter().getItemCount() == 1);
        Dialog before = ShadowDialog.getLatestDialog();
        // Tapping the practitioner found asks for confirmation in a new dialog.
        tapRow(found, 0, R.id.itemPractician);
        dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the share listed", () -> rv.getAdapter().getItemCount() == 2);
        // The server's data already holds one share, so the new one is index 1; the test expects
        // its wound id to be 2.
        JSONObject share = state().getJSONArray("shares").getJSONObject(1);
        assertEquals(2, share.getLong("user_id"));
        assertEquals(2, share.getLong("patient_wound_id"));

        before = ShadowDialog.getLatestDialog();
        // After the share is added it is row 0 and the owner row 1; the revoke button of row 0
        // asks for confirmation.
        tapRow(rv, 0, R.id.btnrevoke);
        dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Revoking flags the share on the server with removal_request rather than deleting it.
        waitUntil("the removal requested", () -> {
            try {
                return state().getJSONArray("shares").getJSONObject(1).getBoolean("removal_request");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        // Each try lays the list out again, so the row is rebound once the app has marked it
        // pending.
        waitUntil("the row marked", () -> {
            tapRow(rv, 0, -1);
            return rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textRemoval).getVisibility() == View.VISIBLE;
        });

        // The pending row's holder, reused for the owner's row as a scroll would, is neither tinted nor told as pending.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // A holder of view type 0 is made here, outside the list's own pool.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(reused, 0);
        // Bound first to the pending row, then to the owner row, as a scroll would reuse it.
        adapter.bindViewHolder(reused, 1);
        assertEquals("Martin Claire", text(reused.itemView.findViewById(R.id.textName)));
        // A null background shows the pending tint was cleared when the holder was bound again.
        assertNull(reused.itemView.getBackground());
        before = ShadowDialog.getLatestDialog();
        reused.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the reused owner row opens no dialog, so the latest one is still the one seen
        // before.
        assertSame(before, ShadowDialog.getLatestDialog());

        // Rotated while the search is open, the dialog comes back without its listener: it closes.
        shares.findViewById(R.id.fabAdd).performClick();
        // No dialog has opened since `before`, so this waits for the new search dialog.
        dialogAfter(before);
        // Recreating the activity as a rotation does brings the dialog back without its listener;
        // the app closes it.
        shares.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareGrantFailureIsShown() throws Exception {
        PatientWoundsListActivity wounds = woundCard();
        tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnPartage);
        AlertDialog search = searchPractitioner(open(wounds, CaresShareActivity.class), "julien.bernard@example.fr");
        RecyclerView found = search.findViewById(R.id.listResults);
        waitUntil("the practitioner found", () -> found.getAdapter().getItemCount() == 1);
        Dialog before = ShadowDialog.getLatestDialog();
        // Tapping the result closes the search dialog and asks for confirmation of the grant.
        tapRow(found, 0, R.id.itemPractician);
        // The grant fails after the search dialog closed: the error still shows.
        server.setFailing(true);
        // The server fails only for the confirmed grant, so its error comes after the search
        // dialog has closed.
        dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error is awaited as the message of the latest dialog, which must exist and hold the
        // expected text.
        waitUntil("the grant's error", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "Impossible d'ajouter ce praticien.".equals(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))));
    }

    @Test
    public void practitionerFoundByAnAddressWithAPlus() throws Exception {
        JSONObject data = RefreshTest.catalogue();
        // The second user's e-mail is changed to one holding a plus before the server is started
        // again on that data.
        data.getJSONArray("users").getJSONObject(1).put("email", "julien.bernard+plaies@example.fr");
        restartServerOn(data);
        PatientWoundsListActivity wounds = woundCard();
        tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnPartage);
        // The search must still match the address with its plus kept.
        AlertDialog search = searchPractitioner(open(wounds, CaresShareActivity.class), "julien.bernard+plaies@example.fr");
        RecyclerView found = search.findViewById(R.id.listResults);
        waitUntil("the practitioner found", () -> found.getAdapter().getItemCount() == 1);
    }

    @Test
    public void synthesisIsDownloadedAndOpened() throws Exception {
        PatientWoundsListActivity wounds = woundCard();
        tapRow(wounds.findViewById(R.id.recycler_view), 0, R.id.btnSynth);
        // Several activities may be started after the tap; explicit intents are skipped until one
        // with no component, the PDF viewer.
        Intent viewer = nextIntent(wounds);
        // The menu's interstitial ad may be started in between.
        while (viewer.getComponent() != null) viewer = nextIntent(wounds);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file is found under the app's external files folder, in pdf/patient, by the last
        // segment of the viewer's Uri.
        File pdf = new File(wounds.getExternalFilesDir(null), "pdf/patient/" + viewer.getData().getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the binary file can be read as text to check
        // its "%PDF" header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void photoRetakenOfflineIsSentWithItsCare() throws Exception {
        PatientAddCareActivity care = newCare(woundCard());
        // A photo, then another that replaces it, while the server is down.
        pickPhoto(care);
        // The second pick replaces the first photo, yet both pictures are kept on the device.
        pickPhoto(care);
        // Validation fails on the down server; the sync error is accepted and the care waits on
        // the device.
        server.setFailing(true);
        Dialog before = ShadowDialog.getLatestDialog();
        care.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        server.setFailing(false);

        // The sync service sends the care with the photo it shows.
        Robolectric.buildService(PatientDataMergerService.class).create().startCommand(0, 1);
        // A one-item array lets the lambda hand the picture id out of the wait.
        long[] linked = new long[1];
        waitUntil("the care's photo on the server", () -> {
            try {
                JSONObject doc = state().getJSONArray("wound_documents").optJSONObject(0);
                // optJSONObject gives null while no care exists yet and optLong gives 0 while the
                // care has no picture, so the wait goes on in both cases.
                return doc != null && (linked[0] = doc.optLong("wound_picture_id")) > 0;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        // Ordered by id, the second picture is the photo taken last, the one the care showed.
        List<WoundPicture> pictures = new Select().from(WoundPicture.class).orderBy("id").execute();
        // The care sent must point to the server id of that last photo, not the one it replaced.
        assertEquals(pictures.get(1).db_id, linked[0]);
    }

    @Test
    public void uploadRefusedOrUnreadableReplyFails() throws Exception {
        // The client's own calls: through the screens a refused photo shows the same error either way.
        NetworkClient client = new NetworkClient(RuntimeEnvironment.getApplication(), "https://care-portal.example/");
        // A thread-safe list, so answers added from whichever thread the client calls back on are
        // seen by the wait loop.
        List<String> answers = new CopyOnWriteArrayList<>();
        RequestListener listener = new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject data) {
                answers.add("completed");
            }

            @Override
            public void onRequestFailed() {
                answers.add("failed");
            }
        };
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plaie.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        server.setFailing(true);
        // With the server failing, the multipart upload must report failure.
        client.requestPostMultipart("api/v1/wound_picture", photo, listener);
        waitUntil("the upload's answer", () -> answers.size() == 1);
        server.setFailing(false);
        // Answered 200 with an image, not JSON.
        client.requestPostCompat(true, "files/plaie.png", new JSONObject(), listener);
        // A reply of status 200 whose body is an image, not JSON, must also be reported as
        // failure.
        waitUntil("the post's answer", () -> answers.size() == 2);
        // Both calls ended in failure, in the order they were made.
        assertEquals(List.of("failed", "failed"), answers);
    }

    @Test
    public void careWithoutPhotoIsSentAndRefusalShowsSyncError() throws Exception {
        PatientWoundsListActivity wounds = woundCard();
        validate(newCare(wounds));
        JSONObject s = state();
        assertEquals(1, s.getJSONArray("wound_documents").length());
        // A care saved with no photo has no picture field on the server at all.
        assertFalse(s.getJSONArray("wound_documents").getJSONObject(0).has("wound_picture_id"));

        PatientAddCareActivity care = newCare(wounds);
        // The second care is validated with the server failing, so it is not sent and the sync
        // error is shown.
        server.setFailing(true);
        Dialog before = ShadowDialog.getLatestDialog();
        care.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        AlertDialog error = dialogAfter(before);
        assertEquals("Vous devez être connecté à internet pour modifier ces données. Elles seront synchronisées lorsque la connexion sera rétablie.",
                shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the error closes the care screen.
        assertTrue(care.isFinishing());
        server.setFailing(false);
        // The server still holds only the first care; the second was not sent.
        assertEquals(1, state().getJSONArray("wound_documents").length());
    }

    @Test
    public void careTheServerRefusesStaysToSend() throws Exception {
        PatientAddCareActivity care = newCare(woundCard());
        // A new server instance no longer holds the wound: it answers the care with success false.
        server.stop();
        // A fresh server instance starts on its initial data, without the wound made by this test.
        server = BackendServer.start();
        Dialog before = ShadowDialog.getLatestDialog();
        care.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        // The refusal is shown in a dialog and accepted like the sync error.
        dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(care.isFinishing());
        // The care refused by the server stays on the device marked as not saved, to be sent
        // later.
        assertFalse(new Select().from(WoundDocument.class).<WoundDocument>executeSingle().saved);
    }
}

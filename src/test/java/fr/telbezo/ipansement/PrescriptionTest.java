/*
 * Each test builds a new patient through the UI: a postal-code city and a birth date making the
 * patient 39. It then opens the patient's wounds screen and, from there, the prescription screen.
 * Helpers wait for the dialog holding a given view or for an alert's message, and add a product
 * through the floating button's dialog. Checks read the list rows, the intents the screen starts,
 * the PDF file the view intent points at, and the mail intent's text. A failing server is used to
 * check the error alerts.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.util.AQUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.activities.OrdonnanceListActivity;
import fr.telbezo.ipansement.activities.PatientCreateActivity;
import fr.telbezo.ipansement.activities.PatientWoundsListActivity;
import fr.telbezo.ipansement.activities.ProductsDetailActivity;

/** Prescriptions, from a patient's wounds screen: the product list, validation to a PDF, sending by mail. */
public class PrescriptionTest extends AppTestCase {

    /** The showing dialog that holds the view. */
    private static AlertDialog dialogWith(int viewId) {
        // Requires the latest dialog to be showing and to hold the view, so a dialog left from an
        // earlier step is not mistaken for the one expected.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the latest alert. */
    private static String alert() {
        waitUntil("an alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        // android.R.id.message is the message view of a standard AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Logs in, creates a patient, opens it and its prescription screen. */
    private OrdonnanceListActivity prescription() {
        MainActivity main = login(startApp());
        main.findViewById(R.id.fabAdd).performClick();
        PatientCreateActivity create = open(main, PatientCreateActivity.class);
        ((EditText) create.findViewById(R.id.editName)).setText("Durand");
        ((EditText) create.findViewById(R.id.editFirstName)).setText("Louise");
        ((EditText) create.findViewById(R.id.editCity)).setText("Paris (75001)");
        // Born 40 years ago tomorrow: 39 years old.
        Calendar birth = Calendar.getInstance();
        // Calendar rolls the day over into the next month or year, so the date stays valid on any
        // day the test runs.
        birth.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) create.findViewById(R.id.datePicker)).updateDate(birth.get(Calendar.YEAR) - 40,
                birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        waitUntil("the patient saved", create::isFinishing);
        View patients = main.findViewById(R.id.btnMyPatients);
        patients.performClick();
        // The patients' list, not the first tab's that shares its id.
        while (patients.findViewById(R.id.recycler_view) == null) patients = (View) patients.getParent();
        row(patients.findViewById(R.id.recycler_view), 0).performClick();
        PatientWoundsListActivity wounds = open(main, PatientWoundsListActivity.class);
        // clickMenuItem runs the screen's options handler for the prescription item.
        shadowOf(wounds).clickMenuItem(R.id.action_ordonnance);
        OrdonnanceListActivity o = open(wounds, OrdonnanceListActivity.class);
        // Robolectric still holds the menu's interstitial start: only what comes next is checked.
        while (shadowOf(o).getNextStartedActivity() != null) ;
        return o;
    }

    /** Through the floating button: a catalogue product, its format at that position, a quantity. */
    private static void addProduct(OrdonnanceListActivity o, String name, int format, String quantity) {
        o.findViewById(R.id.fabAdd).performClick();
        AlertDialog d = dialogWith(R.id.editProductName);
        ((EditText) d.findViewById(R.id.editProductName)).setText(name);
        ((Spinner) d.findViewById(R.id.spinnerFormat)).setSelection(format);
        ((EditText) d.findViewById(R.id.editQuantity)).setText(quantity);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The short settle lets the list update before callers read its rows.
        settle(100);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void productList() {
        OrdonnanceListActivity o = prescription();
        RecyclerView rv = o.findViewById(R.id.recycler_view);
        // Format position 1 shows as 15 x 15 cm with its own ACL code. validateOpensThePdf uses
        // position 0, the 10 x 10 cm format.
        addProduct(o, "Hydrocol Plus", 1, "3");
        View r = row(rv, 0);
        assertEquals("3 Hydrocol Plus", text(r, R.id.textName));
        assertEquals("15 x 15 cm", text(r, R.id.textFormat));
        assertEquals("3401234500028", text(r, R.id.textACL));

        // Tapping the row edits it, prefilled.
        r.findViewById(R.id.productData).performClick();
        AlertDialog d = dialogWith(R.id.editQuantity);
        assertEquals("Hydrocol Plus", ((EditText) d.findViewById(R.id.editProductName)).getText().toString());
        // The edit dialog comes back on the format position chosen at creation.
        assertEquals(1, ((Spinner) d.findViewById(R.id.spinnerFormat)).getSelectedItemPosition());
        ((EditText) d.findViewById(R.id.editQuantity)).setText("2");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("2 Hydrocol Plus", text(row(rv, 0), R.id.textName));

        // The row's menu shows the product, then deletes the row.
        row(rv, 0).findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu's item, in place of a tap on the
        // popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_view));
        Intent detail = nextIntent(o);
        assertEquals(ProductsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row carries the catalogue product's id, which is 1 in the seeded data.
        assertEquals(1L, detail.getLongExtra("product_id", 0));
        row(rv, 0).findViewById(R.id.btnMenu).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        settle(100);
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void validateOpensThePdf() throws Exception {
        OrdonnanceListActivity o = prescription();
        addProduct(o, "Hydrocol Plus", 0, "3");
        ((Spinner) o.findViewById(R.id.editRenew)).setSelection(2);
        ((CheckBox) o.findViewById(R.id.checkBoxALD)).setChecked(true);
        ((EditText) o.findViewById(R.id.editAdditionnal)).setText("Soins tous les deux jours");
        // Set above: renewal position 2, which the PDF shows as two renewals, ALD ticked, and a
        // free text.
        shadowOf(o).clickMenuItem(R.id.action_validate);
        Intent view = nextIntent(o);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is found under the pdf folder of the app's external files, by the last segment
        // of the intent's URI; the file name starts with the patient's name.
        File file = new File(new File(o.getExternalFilesDir(null), "pdf"), view.getData().getLastPathSegment());
        assertTrue(file.getName(), file.getName().startsWith("Durand_Louise-"));
        // ISO-8859-1 maps each byte to one char, so the PDF text can be searched whatever its
        // binary parts hold.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // What the stand-in made from the practitioner's data and what was posted.
        assertTrue(pdf, pdf.contains("Claire Martin - Infirmier"));
        assertTrue(pdf, pdf.contains("ADELI 751234567"));
        assertTrue(pdf, pdf.contains("Patient : Louise Durand, 39 ans"));
        assertTrue(pdf, pdf.contains(" - ALD"));
        // In PDF text strings, parentheses are escaped with a backslash, hence the doubled
        // backslashes in the Java literal.
        assertTrue(pdf, pdf.contains("Hydrocol Plus - 10 x 10 cm \\(ACL 3401234500011\\) - quantit\u00e9 : 3"));
        assertTrue(pdf, pdf.contains("\u00c0 renouveler 2 fois."));
        assertTrue(pdf, pdf.contains("Soins tous les deux jours"));
    }

    @Test
    public void sendByMail() {
        OrdonnanceListActivity o = prescription();
        addProduct(o, "Hydrocol Plus", 0, "1");
        shadowOf(o).clickMenuItem(R.id.action_send);
        AlertDialog d = dialogWith(R.id.editRenew);
        ((EditText) d.findViewById(R.id.editRenew)).setText("1");
        // In the send dialog the renewal count is typed text, unlike the spinner on the screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent mail = nextIntent(o);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Ordonnance", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body's link is the one the stand-in returned for the prescription it made.
        Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // The body is a Spanned, so the link is read from its first URLSpan rather than from the
        // plain text.
        URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
        assertEquals("https://care-portal.example/files/ordonnances/ordonnance-1.pdf", links[0].getURL());

        // Rotated while open, the dialog comes back without the prescription to send: it closes.
        shadowOf(o).clickMenuItem(R.id.action_send);
        dialogWith(R.id.editRenew);
        // recreate destroys and rebuilds the activity. Idling the main looper lets the restored
        // dialog show and close before the check.
        o.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void validationErrors() {
        OrdonnanceListActivity o = prescription();
        shadowOf(o).clickMenuItem(R.id.action_validate);
        // With no product, validation stops at this alert.
        assertEquals("Vous devez ajouter au moins un produit.", alert());
        ShadowDialog.getLatestDialog().dismiss();

        addProduct(o, "Hydrocol Plus", 0, "1");
        server.setFailing(true);
        shadowOf(o).clickMenuItem(R.id.action_validate);
        waitUntil("the error", () -> alert().startsWith("Vous devez être connecté"));
        // With the server failing, the error alert shows and no PDF viewer is started.
        assertNull(shadowOf(o).getNextStartedActivity());

        // Sent by mail, the failure is shown too, though the dialog is gone by then (it goes first
        // here, as it does on a slow network).
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(o).clickMenuItem(R.id.action_send);
        // Confirms the send dialog; the error alert must still appear after the dialog has closed.
        dialogWith(R.id.editRenew).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the send error", () -> alert().startsWith("Vous devez être connecté"));
        assertNull(shadowOf(o).getNextStartedActivity());
    }
}

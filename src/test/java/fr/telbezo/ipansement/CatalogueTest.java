/*
 * Exercises the catalogue screens end to end under Robolectric. Each test starts the app from its
 * menu, drives clicks and ViewPager pages, and follows each launched screen with open or
 * nextIntent from the base class. Small helpers turn what a list shows into one comparable string,
 * find fragments by class and by their "part" argument, and read the HTML handed to a WebView.
 * devicesTab and searchAndPick chain these into the paths several tests share. One test reloads
 * the backend with edited catalogue JSON before starting, and the sharing test checks what the
 * server recorded through server.state().
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fr.telbezo.ipansement.activities.CategoryListActivity;
import fr.telbezo.ipansement.activities.DevicesListActivity;
import fr.telbezo.ipansement.activities.FullscreenPhotoActivity;
import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.activities.MenuActivity;
import fr.telbezo.ipansement.activities.ProductsDetailActivity;
import fr.telbezo.ipansement.activities.ProductsListActivity;
import fr.telbezo.ipansement.activities.WoundActivity;
import fr.telbezo.ipansement.fragments.CategoryListFragment;
import fr.telbezo.ipansement.fragments.WoundDetailMedicalDeviceFragment;
import fr.telbezo.ipansement.fragments.WoundDetailsFragment;
import fr.telbezo.ipansement.fragments.WoundsListFragment;

/** The catalogue: wound stages, devices down to a product, product search and sharing a product. */
public class CatalogueTest extends AppTestCase {

    /** Taps the row at position (on its child viewId, or the row when 0). */
    private static void tapRow(RecyclerView rv, int position, int viewId) {
        // A viewId of 0 clicks the whole row. Product rows are tapped on R.id.productData instead,
        // as the tests below do.
        View row = row(rv, position);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }

    /** The names the rows of a list show, each followed by ';'. */
    private static String names(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        // Loops up to the adapter's item count, so an empty list gives "" and rows "A" and "B"
        // give "A;B;". A whole list can then be checked with one assertEquals, order included.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            s.append(((TextView) row(rv, i).findViewById(R.id.textName)).getText()).append(';');
        return s.toString();
    }

    /** The first fragment of the activity of that class (and with that "part" argument when part > 0). */
    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type, int part) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && (part == 0 || f.getArguments().getInt("part") == part)) return type.cast(f);
        // An AssertionError makes a missing fragment fail the test as an assertion would, instead
        // of returning null to the caller.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the view shows the stand-in's 16 x 16 picture. */
    private static void waitForPicture(String what, ImageView view) {
        // Both checks are needed: a placeholder may already be a drawable, and only the 16-pixel
        // width identifies the loaded test image. waitUntil polls because the picture arrives
        // after the view is laid out.
        waitUntil(what, () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 16);
    }

    private static String html(WebView w) {
        // The shadow keeps the data of the last loadDataWithBaseURL call, so this reads the HTML
        // the app gave the WebView rather than anything rendered.
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on a link of a page, as the WebView hands it to its client. */
    private static void tapLink(WebView w, String url) {
        // Checking the href first keeps the test from passing with a URL the page never offered.
        assertTrue(url, html(w).contains("href=\"" + url + "\""));
        // No page is rendered to click, so the client's shouldOverrideUrlLoading is called
        // directly; whatever intent the app starts from it is then read with nextIntent.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
    }

    /** From the menu's devices tile: MainActivity on the devices tab. */
    private static MainActivity devicesTab(MenuActivity menu) {
        menu.findViewById(R.id.device_btn).performClick();
        MainActivity main = open(menu, MainActivity.class);
        // Page index 1 is the devices tab: the tile must open MainActivity already on it, not on
        // the wounds page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        return main;
    }

    /** The search menu item, a query typed, the row at position picked: the product's screen. */
    private static ProductsDetailActivity searchAndPick(MainActivity main, String query, String expectedRows, int position) {
        shadowOf(main).clickMenuItem(R.id.action_search);
        waitUntil("the search dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = search.findViewById(R.id.editTextSearch);
        // Typing only the first character must give no rows, so a single letter does not search;
        // the full query is typed next.
        field.setText(query.substring(0, 1));
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.listResults)).getAdapter().getItemCount());
        field.setText(query);
        RecyclerView results = search.findViewById(R.id.listResults);
        assertEquals(expectedRows, names(results));
        // Picking a row must close the dialog before the product screen opens, which the next
        // assertion checks.
        tapRow(results, position, R.id.productData);
        assertFalse(search.isShowing());
        return open(main, ProductsDetailActivity.class);
    }

    @Test
    public void woundStages() {
        MenuActivity menu = startApp();
        menu.findViewById(R.id.wound_btn).performClick();
        MainActivity main = open(menu, MainActivity.class);
        RecyclerView wounds = fragment(main, WoundsListFragment.class, 0).getView().findViewById(R.id.recycler_view);
        // The whole list in server order; the wounds view is kept and used again below after
        // returning to this activity.
        assertEquals("Escarre;Ulcère veineux;Ulcère artériel;Plaie du pied diabétique;Brûlure;Plaie chirurgicale;", names(wounds));

        tapRow(wounds, 0, 0);
        WoundActivity wound = open(main, WoundActivity.class);
        assertEquals("Escarre", wound.getSupportActionBar().getTitle());
        // Pages are found by their part constant rather than by pager index, since the fragment
        // manager holds several pages at once.
        View info = fragment(wound, WoundDetailsFragment.class, WoundDetailsFragment.OBSERVATIONS).getView();
        assertEquals("Informations", ((TextView) info.findViewById(R.id.header)).getText());
        assertTrue(html(info.findViewById(R.id.content)).contains("compression prolongée"));
        View signs = fragment(wound, WoundDetailsFragment.class, WoundDetailsFragment.CLINICAL_SYMPTOMS).getView();
        assertTrue(html(signs.findViewById(R.id.content)).contains("Rougeur persistante"));
        waitForPicture("the header picture, through Picasso", info.findViewById(R.id.headerPicture));
        // The details fragment's medical devices part has no picture to load.
        WoundDetailsFragment devicesPart = WoundDetailsFragment.createInstance(wound.getIntent().getLongExtra("wound_id", 0),
                WoundDetailsFragment.MEDICAL_DEVICE);
        // commitNow runs the transaction synchronously, so getView() is ready on the next line.
        // This part is built by hand and is not reached through the pager.
        wound.getSupportFragmentManager().beginTransaction().add(devicesPart, null).commitNow();
        assertEquals("Dispositifs médicaux", ((TextView) devicesPart.getView().findViewById(R.id.header)).getText());

        // The care proposals link to the Braden scale's PDF: the tool opens in a PDF viewer.
        ((ViewPager) wound.findViewById(R.id.pager)).setCurrentItem(2);
        tapLink(fragment(wound, WoundDetailsFragment.class, WoundDetailsFragment.CARE_PROPOSALS).getView().findViewById(R.id.content),
                "https://care-portal.example/files/outils/1.pdf");
        Intent pdf = nextIntent(wound);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The viewer gets a file named after the tool, not the linked URL ending in 1.pdf. The
        // message shows the full URI if the path differs.
        assertTrue(pdf.getData().toString(), pdf.getData().getPath().endsWith("/Echelle de Braden.pdf"));

        // Its medical devices tab leads to the categories, devices and products for this wound.
        ((ViewPager) wound.findViewById(R.id.pager)).setCurrentItem(3);
        fragment(wound, WoundDetailMedicalDeviceFragment.class, 0).getView().findViewById(R.id.showMedicalDevices).performClick();
        CategoryListActivity categories = open(wound, CategoryListActivity.class);
        RecyclerView rv = categories.findViewById(R.id.recycler_view);
        // Only two categories here, against four from the devices tab, because this list is
        // filtered by the wound.
        assertEquals("Hydrocolloïdes;Hydrocellulaires;", names(rv));
        tapRow(rv, 0, 0);
        DevicesListActivity devices = open(categories, DevicesListActivity.class);
        assertEquals("Hydrocolloïdes;", names(devices.findViewById(R.id.recycler_view)));
        tapRow(devices.findViewById(R.id.recycler_view), 0, 0);
        ProductsListActivity products = open(devices, ProductsListActivity.class);
        assertEquals("Hydrocol Fin;Hydrocol Plus;", names(products.findViewById(R.id.recycler_view)));

        // Another wound's link to a web page opens the browser.
        tapRow(wounds, 1, 0);
        WoundActivity ulcer = open(main, WoundActivity.class);
        tapLink(fragment(ulcer, WoundDetailsFragment.class, WoundDetailsFragment.CARE_PROPOSALS).getView().findViewById(R.id.content),
                "https://sante.example/ulceres-veineux");
        Intent web = nextIntent(ulcer);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Unlike the PDF, a web link reaches the browser unchanged as the intent's data.
        assertEquals("https://sante.example/ulceres-veineux", web.getDataString());
    }

    @Test
    public void devicesToProduct() {
        MainActivity main = devicesTab(startApp());
        RecyclerView rv = fragment(main, CategoryListFragment.class, 0).getView().findViewById(R.id.recycler_view);
        // From the devices tab the category list is unfiltered and shows all four.
        assertEquals("Hydrocolloïdes;Hydrocellulaires;Alginates;Interfaces;", names(rv));
        tapRow(rv, 0, 0);
        DevicesListActivity devices = open(main, DevicesListActivity.class);
        tapRow(devices.findViewById(R.id.recycler_view), 0, 0);
        ProductsListActivity products = open(devices, ProductsListActivity.class);
        assertEquals("Plaies peu exsudatives", ((TextView) products.findViewById(R.id.textDescription)).getText().toString());
        assertEquals("Hydrocol Fin;Hydrocol Plus;", names(products.findViewById(R.id.recycler_view)));

        // Position 1 is Hydrocol Plus, the second name in the list just checked.
        tapRow(products.findViewById(R.id.recycler_view), 1, R.id.productData);
        ProductsDetailActivity detail = open(products, ProductsDetailActivity.class);
        assertEquals("Hydrocol Plus", text(detail, R.id.header));
        assertEquals("Hydrocolloïdes", text(detail, R.id.textCategory));
        assertEquals("Laboratoire Alpha Soins", text(detail, R.id.textLaboratory));
        assertEquals("Hydrocolloïdes", text(detail, R.id.textClass));
        // Each format shows its size and EAN on its own line, joined with a newline.
        assertEquals("10 x 10 cm EAN 3401234500011\n15 x 15 cm EAN 3401234500028", text(detail, R.id.textFormat));
        // The wound stages the product is linked to, joined with ", ".
        assertEquals("Escarre, Plaie chirurgicale", text(detail, R.id.textStade));
        String icons = html(detail.findViewById(R.id.contentIcons));
        // Each icon the product carries must be referenced in the icon page by its file name.
        for (String icon : new String[]{"absorption", "decoupe", "etanche", "prescription"})
            assertTrue(icon, icons.contains("files/icone-" + icon + ".png"));
        assertTrue(html(detail.findViewById(R.id.content)).contains("Pansement hydrocolloïde pour plaies peu exsudatives"));

        ImageView picture = detail.findViewById(R.id.productPicture);
        waitForPicture("the product picture", picture);
        // The tap hands the picture's URL to the fullscreen screen as the "url" extra.
        picture.performClick();
        Intent full = nextIntent(detail);
        assertEquals(FullscreenPhotoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("https://care-portal.example/files/produit.png", full.getStringExtra("url"));
    }

    @Test
    public void reusedProductRowsShowTheirOwnLaboratoryAndPicture() throws Exception {
        // The stand-in again: Algimèche has no laboratory, Hydrocol Fin a picture that never comes.
        JSONObject data = RefreshTest.catalogue();
        // The indices follow the order of the products array, so the test relies on which products
        // sit at 2 and 4.
        data.getJSONArray("products").getJSONObject(2).remove("laboratory_id");
        data.getJSONArray("products").getJSONObject(4).put("picture_url", "https://care-portal.example/files/absente.png");
        // The server is restarted before startApp, so the app's first sync reads the edited data.
        restartServerOn(data);
        MainActivity main = devicesTab(startApp());

        // The search's first row, refilled for another query, shows no laboratory for Algimèche.
        shadowOf(main).clickMenuItem(R.id.action_search);
        waitUntil("the search dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView results = search.findViewById(R.id.listResults);
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("hydroc");
        // The first query binds row 0 to a product that has a laboratory, so the holder holds text
        // that the next binding must replace.
        assertEquals("Bêta Médical", ((TextView) row(results, 0).findViewById(R.id.textLabo)).getText().toString());
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("algi");
        assertEquals("Algimèche;", names(results));
        // An empty string shows that binding a product without a laboratory clears the field
        // instead of keeping the previous product's value.
        assertEquals("", ((TextView) row(results, 0).findViewById(R.id.textLabo)).getText().toString());
        search.dismiss();

        // Hydrocol Fin's row reused for Hydrocol Plus, whose picture is cached, keeps Hydrocol Plus's.
        RecyclerView rv = fragment(main, CategoryListFragment.class, 0).getView().findViewById(R.id.recycler_view);
        tapRow(rv, 0, 0);
        DevicesListActivity devices = open(main, DevicesListActivity.class);
        tapRow(devices.findViewById(R.id.recycler_view), 0, 0);
        RecyclerView products = open(devices, ProductsListActivity.class).findViewById(R.id.recycler_view);
        assertEquals("Hydrocol Fin;Hydrocol Plus;", names(products));
        // Waiting for row 1's picture first means it is loaded before row 0's holder is reused for
        // it.
        waitForPicture("Hydrocol Plus's picture", row(products, 1).findViewById(R.id.photoProduct));
        reusedRowKeepsItsPicture(products, 0, 1, R.id.photoProduct);
    }

    @Test
    public void productSearch() {
        // A lower-case query still finds the capitalised names, so matching ignores case.
        ProductsDetailActivity detail = searchAndPick(devicesTab(startApp()), "hydroc", "Hydrocol Fin;Hydrocol Plus;", 0);
        assertEquals("Hydrocol Fin", text(detail, R.id.header));
        assertEquals("Bêta Médical", text(detail, R.id.textLaboratory));
    }

    @Test
    public void shareProduct() {
        ProductsDetailActivity detail = searchAndPick(devicesTab(startApp()), "Hydrocol", "Hydrocol Fin;Hydrocol Plus;", 0);
        shadowOf(detail).clickMenuItem(R.id.menu_item_share);
        // The editEmail check confirms the latest dialog is the share dialog and not an earlier
        // one, such as the search dialog just closed.
        waitUntil("the share dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.editEmail) != null);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = share.findViewById(R.id.editEmail);
        TextView error = share.findViewById(R.id.textError);

        // A bad address is refused in the dialog, and nothing is sent.
        email.setText("claire.martin@");
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Veuillez saisir une adresse email valide.", error.getText().toString());
        assertTrue(share.isShowing());
        // No "subject" key in the server state shows no mail request reached it.
        assertFalse(server.state().contains("\"subject\""));

        // A good one reaches the stand-in, with the sheet of the product's device, and is confirmed.
        email.setText("julien.bernard@example.fr");
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The share dialog stops being the latest alert once the confirmation replaces it.
        waitUntil("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != share);
        assertEquals("La fiche du dispositif a été envoyée à julien.bernard@example.fr.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(share.isShowing());
        String state = server.state();
        // The subject is the device's name, Hydrocolloïdes, not the product's: the mail carries
        // the device's sheet.
        assertTrue(state, state.contains("\"to\":\"julien.bernard@example.fr\",\"subject\":\"Hydrocolloïdes\""));
    }
}

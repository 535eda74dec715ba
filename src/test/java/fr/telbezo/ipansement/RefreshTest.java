/*
 * Checks the catalogue refresh the app runs when it starts, against a test server whose JSON data
 * file also gives the expected figures. catalogue() parses that file, and pdf() gives where a
 * guide's PDF must land. pdfsFetched() is polled until every stored guide has its PDF, and
 * stored() folds the local database into one line so a whole catalogue compares in one assertion.
 * Tests wait for the background PDF downloads before asserting or relaunching. Then they either
 * restart the server on an edited copy of the data or switch it to failing, and relaunch through
 * restartApp.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import fr.telbezo.ipansement.activities.MenuActivity;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.models.Tool;
import fr.telbezo.ipansement.models.WoundsProducts;

/** The start-up refresh (SplashActivity -> ApplicationController.updateAll) against the backend stand-in. */
public class RefreshTest extends AppTestCase {

    /** The stand-in's data file: what it serves. */
    static JSONObject catalogue() throws Exception {
        // The path is relative, so it resolves against the working directory of the test run. Each
        // call parses the file afresh, so a caller may edit its copy before restarting the server
        // without touching another test's.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/backend.json")), StandardCharsets.UTF_8));
    }

    /** Where ToolController's downloadToolFile looks for a guide's PDF. */
    static File pdf(Tool tool) {
        // For a guide named Echelle de Braden this gives <external files dir>/pdf/Echelle de
        // Braden.pdf, the same file TabsTest deletes and waits for.
        return new File(App.getInstance().getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
    }

    /** True once every stored guide has its PDF on the device. */
    static boolean pdfsFetched() {
        for (Tool t : App.appController.toolController.queryToolsSortOrder()) if (!pdf(t).exists()) return false;
        // With no guide stored yet the loop passes vacuously, so this count keeps waitUntil
        // waiting instead of succeeding before the refresh has stored anything.
        return App.appController.toolController.getToolCount() > 0;
    }

    /** Starts the app again, as when it is relaunched: what the menu started (its interstitial) is dropped first. */
    static MenuActivity restartApp(MenuActivity menu) {
        // getNextStartedActivity removes each intent it returns, so the empty loop drains the
        // queue until it yields null.
        while (shadowOf(menu).getNextStartedActivity() != null) {
        }
        return startApp();
    }

    /** What the catalogue holds locally, as one line. */
    static String stored() {
        ApplicationController c = App.appController;
        StringBuilder tools = new StringBuilder();
        // Each guide adds its name, followed by +pdf when its file exists, so a lost or newly
        // fetched PDF changes the line.
        for (Tool t : c.toolController.queryToolsSortOrder()) tools.append(t.name).append(pdf(t).exists() ? "+pdf " : " ");
        return "categories=" + c.categoryController.getCategoryCount() + " laboratories=" + c.laboratoryController.getLaboratoryCount()
                + " wounds=" + c.woundController.getAllWoundsSortId().size() + " config=" + (c.configController.getConfig() != null)
                + " products=" + c.productController.getProductCount() + " formats=" + new Select().from(Format.class).count()
                + " links=" + new Select().from(WoundsProducts.class).count() + " devices=" + c.medicalDeviceController.getMedicalDeviceCount()
                + " news=" + c.newsController.getAllNews().size() + " tools=" + tools;
    }

    @Test
    public void startUpRefreshStoresTheCatalogue() throws Exception {
        JSONObject data = catalogue();
        startApp();
        ApplicationController c = App.appController;
        // formats and links sum each product's product_formats and wounds arrays: two products
        // with 3 and 2 formats give formats=5.
        int formats = 0, links = 0;
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            formats += products.getJSONObject(i).getJSONArray("product_formats").length();
            links += products.getJSONObject(i).getJSONArray("wounds").length();
        }
        // The guides' PDFs are fetched in the background, into the folder downloadToolFile reads.
        waitUntil("the guides' PDFs", RefreshTest::pdfsFetched);
        // ISO-8859-1 maps each byte to one character, so binary PDF content decodes without
        // failing and the %PDF header can be checked.
        for (Tool t : c.toolController.queryToolsSortOrder())
            assertTrue(t.name, new String(Files.readAllBytes(pdf(t).toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // Only the part before the tools is compared, since the JSON cannot say which PDFs are
        // present; the tool count is checked on its own below.
        assertEquals(stored().split(" tools=")[0], "categories=" + data.getJSONArray("categories").length()
                + " laboratories=" + data.getJSONArray("laboratories").length() + " wounds=" + data.getJSONArray("wounds").length()
                + " config=true products=" + products.length() + " formats=" + formats + " links=" + links
                + " devices=" + data.getJSONArray("medical_devices").length() + " news=" + data.getJSONArray("articles").length());
        assertEquals(data.getJSONArray("tools").length(), c.toolController.getToolCount());
        // Products point at their stored laboratory and category; the config gives their icons.
        Product p = c.productController.getAllProducts().get(0);
        assertNotNull(p.laboratory.name);
        assertNotNull(p.category.name);
        assertTrue(c.configController.getIcons(p).size() > 0);
        assertNotNull(App.dataStoreNewsCache.dataStoreGet("NewsCache"));
    }

    @Test
    public void revisedGuideIsFetchedAgain() throws Exception {
        MenuActivity menu = startApp();
        waitUntil("the guides' PDFs", RefreshTest::pdfsFetched);
        JSONObject data = catalogue();
        data.getJSONArray("tools").getJSONObject(0).put("description", "Version revue").put("updated_at", "2030-01-01 00:00:00");
        restartServerOn(data);
        restartApp(menu);
        File braden = pdf(App.appController.toolController.queryToolsSortOrder().get(0));
        waitUntil("the revised PDF", () -> {
            try {
                // A failed read, such as while the file is missing or being rewritten, counts as
                // not yet revised, so the wait goes on.
                return new String(Files.readAllBytes(braden.toPath()), StandardCharsets.ISO_8859_1).contains("Version revue");
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void refreshAgainstAFailingServerKeepsTheCatalogue() {
        MenuActivity menu = startApp();
        waitUntil("the guides' PDFs", RefreshTest::pdfsFetched);
        String before = stored();
        // Guards against an empty catalogue, where the equality below would hold without anything
        // having been kept.
        assertTrue(before, App.appController.productController.getProductCount() > 0);
        // The app starts again while the server answers only errors: the splash still ends in the menu.
        server.setFailing(true);
        restartApp(menu);
        // The earlier snapshot includes the +pdf markers, so equality also means that no guide's
        // PDF was removed.
        assertEquals(before, stored());
    }
}

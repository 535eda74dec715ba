/*
 * Checks the database behaviour the app's queries rely on, working through the app's controllers.
 * It covers joins filtered by wound and category, set-null and cascade deletes when purges drop
 * rows, a schema upgrade adding a column, and what survives a sync that fails partway. Expected
 * ids come from the same catalogue JSON the backend serves and are compared as sorted sets, so row
 * order does not matter. The sync tests edit that JSON, restart the backend on it and restart the
 * app, then compare what is stored before and after.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import fr.telbezo.ipansement.activities.MenuActivity;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.models.Author;
import fr.telbezo.ipansement.models.Category;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.PatientWound;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.models.WoundDocument;
import fr.telbezo.ipansement.utils.DatabaseContentProvider;
import standin.BackendServer;

/** The behaviour of the ActiveAndroid stand-in that the app's queries rest on, through the app's controllers. */
public class DatabaseTest extends AppTestCase {
    /**
     * Gives the test a fresh directory, removed afterwards, for a copy of the backend's data
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Server ids of the products the data file links to the wound, in the category (any when 0). */
    static TreeSet<Long> linked(JSONObject data, long wound, long category) throws Exception {
        // A sorted set, so results compare equal whatever order rows come back in.
        TreeSet<Long> ids = new TreeSet<>();
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (category != 0 && p.getLong("category_id") != category) continue;
            for (int j = 0; j < p.getJSONArray("wounds").length(); j++)
                if (p.getJSONArray("wounds").getJSONObject(j).getLong("id") == wound) ids.add(p.getLong(category == 0 ? "category_id" : "id"));
        }
        return ids;
    }

    static TreeSet<Long> ids(List<? extends com.activeandroid.Model> rows) {
        TreeSet<Long> ids = new TreeSet<>();
        // Any row that is not a Product is cast to Category, so only lists of those two models can
        // be passed.
        for (Object r : rows) ids.add(r instanceof Product ? ((Product) r).db_id : ((Category) r).db_id);
        return ids;
    }

    @Test
    public void joinsAndSetNullDeletesAfterTheRefresh() throws Exception {
        JSONObject data = RefreshTest.catalogue();
        startApp();
        ApplicationController c = App.appController;
        long wound = data.getJSONArray("wounds").getJSONObject(0).getLong("id");
        TreeSet<Long> categories = linked(data, wound, 0);
        assertEquals(categories, ids(c.categoryController.queryCategoriesByWound(wound)));
        // first() is the smallest id, which makes the category chosen predictable.
        long category = categories.first();
        TreeSet<Long> products = linked(data, wound, category);
        assertEquals(products, ids(c.productController.queryProductsByCategoryFromWound(wound, category)));

        // Purging a product sets its formats' Product to NULL; the formats of the others keep theirs.
        long gone = products.first();
        List<Long> keep = new ArrayList<>();
        for (Product p : c.productController.getAllProducts()) if (p.db_id != gone) keep.add(p.db_id);
        // The purge takes the ids to keep; every product outside the list is deleted.
        c.productController.purgeInvalidProducts(keep);
        List<Format> orphans = new Select().from(Format.class).where("product_id = ?", gone).execute();
        // Requiring at least one orphan keeps the null check below from passing on an empty list.
        assertTrue(orphans.size() > 0);
        for (Format f : orphans) assertNull(f.product);
        for (Format f : new Select().from(Format.class).where("product_id <> ?", gone).<Format>execute()) assertNotNull(f.product);
        products.remove(gone);
        assertEquals(products, ids(c.productController.queryProductsByCategoryFromWound(wound, category)));

        // Purging a laboratory sets Product.Laboratory to NULL, so the inner join on Laboratory drops its products.
        Product left = c.productController.queryProductsByCategoryFromWound(wound, category).get(0);
        List<Long> labs = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("laboratories").length(); i++) {
            long lab = data.getJSONArray("laboratories").getJSONObject(i).getLong("id");
            // Every laboratory except left's is kept, so only that one is purged.
            if (lab != left.laboratory.db_id) labs.add(lab);
        }
        c.laboratoryController.purgeInvalidLaboratories(labs);
        // Read again by name so the check sees the row as stored after the purge.
        assertNull(c.productController.queryProductByName(left.name).laboratory);
        assertTrue(!ids(c.productController.queryProductsByCategoryFromWound(wound, category)).contains(left.db_id));
    }

    @Test
    public void patientPurgeCascadesToWoundsAndDocuments() {
        saveRecord(900, 910, 920);
        saveRecord(901, 911, 921);
        // Keeps only patient 901, so patient 900's wound and document must go with it.
        App.appController.patientController.purgeInvalidPatients(Arrays.asList(901L));
        assertTrue(App.appController.patientController.queryPatientWoundsArchives(900, false).isEmpty());
        assertEquals(1, App.appController.patientController.queryPatientWoundsArchives(901, false).size());
        assertNull(App.appController.patientController.queryPatientLastWoundDocument(910));
        assertNotNull(App.appController.patientController.queryPatientLastWoundDocument(911));
        // A total of one confirms that only patient 901's document is left in the whole table.
        assertEquals(1, new Select().from(WoundDocument.class).count());
    }

    /** A patient with one wound and one care, saved as the patients' sync saves them. */
    private static void saveRecord(long patient, long wound, long document) {
        Patient p = new Patient();
        p.db_id = patient;
        p.name = "Patient " + patient;
        p.saved = true;
        p.save();
        // The patient is saved before the wound that refers to it, and the wound before the
        // document, so each reference points at a stored row.
        PatientWound w = new PatientWound();
        w.db_id = wound;
        w.patient = p;
        w.date_internal = new Date();
        w.saved = true;
        w.save();
        WoundDocument d = new WoundDocument();
        d.db_id = document;
        d.patientWound = w;
        d.date_internal = new Date();
        d.saved = true;
        d.save();
    }

    @Test
    public void upgradeAddsTheAuthorsName() throws Exception {
        // The database as version 3 of the app left it: its Author table has no name column.
        ActiveAndroid.getDatabase().close();
        Field db = ActiveAndroid.class.getDeclaredField("database");
        db.setAccessible(true);
        db.set(null, null);
        File file = RuntimeEnvironment.getApplication().getDatabasePath("pansementV3.db");
        // Deleting first ensures the file holds only the version 3 schema built here.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Author (Id INTEGER PRIMARY KEY AUTOINCREMENT, db_id INTEGER, email TEXT, activity TEXT, profession TEXT, first_name TEXT)");
        // Version 3 makes the next opening run the upgrade from that version.
        old.setVersion(3);
        old.close();
        // The test relies on this reopening the database through ActiveAndroid, which applies the
        // upgrade to the old file.
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "fr.telbezo.ipansement");

        new Author(new JSONObject("{\"id\":2,\"name\":\"Bernard\",\"first_name\":\"Julien\"}")).save();
        // Reading the name back proves the upgrade added the column, since the old table had none.
        assertEquals("Bernard", new Select().from(Author.class).<Author>executeSingle().name);
    }

    @Test
    public void productSyncThatFailsToParseIsRolledBack() throws Exception {
        MenuActivity menu = startApp();
        List<String> before = new ArrayList<>();
        // Name and id together catch both renamed and replaced products.
        for (Product p : App.appController.productController.getAllProducts()) before.add(p.name + " " + p.db_id);

        // The server's catalogue changes: a category and the first product are renamed, and the last product
        // carries a wound link the app cannot read, so the product sync fails after having rewritten the others.
        JSONObject data = RefreshTest.catalogue();
        JSONObject category = data.getJSONArray("categories").getJSONObject(0);
        // The later updated_at marks the category as changed, so the sync rewrites it.
        category.put("name", "Renommée").put("updated_at", "2030-01-01 00:00:00");
        JSONArray products = data.getJSONArray("products");
        products.getJSONObject(0).put("name", "Renommé");
        // A bare number where each wound entry is an object, as linked reads them with
        // getJSONObject.
        products.getJSONObject(products.length() - 1).getJSONArray("wounds").put(7);
        File dir = tmp.newFolder();
        // All the usual data files are copied, then backend.json is overwritten with the edited
        // catalogue.
        for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        Files.write(new File(dir, "backend.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before a new one starts on the edited directory.
        server.stop();
        server = BackendServer.start(dir);

        RefreshTest.restartApp(menu);
        List<String> after = new ArrayList<>();
        for (Product p : App.appController.productController.getAllProducts()) after.add(p.name + " " + p.db_id);
        // The product list is unchanged, rename included, so the failed product sync was rolled
        // back as a whole.
        assertEquals(before, after);
        // The category sync is kept on its own, so its rename stays although the product sync
        // failed.
        assertEquals("Renommée", new Select().from(Category.class).where("db_id = ?", category.getLong("id")).<Category>executeSingle().name);
    }

    @Test
    public void syncsThatFailOnTheirFirstEntryKeepTheRestAndTheLinks() throws Exception {
        MenuActivity menu = startApp();
        // Waiting for the PDFs means the snapshot taken next already includes them.
        waitUntil("the guides' PDFs", RefreshTest::pdfsFetched);
        String before = RefreshTest.stored();
        // The first product and the first (revised) device carry a link the app cannot read.
        JSONObject data = RefreshTest.catalogue();
        data.getJSONArray("products").getJSONObject(0).getJSONArray("wounds").put(7);
        // The device is marked as changed and given an extra product entry as a bare number, which
        // the app cannot read.
        data.getJSONArray("medical_devices").getJSONObject(0).put("updated_at", "2030-01-01 00:00:00").getJSONArray("products").put(1);
        restartServerOn(data);
        RefreshTest.restartApp(menu);
        // Nothing stored changes: the failures on the first product and device lose neither the
        // other rows nor their links.
        assertEquals(before, RefreshTest.stored());
    }
}

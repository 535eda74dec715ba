package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.ActiveAndroid;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.activities.MenuActivity;
import fr.telbezo.ipansement.activities.PatientCreateActivity;
import fr.telbezo.ipansement.activities.SplashActivity;
import fr.telbezo.ipansement.utils.DatabaseContentProvider;
import standin.BackendServer;

/**
 * Base of the tests: the backend stand-in runs, the app's provider is created as Android does before
 * any activity, and the app is reached from its launcher activity as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected BackendServer server;

    @Before
    public void setUpApp() throws Exception {
        // Statics outlive a test in Robolectric's sandbox: each test starts on a new database and no user.
        Field db = ActiveAndroid.class.getDeclaredField("database");
        db.setAccessible(true);
        db.set(null, null);
        App.usr = null;
        App.isValidating = false;
        server = BackendServer.start();
        // AQuery and FileProvider keep folders in statics: each test uses its own app's folders, and
        // AQuery's memory cache starts empty, as the files it stands for are gone. So does its queue of
        // pictures being fetched: one that the last test left would hold back this test's fetch of it.
        AQUtility.setCacheDir(new File(RuntimeEnvironment.getApplication().getCacheDir(), "aquery"));
        BitmapAjaxCallback.clearCache();
        Method clearTasks = BitmapAjaxCallback.class.getDeclaredMethod("clearTasks");
        clearTasks.setAccessible(true);
        clearTasks.invoke(null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "fr.telbezo.ipansement");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The stand-in again, on a copy of its data folder whose backend.json is `data`. */
    protected void restartServerOn(JSONObject data) throws Exception {
        File dir = Files.createTempDirectory("backend").toFile();
        for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        Files.writeString(new File(dir, "backend.json").toPath(), data.toString());
        server.stop();
        server = BackendServer.start(dir);
    }

    /** Runs the main looper, with real time for the app's background work, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app work for a while (pending posts, animations, short network calls). */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time", () -> System.currentTimeMillis() > end);
    }

    /** Forgets the activities started so far (nextIntent takes the latest), e.g. the menu's interstitial. */
    protected static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** The view of the tab's fragment of that class, once the pager has made it. */
    protected static View page(MainActivity main, Class<? extends Fragment> type) {
        View[] v = new View[1];
        waitUntil(type.getSimpleName(), () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) v[0] = f.getView();
            return v[0] != null;
        });
        return v[0];
    }

    /** A row of a list, laid out. */
    protected static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A new holder of the list's adapter bound to row `loading`, whose picture is still to come, then at once to
     * row `cached`, as a fast scroll reuses a row: once the first load has ended, the row still shows the second's.
     */
    protected static void reusedRowKeepsItsPicture(RecyclerView rv, int loading, int cached, int photoId) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(cached));
        // Out of memory, the first row's picture is asked for again; the second's is still in the file cache.
        BitmapAjaxCallback.clearCache();
        adapter.bindViewHolder(holder, loading);
        adapter.bindViewHolder(holder, cached);
        ImageView photo = holder.itemView.findViewById(photoId);
        Drawable shown = photo.getDrawable();
        assertTrue(shown instanceof BitmapDrawable);
        settle(1500);
        assertSame(shown, photo.getDrawable());
    }

    /** Waits for the next activity that `from` starts, and returns its intent. */
    protected static Intent nextIntent(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil("an activity started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next activity that `from` starts, checks its class, and brings it to the screen. */
    protected static <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent intent = nextIntent(from);
        assertNotNull("an explicit intent", intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** From the menu to the "Dossiers" tab, as the stand-in's first account; returns MainActivity showing the patients. */
    protected static MainActivity login(MenuActivity menu) {
        MainActivity main = recordsTab(menu);
        ((EditText) main.findViewById(R.id.editLogin)).setText("claire.martin@example.fr");
        ((EditText) main.findViewById(R.id.editPass)).setText("pansement1");
        main.findViewById(R.id.buttonConnect).performClick();
        // A new device is asked for the validation code the stand-in sent by e-mail.
        waitUntil("the validation dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) auth.findViewById(R.id.editAuthCode)).setText("135790");
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the patients list", () -> main.findViewById(R.id.btnMyPatients) != null);
        return main;
    }

    /** The patients list (PatientsListFragment's view) inside MainActivity. */
    protected static View patientsView(MainActivity main) {
        View v = main.findViewById(R.id.btnMyPatients);
        while (v.findViewById(R.id.fabAdd) == null) v = (View) v.getParent();
        return v;
    }

    /** From the list's button, a new patient with a name and a postal code, validated; returns its screen. */
    protected static PatientCreateActivity createPatient(MainActivity main, String name, String first) {
        patientsView(main).findViewById(R.id.fabAdd).performClick();
        PatientCreateActivity create = open(main, PatientCreateActivity.class);
        ((EditText) create.findViewById(R.id.editName)).setText(name);
        ((EditText) create.findViewById(R.id.editFirstName)).setText(first);
        ((EditText) create.findViewById(R.id.editCity)).setText("75001");
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_validate));
        return create;
    }

    /** From the menu to MainActivity on its "Dossiers" tab. */
    protected static MainActivity recordsTab(MenuActivity menu) {
        menu.findViewById(R.id.wound_btn).performClick();
        MainActivity main = open(menu, MainActivity.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        waitUntil("the records tab", () -> main.findViewById(R.id.editLogin) != null || main.findViewById(R.id.btnMyPatients) != null);
        return main;
    }

    /** Launches the app as Android does and returns the menu that the start-up refresh ends in. */
    protected static MenuActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.telbezo.ipansement");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        return open(splash, MenuActivity.class);
    }
}

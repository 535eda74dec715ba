/*
 * Robolectric tests of ISUInterstitialLauncher's ad, the banners on tabs and detail screens, and
 * the analytics events the screens log. The interstitial tests build the launcher from the intent
 * the menu fires. They check its image, link, duration, close control, and the end action set
 * through setParameters. Other tests restart the test server on an edited copy of its JSON data,
 * to switch the ad off or drop its portrait image, or make the server fail. Events are read back
 * from Robolectric's log under the FirebaseAnalytics tag, as "name key=value" lines.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.telbezo.ipansement.activities.DevicesListActivity;
import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.activities.MenuActivity;
import fr.telbezo.ipansement.activities.NewsDetailActivity;
import fr.telbezo.ipansement.activities.ProductsDetailActivity;
import fr.telbezo.ipansement.activities.ProductsListActivity;
import fr.telbezo.ipansement.fragments.CategoryListFragment;
import fr.telbezo.ipansement.fragments.NewsListFragment;
import fr.telbezo.ipansement.fragments.ToolsListFragment;
import fr.telbezo.ipansement.utils.ISUInterstitialLauncher;

/** The menu's interstitial, the tabs' banners and the analytics events, against the stand-in's ad. */
public class AdsTest extends AppTestCase {

    /**
     * Both the interstitial and the banner must start ACTION_VIEW on exactly this address when
     * tapped.
     */
    static final String LINK = "https://pub.example/pansements";

    /** The interstitial the menu starts, brought up. */
    private static ISUInterstitialLauncher interstitial(MenuActivity menu) {
        Intent i = nextIntent(menu);
        // The menu's next start must be the launcher itself, checked by class name before the
        // activity is built.
        assertEquals(ISUInterstitialLauncher.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ISUInterstitialLauncher.class, i).setup().get();
    }

    /** The first view of that class under the view, or null. */
    private static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first and tests the view before its children, so the result is the
        // first match in child order.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The ad image, once it shows. */
    private static ImageView shownAd(Activity a) {
        ImageView[] iv = new ImageView[1];
        // The one-element array lets the lambda hand the found view back. The ad counts as shown
        // only when it is visible and its drawable is loaded.
        waitUntil("the ad", () -> (iv[0] = find(a.findViewById(android.R.id.content), ImageView.class)) != null
                && iv[0].isShown() && iv[0].getDrawable() != null);
        return iv[0];
    }

    /** The analytics events logged so far, as "name key=value ...". */
    private static List<String> events() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FirebaseAnalytics")) out.add(l.msg);
        return out;
    }

    private static boolean logged(String event, String param) {
        // The first word must equal the event name, while the parameter is a substring test. So ""
        // matches any event of that name, and "location=actu" also matches "location=actus".
        for (String e : events()) if (e.split(" ")[0].equals(event) && e.contains(param)) return true;
        return false;
    }

    /** The calls of the caller's end action, from here on (the menu's parameters, with an action that records them). */
    private static List<Boolean> endsOfAd() {
        // A CopyOnWriteArrayList lets the end action append from another thread while the test
        // reads the list.
        List<Boolean> ends = new CopyOnWriteArrayList<>();
        // Set before the menu fires the launcher, so the launcher calls this recording action
        // instead of the menu's own.
        ISUInterstitialLauncher.setParameters("https://ads-service.example/api/v1/interstitial?identifier=ePansement",
                ends::add, android.R.anim.fade_in, android.R.anim.fade_out);
        return ends;
    }

    /** Restarts the stand-in on a copy of its data where the first match of regex is replaced. */
    private void standInWith(String regex, String replacement) throws Exception {
        // The path is relative to the working directory. replaceFirst edits only the first match,
        // and the result must still parse as JSON.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data/backend.json")), StandardCharsets.UTF_8);
        restartServerOn(new JSONObject(data.replaceFirst(regex, replacement)));
    }

    /** Lays the list out and taps its row. */
    private static void tapRow(RecyclerView rv, int position, int viewId) {
        // Waits until the adapter has more items than the position so that row() finds it. A
        // viewId of 0 taps the whole row.
        waitUntil("row " + position, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        View row = row(rv, position);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }

    @Test
    public void interstitialShowsOnceAndEndsAfterItsDuration() {
        MenuActivity menu = startApp();
        List<Boolean> ends = endsOfAd();
        ISUInterstitialLauncher ad = interstitial(menu);
        ImageView image = shownAd(ad);
        // The time is taken once the ad is visible, to measure its duration below.
        long shown = System.currentTimeMillis();
        assertTrue(logged("kissad_interstitial_view", ""));
        image.performClick();
        Intent link = nextIntent(ad);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(LINK, link.getDataString());
        waitUntil("the end of the ad", ad::isFinishing);
        // The stand-in's ad lasts 5 s; then the caller goes on.
        assertTrue(System.currentTimeMillis() - shown >= 4500);
        // The end action ran exactly once, with true.
        assertEquals(List.of(true), ends);
        // Back on the menu, no second one.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void interstitialClosesOnTap() {
        MenuActivity menu = startApp();
        List<Boolean> ends = endsOfAd();
        ISUInterstitialLauncher ad = interstitial(menu);
        shownAd(ad);
        TextView close = find(ad.findViewById(android.R.id.content), TextView.class);
        // The close control is the first TextView in the layout, labelled X.
        assertEquals("X", close.getText().toString());
        close.performClick();
        // The tap ends the ad at once, without the timed wait.
        assertTrue(ad.isFinishing());
        // Past the ad's 5 s, the caller was told once.
        settle(6000);
        assertEquals(List.of(true), ends);
    }

    @Test
    public void interstitialNotActivated() throws Exception {
        // The stand-in on a copy of its data whose ad is switched off.
        standInWith("\"activated\": *true", "\"activated\": false");

        MenuActivity menu = startApp();
        ISUInterstitialLauncher ad = interstitial(menu);
        waitUntil("the launcher to close", ad::isFinishing);
        // The launcher closes without adding an image, and the menu still leads to its tabs.
        assertNull(find(ad.findViewById(android.R.id.content), ImageView.class));
        menu.findViewById(R.id.news_btn).performClick();
        open(menu, MainActivity.class);
    }

    @Test
    public void interstitialWithNothingForAndroid() throws Exception {
        // Switched on, but without a portrait image the stand-in's ad has no android part: nothing to show.
        standInWith("\"portrait\": *\"[^\"]*\",", "");
        ISUInterstitialLauncher ad = interstitial(startApp());
        waitUntil("the launcher to close", ad::isFinishing);
    }

    @Test
    public void interstitialRequestFails() {
        MenuActivity menu = startApp();
        // Failing starts after startApp, so the app's start runs against a working server.
        server.setFailing(true);
        long start = System.currentTimeMillis();
        ISUInterstitialLauncher ad = interstitial(menu);
        waitUntil("the launcher to close", ad::isFinishing);
        // The launcher must give up in under five seconds, the ad's own duration.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertNull(find(ad.findViewById(android.R.id.content), ImageView.class));
        // Reset before tapping the button, so that the tabs can load their data.
        server.setFailing(false);
        menu.findViewById(R.id.news_btn).performClick();
        open(menu, MainActivity.class);
    }

    @Test
    public void bannersOnTabsAndDetail() {
        MenuActivity menu = startApp();
        menu.findViewById(R.id.device_btn).performClick();
        MainActivity main = open(menu, MainActivity.class);
        ImageView banner = main.findViewById(R.id.bannerPicture);
        // The device button opens the categories tab, whose banner logs location=categories.
        waitUntil("the tab's banner", () -> banner.isShown() && banner.getDrawable() != null);
        assertTrue(logged("kissad_banner_view", "location=categories"));
        banner.performClick();
        Intent link = nextIntent(main);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(LINK, link.getDataString());
        // It goes after its display time (6 s).
        waitUntil("the banner to go", () -> !banner.isShown());

        // Another tab asks for its own, and a detail screen shows one too.
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        // Index 4 is the news tab, whose banner logs location=actus.
        waitUntil("the news tab's banner", () -> banner.isShown() && logged("kissad_banner_view", "location=actus"));
        tapRow(page(main, NewsListFragment.class).findViewById(R.id.recycler_view), 0, 0);
        NewsDetailActivity news = open(main, NewsDetailActivity.class);
        ImageView detail = news.findViewById(R.id.bannerPicture);
        waitUntil("the detail's banner", () -> detail.isShown() && detail.getDrawable() != null);
        // Because logged matches substrings, location=actu is also found in the earlier
        // location=actus event, so this assert alone does not tell the two apart.
        assertTrue(logged("kissad_banner_view", "location=actu"));
    }

    @Test
    public void analyticsEvents() {
        MenuActivity menu = startApp();
        menu.findViewById(R.id.device_btn).performClick();
        MainActivity main = open(menu, MainActivity.class);
        // The event list goes into the failure message so that a failure shows what was logged.
        assertTrue(events().toString(), logged("menu", "item_name=Dispositifs"));
        tapRow(page(main, CategoryListFragment.class).findViewById(R.id.recycler_view), 0, 0);
        DevicesListActivity devices = open(main, DevicesListActivity.class);
        assertTrue(events().toString(), logged("device_category", "item_name=Hydrocollo\u00efdes"));
        tapRow(devices.findViewById(R.id.recycler_view), 0, 0);
        ProductsListActivity products = open(devices, ProductsListActivity.class);
        assertTrue(events().toString(), logged("therapeutic_class", "item_name=Hydrocollo\u00efdes"));
        // Products open through the row's productData view, not the row itself.
        tapRow(products.findViewById(R.id.recycler_view), 0, R.id.productData);
        open(products, ProductsDetailActivity.class);
        // A prefix of the product name is enough, since logged matches a substring.
        assertTrue(events().toString(), logged("device_view", "item_name=Hydrocol"));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        assertTrue(events().toString(), logged("menu", "item_name=Guides"));
        tapRow(page(main, ToolsListFragment.class).findViewById(R.id.recycler_view), 0, 0);
        assertTrue(events().toString(), logged("guide_view", "item_name=Echelle de Braden"));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        tapRow(page(main, NewsListFragment.class).findViewById(R.id.recycler_view), 0, 0);
        // Any value after item_name= passes; only the event name and its key are checked.
        assertTrue(events().toString(), logged("news_view", "item_name="));
    }
}

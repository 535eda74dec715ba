/*
 * Drives the screens reached from the menu: the guide, news and training tabs, the contact screen,
 * and pull-to-refresh on the lists. tab() taps a menu tile and takes the MainActivity it starts.
 * page() gives a tab's fragment view, and tapRow() waits until a list's adapter holds the row
 * before tapping it. What a screen hands to another app is read back with nextIntent() and checked
 * for action, type and data. Tests that need other server answers restart the server on an edited
 * copy of RefreshTest.catalogue(), or switch it to failing, before opening the screen.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import fr.telbezo.ipansement.activities.CallMeBackActivity;
import fr.telbezo.ipansement.activities.ContactActivity;
import fr.telbezo.ipansement.activities.MainActivity;
import fr.telbezo.ipansement.activities.MenuActivity;
import fr.telbezo.ipansement.activities.NewsDetailActivity;
import fr.telbezo.ipansement.fragments.CategoryListFragment;
import fr.telbezo.ipansement.fragments.FormationsFragment;
import fr.telbezo.ipansement.fragments.NewsListFragment;
import fr.telbezo.ipansement.fragments.ToolsListFragment;
import fr.telbezo.ipansement.fragments.WoundsListFragment;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.Category;
import fr.telbezo.ipansement.models.Tool;
import fr.telbezo.ipansement.models.Wound;

/** The menu's tiles to the guides, news, trainings tabs, the contact screen, and pull-to-refresh on the lists. */
public class TabsTest extends AppTestCase {
    /**
     * Prefix of the picture URLs; joined with a file name it gives the key that AQuery's image
     * cache is checked with, such as FILES + outil.png.
     */
    private static final String FILES = "https://care-portal.example/files/";

    /** Taps a tile of the menu; returns MainActivity on the tab it opens. */
    private static MainActivity tab(MenuActivity menu, int tile) {
        menu.findViewById(tile).performClick();
        return open(menu, MainActivity.class);
    }

    /** Lays the list out and taps its row. */
    private static void tapRow(RecyclerView rv, int position) {
        // For position 0 this waits for at least one item, so the row exists before row() looks it
        // up.
        waitUntil("row " + position, () -> rv.getAdapter().getItemCount() > position);
        row(rv, position).performClick();
    }

    private static void assertPdf(Intent viewer, File f) {
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // Only the end of the path is matched, so any provider or folder in front passes; for the
        // Braden guide the path must end with /pdf/Echelle de Braden.pdf.
        assertTrue(viewer.getData().getPath().endsWith("/pdf/" + f.getName()));
    }

    @Test
    public void guideOpensItsPdfDownloadingItFirst() {
        MainActivity main = tab(startApp(), R.id.guides_btn);
        RecyclerView rv = page(main, ToolsListFragment.class).findViewById(R.id.recycler_view);
        File pdf = new File(main.getExternalFilesDir(null), "pdf/Echelle de Braden.pdf");
        // The start-up refresh fetched it in the background; gone from the device, the tap downloads it again.
        waitUntil("the background download", pdf::exists);
        // Deleting must succeed, or the first tap would find the file and never exercise the
        // download.
        assertTrue(pdf.delete());
        forgetStarted();
        tapRow(rv, 0);
        assertPdf(nextIntent(main), pdf);
        // The first tap has to download the file again before the viewer intent, so it is
        // non-empty by now; the second tap finds it already present.
        assertTrue(pdf.length() > 0);
        tapRow(rv, 0);
        assertPdf(nextIntent(main), pdf);
    }

    @Test
    public void newsOpenTheArticleItsLinksAndItsMail() {
        MainActivity main = tab(startApp(), R.id.news_btn);
        RecyclerView rv = page(main, NewsListFragment.class).findViewById(R.id.recycler_view);
        tapRow(rv, 0);
        NewsDetailActivity detail = open(main, NewsDetailActivity.class);
        assertEquals("Nouveaux pansements remboursés", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        WebView content = detail.findViewById(R.id.content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Trois références rejoignent la liste."));

        // true means the app takes the link over instead of letting the WebView load it; it should
        // then start a VIEW intent for the same URL.
        assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "https://www.example.org/plaies"));
        Intent link = nextIntent(detail);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/plaies", link.getDataString());

        shadowOf(detail).clickMenuItem(R.id.menu_item_share);
        Intent chooser = nextIntent(detail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Partage d'une actualité"));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Nouveaux pansements remboursés") && text.contains("actualites/nouveaux-pansements"));
    }

    @Test
    public void reusedGuideAndNewsRowsKeepTheirOwnPicture() throws Exception {
        // The stand-in again: the first guide's and the first article's pictures never come.
        JSONObject data = RefreshTest.catalogue();
        // Only the JSON copy is edited; the server restarts on it before the app is started, so
        // the start-up refresh already sees the edited URLs.
        data.getJSONArray("tools").getJSONObject(0).put("picture_url", "https://care-portal.example/files/absente.png");
        data.getJSONArray("articles").getJSONObject(2).put("picture_url", "https://care-portal.example/files/absente.png");
        restartServerOn(data);
        MainActivity main = tab(startApp(), R.id.guides_btn);
        RecyclerView tools = page(main, ToolsListFragment.class).findViewById(R.id.recycler_view);
        AQuery aq = new AQuery(main);
        // Row 1 must be laid out and its picture cached first, so a reused view has a loaded image
        // it could wrongly carry over to row 0.
        waitUntil("the second guide's picture", () -> row(tools, 1) != null && aq.getCachedImage(FILES + "outil.png") != null);
        reusedRowKeepsItsPicture(tools, 0, 1, R.id.photoTool);

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        // Page 4 of the pager is where the news list is found; the pull-to-refresh test uses the
        // same index.
        RecyclerView news = page(main, NewsListFragment.class).findViewById(R.id.recycler_view);
        waitUntil("the news", () -> news.getAdapter().getItemCount() == 3);
        // The title pins which article is in row 0 before that row's picture is compared with row
        // 1's.
        assertEquals("Nouveaux pansements remboursés", ((TextView) row(news, 0).findViewById(R.id.textName)).getText().toString());
        waitUntil("the other articles' picture", () -> aq.getCachedImage(FILES + "actualite.png") != null);
        reusedRowKeepsItsPicture(news, 0, 1, R.id.photoNews);
    }

    @Test
    public void newsFallBackToTheCacheWhenTheServerFails() {
        startApp();
        // The cache entry must exist before the server fails, or the later list would have nothing
        // to fall back to.
        waitUntil("the news cache", () -> App.dataStoreNewsCache.dataStoreGet("NewsCache") != null);
        settle(500);
        // The app starts again later with the server down, its request cache gone (as after its expiry).
        server.setFailing(true);
        // App's onCreate runs again as on a relaunch, and removing the cache folder leaves no
        // cached request, so the news can come only from the NewsCache entry.
        App.getInstance().onCreate();
        deleteTree(App.getInstance().getCacheDir());
        forgetStarted();
        MainActivity main = tab(startApp(), R.id.news_btn);
        RecyclerView rv = page(main, NewsListFragment.class).findViewById(R.id.recycler_view);
        waitUntil("the cached news", () -> rv.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, rv.getVisibility());
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
        // Children go first because File.delete fails on a folder that is not empty; its result is
        // ignored.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    @Test
    public void trainingLinksOpenInCustomTabs() {
        MainActivity main = tab(startApp(), R.id.formation_btn);
        View page = page(main, FormationsFragment.class);
        int[] buttons = {R.id.formation_presentiel_btn, R.id.formation_elearning_btn, R.id.formation_ateliers_btn};
        String[] urls = {"presentiel", "elearning", "ateliers-pratiques"};
        // Each button must start a Custom Tab: a VIEW intent carrying EXTRA_SESSION. Button 0, for
        // example, gives .../formations/presentiel.
        for (int i = 0; i < 3; i++) {
            page.findViewById(buttons[i]).performClick();
            Intent tab = nextIntent(main);
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
            assertEquals("https://www.carenet.example/formations/" + urls[i], tab.getDataString());
        }
    }

    @Test
    public void callMeBackPostsTheFormAndRefusesAnEmptyField() {
        MainActivity main = tab(startApp(), R.id.formation_btn);
        page(main, FormationsFragment.class).findViewById(R.id.call_me_btn).performClick();
        CallMeBackActivity form = open(main, CallMeBackActivity.class);
        ((RadioGroup) form.findViewById(R.id.titleRadioGroup)).getChildAt(0).performClick();
        ((EditText) form.findViewById(R.id.fullnameField)).setText("Claire Martin");
        // Only the title and the name are filled and the phone is empty, so sending must be
        // refused.
        form.findViewById(R.id.sendCallmebckRequestBtn).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tous les champs sont obligatoire !", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After a short wait, the server's state must still hold an empty call_me list: the
        // refused form posted nothing.
        settle(300);
        assertTrue(server.state().contains("\"call_me\":[]"));

        ((EditText) form.findViewById(R.id.phoneField)).setText("0601020304");
        form.findViewById(R.id.sendCallmebckRequestBtn).performClick();
        // A new AlertDialog other than the refusal marks the server's answer; comparing with
        // refused keeps the old dialog from passing the wait.
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != refused);
        assertTrue(server.state(), server.state().contains("{\"title\":\"Madame\",\"name\":\"Claire Martin\",\"phone\":\"0601020304\"}"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dismissing the confirmation must finish the form.
        waitUntil("the form closed", form::isFinishing);
    }

    @Test
    public void contactActionsStartTheirIntents() {
        MenuActivity menu = startApp();
        menu.findViewById(R.id.btnContact).performClick();
        ContactActivity contact = open(menu, ContactActivity.class);

        contact.findViewById(R.id.contactButton).performClick();
        Intent mail = nextIntent(contact);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        contact.findViewById(R.id.emailButton).performClick();
        Intent recommend = nextIntent(contact);
        assertEquals("message/rfc822", recommend.getType());
        assertTrue(recommend.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("pour Android"));
        assertTrue(recommend.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Je viens de découvrir"));

        // Both share buttons must send plain text that ends with the store link of this package.
        for (int button : new int[]{R.id.facebookButton, R.id.twitterButton}) {
            contact.findViewById(button).performClick();
            Intent share = nextIntent(contact);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=fr.telbezo.ipansement"));
        }

        contact.findViewById(R.id.legalMentionsButton).performClick();
        Intent terms = nextIntent(contact);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://company.example/conditions-generales-dutilisation", terms.getDataString());
    }

    /** Pulls the list down: the listener the gesture would call. */
    private static void pull(View page) throws Exception {
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeLayout);
        // The layout must be enabled first, since a real gesture does nothing on a disabled one.
        waitUntil("pull-to-refresh enabled", swipe::isEnabled);
        // The private mListener field is read by reflection because no gesture is played. Unlike
        // the gesture, this call does not start the spinner itself. It throws NoSuchFieldException
        // if the androidx field has another name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The stand-in again, on a copy of its data where a wound stage, a category and a tool were added. */
    private void addRowsOnTheServer() throws Exception {
        JSONObject data = RefreshTest.catalogue();
        for (String list : new String[]{"wounds", "categories", "tools"}) {
            JSONArray rows = data.getJSONArray(list);
            // The toString round trip deep-copies the first row, so the added row keeps every
            // other field and differs only in id 99 and name Ajout; each list grows by one.
            rows.put(new JSONObject(rows.getJSONObject(0).toString()).put("id", 99).put("name", "Ajout"));
        }
        restartServerOn(data);
    }

    /** Pulls, and waits until the refresh has stored the stand-in's added row and the list shows it. */
    private static void pullShowsTheAddedRow(View page, Class<? extends Model> table) throws Exception {
        // Before the pull the list must show exactly the stored rows, so growing by one afterwards
        // means the new row came through the refresh.
        int stored = new Select().from(table).count();
        RecyclerView rv = page.findViewById(R.id.recycler_view);
        assertEquals(stored, rv.getAdapter().getItemCount());
        pull(page);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeLayout);
        // Waiting on both the stored count and the spinner keeps the adapter check from running
        // before the list has reloaded.
        waitUntil(table.getSimpleName() + " refetched", () -> new Select().from(table).count() == stored + 1 && !swipe.isRefreshing());
        assertEquals(stored + 1, rv.getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshRefetchesTheFourLists() throws Exception {
        // One MainActivity serves all four lists; the server is changed after start-up, so only
        // the pulls can bring in the added rows.
        MainActivity main = tab(startApp(), R.id.wound_btn);
        addRowsOnTheServer();
        pullShowsTheAddedRow(page(main, WoundsListFragment.class), Wound.class);
        pullShowsTheAddedRow(page(main, CategoryListFragment.class), Category.class);
        pullShowsTheAddedRow(page(main, ToolsListFragment.class), Tool.class);

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        View news = page(main, NewsListFragment.class);
        RecyclerView rv = news.findViewById(R.id.recycler_view);
        waitUntil("the news", () -> rv.getAdapter().getItemCount() == 3);
        List<?> held = App.appController.newsController.getAllNews();
        // The controller's own news list is emptied; the wait below passes only if the refresh
        // refills this same list object with three articles.
        held.clear();
        pull(news);
        SwipeRefreshLayout swipe = news.findViewById(R.id.swipeLayout);
        waitUntil("the news refetched", () -> held.size() == 3 && !swipe.isRefreshing());
    }

    @Test
    public void pullEndsWhenTheServerListsNothing() throws Exception {
        MainActivity main = tab(startApp(), R.id.wound_btn);
        JSONObject data = RefreshTest.catalogue();
        // put returns the same object, so the three lists are emptied in one chain while the
        // wounds stay.
        data.put("categories", new JSONArray()).put("laboratories", new JSONArray()).put("tools", new JSONArray());
        restartServerOn(data);
        for (View page : new View[]{page(main, CategoryListFragment.class), page(main, ToolsListFragment.class)}) {
            pull(page);
            settle(1100); // the lists start their refresh after a second
            SwipeRefreshLayout swipe = page.findViewById(R.id.swipeLayout);
            waitUntil("the end of the refresh", () -> !swipe.isRefreshing());
        }
        // No screen refreshes the laboratories alone: their update is asked for as the lists ask for theirs.
        boolean[] ended = new boolean[1];
        // Called directly with the flag true; onUpdateFailed does nothing, so a failed update
        // leaves ended false and the wait never passes.
        App.appController.laboratoryController.updateDatabase(true, new UpdateListener() {
            @Override
            public void onUpdateCompleted() {
                ended[0] = true;
            }

            @Override
            public void onUpdateFailed(String message) {
            }
        });
        waitUntil("the end of the laboratories' update", () -> ended[0]);
    }
}

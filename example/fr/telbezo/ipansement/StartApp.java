package fr.telbezo.ipansement;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import fr.telbezo.ipansement.activities.SplashActivity;
import fr.telbezo.ipansement.utils.DatabaseContentProvider;
import standin.BackendServer;

/**
 * Starts the app as Android would, with Robolectric as the host and the backend stand-in running:
 * the launcher activity (SplashActivity) runs its start-up refresh to the end, then the menu it
 * opens is shown and its texts are printed.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            // Android creates the app's content providers before it starts an activity; Robolectric leaves that to its host.
            Robolectric.setupContentProvider(DatabaseContentProvider.class, "fr.telbezo.ipansement");
            // The storage permissions SplashActivity asks for, as granted by the user at an earlier start.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("fr.telbezo.ipansement");
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
            Intent next = null;
            for (long end = System.currentTimeMillis() + 60000; next == null && System.currentTimeMillis() < end; ) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
            }
            if (next == null) throw new IllegalStateException("the start-up refresh did not end");
            Activity menu = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("Started: " + menu.getClass().getSimpleName());
            print(menu.findViewById(android.R.id.content));
        } finally {
            server.stop();
        }
    }

    private static void print(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}

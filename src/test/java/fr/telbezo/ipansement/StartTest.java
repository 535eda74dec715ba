/*
 * Checks that the app, started through its splash, reaches the menu with the wound tile shown, and
 * that the shared login steps run from that menu.
 */
package fr.telbezo.ipansement;

import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;

import org.junit.Test;

import fr.telbezo.ipansement.activities.MenuActivity;
import fr.telbezo.ipansement.models.Category;

public class StartTest extends AppTestCase {

    @Test
    public void splashEndsInTheMenu() {
        MenuActivity menu = startApp();
        assertTrue(menu.findViewById(R.id.wound_btn).isShown());
    }

    @Test
    public void loginShowsPatients() {
        login(startApp());
    }
}

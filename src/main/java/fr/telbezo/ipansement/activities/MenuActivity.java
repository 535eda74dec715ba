/*
 * Shows the home menu: five tiles all open MainActivity through one shared Intent, and each tile
 * sets its "page" extra to a different index. A contact icon opens ContactActivity. onCreate
 * configures the interstitial launcher before any launch. onResume shows that interstitial only on
 * the first resume of each activity instance, guarded by the menuViewed flag.
 */
package fr.telbezo.ipansement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.utils.ISUInterstitial;
import fr.telbezo.ipansement.utils.ISUInterstitialLauncher;

public class MenuActivity extends AppCompatActivity {

    RelativeLayout btnWound, btnFormation, btnDevices, btnGuides, btnNews;
    ImageView contact;

    /**
     * Reused by every tile. putExtra replaces the previous "page" value, so each click sends only
     * its own index. For example, Guides sends 3 even after Wound has sent 0 on the same Intent.
     */
    Intent main;
    /**
     * Starts false as a field default, so the first onResume launches the interstitial. It is
     * never reset, so coming back from MainActivity or ContactActivity does not show it again.
     */
    boolean menuViewed;

    /**
     * Kept because inside the anonymous click listeners "this" is the listener, not the activity,
     * and the Intent constructor needs a Context.
     */
    MenuActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        btnWound = (RelativeLayout) findViewById(R.id.wound_btn);

        btnFormation = (RelativeLayout) findViewById(R.id.formation_btn);

        btnDevices = (RelativeLayout) findViewById(R.id.device_btn);

        btnGuides = (RelativeLayout) findViewById(R.id.guides_btn);

        contact = (ImageView) findViewById(R.id.btnContact);

        btnNews = (RelativeLayout) findViewById(R.id.news_btn);

        main = new Intent(this, MainActivity.class);

        self = this;

        btnWound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page indices do not follow the order the buttons are looked up: wound 0, devices
                // 1, formation 2, guides 3, news 4.
                main.putExtra("page", 0);
                startActivity(main);
            }
        });

        btnDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.putExtra("page", 1);
                startActivity(main);
            }
        });

        btnFormation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.putExtra("page", 2);
                startActivity(main);
            }
        });

        btnGuides.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.putExtra("page", 3);
                startActivity(main);
            }
        });

        btnNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.putExtra("page", 4);
                startActivity(main);
            }
        });

        contact.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                Intent contactIntent = new Intent(self, ContactActivity.class);

                startActivity(contactIntent);

            }

        });

        // Parameters must be set in onCreate because onResume, which always runs after it,
        // launches the interstitial. The end-of-ad callback does nothing.
        ISUInterstitialLauncher.setParameters("https://ads-service.example/api/v1/interstitial?identifier=ePansement", new ISUInterstitial.OnInterstitialAction() {
            @Override
            public void onInterstitialEnded(boolean displayOver) {
            }
        }, android.R.anim.fade_in, android.R.anim.fade_out);




    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any resource, so this screen adds no items of its own to
        // the options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_settings is consumed by returning true, with no further action. Every other
        // id is passed on to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!menuViewed) {
            ISUInterstitialLauncher.launch(this);
            menuViewed = true;
        }
    }
}

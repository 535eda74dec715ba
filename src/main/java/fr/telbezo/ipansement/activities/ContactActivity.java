/*
 * A contact screen that shows the installed app version and sends every tap on its six clickable
 * views to a single onClick dispatcher. The contact text and the logo open a mail to a fixed
 * address. The email icon opens a prefilled HTML mail recommending the app. Both social icons send
 * the same plain-text share intent, and the legal-mentions text opens a web page. The mail intents
 * and the page opening are built by the Utils helpers.
 */
package fr.telbezo.ipansement.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.utils.Utils;

public class ContactActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * onClick compares views by reference, so these fields must hold the same instances that
	 * receive this listener in onCreate.
	 */
	ImageView imageElevate, emailButton, facebookButton, twitterButton;
	TextView contactElevate, iPansementVersion, legalMentionsButton;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		emailButton = (ImageView) findViewById(R.id.emailButton);
		facebookButton = (ImageView) findViewById(R.id.facebookButton);
		twitterButton = (ImageView) findViewById(R.id.twitterButton);
		legalMentionsButton = (TextView) findViewById(R.id.legalMentionsButton);
		iPansementVersion = (TextView) findViewById(R.id.iPansementVersion);
		contactElevate = (TextView) findViewById(R.id.contactButton);

		imageElevate = (ImageView) findViewById(R.id.imageView1);
		setTitle("Contact");
		Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Contact");

		emailButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		imageElevate.setOnClickListener(this);
		legalMentionsButton.setOnClickListener(this);
		contactElevate.setOnClickListener(this);
		
		try {
		    // Flag 0 asks for basic package info only. If the lookup throws, the stack trace is
		    // printed and the version text keeps whatever the layout set.
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    iPansementVersion.setText("e-Pansement pour Android version "+pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The contact text and the logo share one action: a mail with a subject, an empty body and
		// the single fixed recipient.
		if(v == contactElevate || v == imageElevate) {
			startActivity(Utils.getMailIntent("e-Pansement pour Android", "", new String[]{"contact@company.example"}));
		}
		else if(v == emailButton) {
			// The HTML body builds its Google Play link from the runtime package name, so it
			// follows the installed application id. The recipient argument is null here, unlike
			// the direct-contact mail above.
			startActivity(Utils.getMailIntent("Application e-Pansement pour Android",
					"<html>" +
							"\t<head></head>" +
							"\t<body>" +
							"\t\tBonjour<br/>" +
							"\t\t<p>Je viens de découvrir une nouvelle application \"e-Pansement\".</p>" +
							"\t\t<p>Grâce à celle-ci je peux prendre en charge efficacement les plaies de mes patients.</p>" +
							"\t\t<p>Il s'agit d'une appli pour les professionnels de santé, basée et actualisée sur les dernières recommandations. Tous les dispositifs des principaux laboratoires y sont répertoriés ! Je peux même faire mes dossiers plaies, les partager et rédiger mes ordonnances.<br/> Vraiment pratique !</p>" +
							"\t\t<p><a href=\"https://play.google.com/store/apps/details?id="+ getApplicationContext().getPackageName() +"\">Voir sur Google Play</a></p>" +
							"\t\t<p><a href=\"http://itunes.apple.com/fr/app/idAPP_STORE_ID?mt=8\">Voir sur l'App Store</a></p>" +
							"\t</body></html>", 
							null));
		}
		else if(v == facebookButton) {
            // Facebook and Twitter both open the same generic share intent, not one aimed at
            // either app.
            share();
		}
		else if(v == twitterButton) {
            share();
		}
		else if(v == legalMentionsButton) {
			Utils.openWebsite(this,"https://company.example/conditions-generales-dutilisation");
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back only finishes, with no call to super and no custom transition, unlike the list
		// screens.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

    public void share(){
		// A plain-text ACTION_SEND intent is started directly, without a chooser. The share text
		// carries the Play Store link built from the package name.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "e-Pansement : une nouvelle appli pro pour la gestion des plaies et cicatrisations.");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Voici une nouvelle appli pro pour la gestion des plaies et cicatrisations : https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName() );
		startActivity(sharingIntent);
    }
}

/*
 * Shows one news article looked up by the "article_id" extra: its title, formatted date, a
 * high-quality picture loaded asynchronously, and the HTML body rendered in a WebView styled from
 * the app assets. Links tapped in the body open outside the WebView. The toolbar's share item
 * builds an HTML e-mail about the article. Each onResume creates a new ad banner that shows itself
 * once ready. Without extras, or when no article matches the id, the activity finishes before any
 * view is filled.
 */
package fr.telbezo.ipansement.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.models.News;
import fr.telbezo.ipansement.utils.KissadAdBanner;
import fr.telbezo.ipansement.utils.Utils;

public class NewsDetailActivity extends AppCompatActivity {

    TextView date, title;
    ImageView picture;
    WebView content;
    News article;
    long articleId;

    KissadAdBanner adbanner;
    View banner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_detail);
        date = (TextView) findViewById(R.id.date);
        title = (TextView) findViewById(R.id.title);
        picture = (ImageView) findViewById(R.id.picture);
        content = (WebView) findViewById(R.id.content);

        // Both failure paths return right after finish(), because every later step dereferences
        // article.
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            // 0 is the fallback when the extra is absent, and it is passed to getNewsById like any
            // other id.
            articleId = extras.getLong("article_id", 0);

            article = App.appController.newsController.getNewsById(articleId);

            if (article == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        // Before KitKat the WebView background is set to black with alpha 1 out of 255, which is
        // nearly transparent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            content.setBackgroundColor(Color.argb(1, 0, 0, 0));

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Actualités");

        // The shading view is optional in the layout, hence the null check. It is hidden only on
        // SDK levels strictly above KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View shading = findViewById(R.id.toolbar_shading);
            if (shading != null)
                shading.setVisibility(View.GONE);
        }

        title.setText(article.title);
        date.setText(article.publishFormated);

        AQuery aq = new AQuery(this);

        // Arguments: memory cache and file cache on, target width 800 pixels, and device_menu as
        // the fallback. The callback sets the fetched bitmap or, when none arrives, that same
        // fallback drawable.
        aq.id(picture).image(article.picture_url_hq, true, true, 800, R.drawable.device_menu, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {
                if (bitmap != null)
                    picture.setImageBitmap(bitmap);
                else
                    picture.setImageResource(R.drawable.device_menu);
            }
        });

        // The stylesheet href is relative, so it resolves against the asset folder base URL passed
        // to loadDataWithBaseURL below.
        String body = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"ISUWebviewStyle.css\" /></head><body>" + article.content
                + "</body></html>";

        content.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "UTF-8", null);
        // Sets an opaque white background on every SDK version, after the content has been handed
        // to the WebView.
        content.setBackgroundColor(Color.parseColor("#FFFFFFFF"));

        // Looked up here so that onResume can hand the same view to each new banner instance it
        // builds.
        banner = findViewById(R.id.myBanner);
        content.setWebViewClient(new WebViewClient() {

            @Override

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true after handing the URL to Utils.openWebsite stops the WebView from
                // navigating itself, so the article stays displayed.
                Utils.openWebsite(NewsDetailActivity.this, url);

                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.activity_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_item_share:

                // The mail body is HTML holding the article title, a link built from article.url,
                // and a store link built from the running package name. The third argument is
                // null.
                Intent sendIntent = Utils.getMailIntent("Partage d'une actualité via l'application Android e-Pansement", "<html>" + "\t<head></head>" + "\t<body>"
                        + "\t\t<h1>" + article.title + "</h1><br/><a href=\"https://wound-news.example/actualites/" + article.url + "\">https://wound-news.example/actualites/"
                        + article.url + "</a><br/>" + "\t\t<hr/>" + "\t\t<p>Cet article provient de l'application <a href=\"https://play.google.com/store/apps/details?id="
                        + this.getApplicationContext().getPackageName() + "\">e-Pansement pour Android</a></p><br/><a href=\"www.wound-news.example\"> www.wound-news.example </a><br/>" + "\t</body></html>",
                        null);
                // The type is set after the intent is built, so the chooser lists apps that handle
                // text/html.
                sendIntent.setType("text/html");
                startActivity(Intent.createChooser(sendIntent, "Partager par e-mail"));

                break;
        }

        // Every branch, including home and share, still falls through to this superclass call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh banner is built on every resume with the "ePansement" and "actu" identifiers and
        // slide animations. When it is ready it shows itself; a failure leaves the banner view
        // untouched.
        adbanner = new KissadAdBanner(this, banner, KissadAdBanner.BannerType.AD_IMAGE, "ePansement", "actu", R.anim.slide_up, R.anim.slide_down, new KissadAdBanner.OnBannerReadyListener() {

                @Override
                public void onBannerReadyToShow() {
                    adbanner.showBanner();

                }
                @Override
                public void onBannerFailedToShow() {

                }
            });

    }

    @Override
    public void onBackPressed() {
        // finish() follows super so that overridePendingTransition can replace the default exit
        // with the slide-in and compress animations.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.compress);
    }


}

/*
 * Shows the details of one product, looked up by the "product_id" extra. Missing extras or an
 * unknown id end the activity immediately. onCreate fills text fields with fallback labels for
 * missing references and loads the product picture asynchronously. It builds two HTML pages, one
 * for icons and one for the description, that both resolve a shared stylesheet from the app
 * assets. The menu opens a share dialog. Each onResume builds a new ad banner bound to the banner
 * view found at the end of onCreate.
 */
package fr.telbezo.ipansement.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.dialogs.ShareProductDialog;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.utils.KissadAdBanner;

import java.util.List;

public class ProductsDetailActivity extends AppCompatActivity {

    long productId;
    Product product;

    TextView title;
    TextView category;
    TextView lab;
    TextView classe;
    TextView formats;
    TextView reimburse;
    ImageView picture;
    WebView content;

    /**
     * Icon image URLs for this product from the config controller. Each one becomes an img element
     * in contentIcons.
     */
    List<String> icons;

    WebView contentIcons;

    TextView stade;

    View banner;
    KissadAdBanner adbanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        this.title = (TextView) findViewById(R.id.header);
        this.picture = (ImageView) findViewById(R.id.productPicture);
        this.content = (WebView) findViewById(R.id.content);
        this.contentIcons = (WebView) findViewById(R.id.contentIcons);
        this.category = (TextView) findViewById(R.id.textCategory);
        this.lab = (TextView) findViewById(R.id.textLaboratory);
        this.stade = (TextView) findViewById(R.id.textStade);
        this.classe = (TextView) findViewById(R.id.textClass);
        this.formats = (TextView) findViewById(R.id.textFormat);
        this.reimburse = (TextView) findViewById(R.id.textReimbursement);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.productId = extras.getLong("product_id", 0);

            this.product = App.appController.productController.queryProductById(this.productId);

            if(this.product == null){
                finish();
                return;
            }

            // Read only after the product is known to exist, since getIcons receives the product
            // itself.
            this.icons = App.appController.configController.getIcons(this.product);

            Log.e("kek",""+ this.product.picture_url_hq);
            Log.e("kek",""+ this.icons);

        }else{
            finish();
            return;
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            // Before KitKat the description WebView gets an almost fully transparent background.
            // The white background set after loading applies to every version and comes later.
            content.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Dispositif");
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View shading = findViewById(R.id.toolbar_shading);
            if(shading != null) {
                shading.setVisibility(View.GONE);
            }
        }
        this.title.setText(this.product.name);

        this.picture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent fullscreen = new Intent(ProductsDetailActivity.this, FullscreenPhotoActivity.class);
                // The fullscreen screen receives the high-quality URL, the same one loaded into
                // the ImageView below.
                fullscreen.putExtra("url", product.picture_url_hq);

                // From Jelly Bean on, the picture is shared with the next screen under the
                // transition name "photo". Older versions fall back to a plain fade.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Pair<View, String> p1 = Pair.create((View)picture, "photo");
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ProductsDetailActivity.this,
                            p1);
                    startActivity(fullscreen, options.toBundle());
                }
                else{
                    startActivity(fullscreen);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }
        });

        AQuery aq = new AQuery(this);
        // Loads the high-quality picture with memory and file caching, at a target width of 800,
        // showing mini_icon while loading. When no bitmap arrives, the placeholder stays and the
        // click listener is removed, so fullscreen can only open on a loaded picture.
        aq.id(this.picture).image(product.picture_url_hq, true, true, 800, R.drawable.mini_icon, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                if (bm != null) {
                    picture.setImageBitmap(bm);
                } else {
                    picture.setImageResource(R.drawable.mini_icon);
                    picture.setOnClickListener(null);
                }
            }
        });

        // Category, laboratory and device class each fall back to a French "not filled in" label
        // when the reference is null.
        if(this.product.category != null){
            this.category.setText(this.product.category.name);
        }
        else{
            this.category.setText("Non renseignée");
        }

        if(this.product.laboratory != null){
            this.lab.setText(this.product.laboratory.name);
        }
        else{
            this.lab.setText("Non renseigné");
        }

        if(this.product.medicalDevice != null){
            this.classe.setText(this.product.medicalDevice.name);
        }
        else{
            this.classe.setText("Non renseignée");
        }

        this.formats.setText(product.getProductFormats());

        this.stade.setText(product.getProductWounds());



        // TextUtils.isEmpty is true for both null and "", so the reimbursement text is shown only
        // when it has content.
        if(this.product.reimbursement!=null && !TextUtils.isEmpty(this.product.reimbursement)) {
            this.reimburse.setText(this.product.reimbursement);
        } else{
            this.reimburse.setText("Non renseigné");
        }


        String iconsHtml = "";
        StringBuilder iconsBuilder = new StringBuilder();

        // Each icon becomes a div holding an img at half width. An empty list produces a page with
        // an empty body.
        for(String icon : this.icons){
            iconsBuilder.append("<div style=\"max-width: 50%; padding: 5px; text-align: left;\">" +
                    "<img style=\"max-width: 50%; width: 50%;\" src=\"" + icon + "\"/></div>");
        }

        iconsHtml = "<html>" +
                "<head>" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"ISUWebviewStyle.css\" />" +
                "</head>" +
                "<body>" +
                iconsBuilder.toString() +
                "</body>" +
                "</html>";

        contentIcons.loadDataWithBaseURL("file:///android_asset/", iconsHtml, "text/html", "UTF-8", null);
        contentIcons.setBackgroundColor(Color.parseColor("#FFFFFFFF"));

        String htmlString = "";

        StringBuilder descriptionBuilder = new StringBuilder();
        // StringBuilder.append of a null String adds the four characters "null", so a product
        // without a description shows that text.
        descriptionBuilder.append(this.product.description);


        // Only when the high-quality URL contains ".gif" is the image also embedded under the
        // description. There the WebView renders the file itself instead of a single decoded
        // Bitmap frame.
        if(product.picture_url_hq!=null && product.picture_url_hq.contains(".gif")) {
            descriptionBuilder.append(
                    "<div style=\"max-width: 100%; padding: 24px; text-align: center;\">" +
                            "<img style=\"max-width: 100%; width: 100%;\" src=\"" + product.picture_url_hq + "\"/>" +
                            "</div>"
            );
        }

        htmlString = "<html>" +
                "<head>" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"ISUWebviewStyle.css\" />" +
                "</head>" +
                "<body>" +
                descriptionBuilder.toString() +
                "</body>" +
                "</html>";

        // Uses the same asset base URL as the icons page, so both pages share the stylesheet.
        content.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);
        content.setBackgroundColor(Color.parseColor("#FFFFFFFF"));

        // Only looked up here. The banner is attached to it in onResume, which runs after
        // onCreate.
        banner = findViewById(R.id.myBanner);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_item_share:
                // The share dialog gets the loaded product and is shown under the tag
                // "share_medical_device".
                ShareProductDialog share = ShareProductDialog.newInstance(this.product);
                share.show(getSupportFragmentManager(), "share_medical_device");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // A new banner object replaces the previous one on every resume, with placement
        // "dispositif". It is shown once ready, and a failure leaves the banner view untouched.
        adbanner = new KissadAdBanner(this, banner, KissadAdBanner.BannerType.AD_IMAGE, "YOUR_KISSAD_APP_KEY", "dispositif", R.anim.slide_up, R.anim.slide_down,
                new KissadAdBanner.OnBannerReadyListener() {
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
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_left_in, R.anim.compress);
    }
}

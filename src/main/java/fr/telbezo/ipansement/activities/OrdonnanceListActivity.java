/*
 * Builds a prescription for one patient, loaded from the local database by the "patient_id" extra.
 * Products are added one at a time through AddProductDialog into listProducts, a list of product
 * and format pairs shared with the RecyclerView adapter. After each change, toggleDataNotifier
 * switches between the list and an empty-state panel. The validate item sends the list, additional
 * text, ALD flag and renewal count to the patient controller, then downloads the returned PDF into
 * the app's external files folder and opens it. The send item hands the patient, list and text to
 * OrdonnanceDialog instead.
 */
package fr.telbezo.ipansement.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.androidquery.callback.AjaxCallback;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.ProductOrdonnanceAdapter;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.dialogs.AddProductDialog;
import fr.telbezo.ipansement.dialogs.OrdonnanceDialog;
import fr.telbezo.ipansement.listeners.FileRequestListener;
import fr.telbezo.ipansement.listeners.ProductAddedListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthAndDataListener;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.utils.NetworkClient;
import fr.telbezo.ipansement.utils.Utils;
import fr.iseeu.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OrdonnanceListActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    FloatingActionButton fab;
    ProgressBar prData;
    RelativeLayout rlupdate;
    TextView noData;

    EditText addition;
    Spinner renew;
    CheckBox ald;

    InputMethodManager imm;

    /**
     * Owned by this activity and handed to the adapter, OrdonnanceDialog and
     * prepareOrdonnanceData. Adding a pair here and then calling notifyDataSetChanged is how the
     * list on screen updates.
     */
    List<Pair<Product, Format>> listProducts;

    NetworkClient client;

    /**
     * Holds 0 to 3 in order, so a spinner position always equals the renewal count it displays.
     */
    List<Integer> renewTimes;
    Patient p;
    long patientId;

    OrdonnanceListActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ordonnance_list);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Ordonnance");

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Registers this activity with ApplicationController for authentication before any request
        // is made from this screen.
        ApplicationController.setActivityForAuth(this);
        client = new NetworkClient(this, "https://wound-news.example/");

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View shading = findViewById(R.id.toolbar_shading);
            if (shading != null)
                shading.setVisibility(View.GONE);
        }
        self = this;
        listProducts = new ArrayList<>();

        App.appController.userController.getUserdata(true, null);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noData = (TextView) findViewById(R.id.txtNoData);
        rlupdate = (RelativeLayout) findViewById(R.id.dataProgress);
        prData = (ProgressBar) findViewById(R.id.progressDl);
        fab = (FloatingActionButton) findViewById(R.id.fabAdd);
        addition = (EditText) findViewById(R.id.editAdditionnal);
        renew = (Spinner) findViewById(R.id.editRenew);
        ald = (CheckBox) findViewById(R.id.checkBoxALD);

        renewTimes = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            renewTimes.add(i);
        }

        renew.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, renewTimes.toArray(new Integer[renewTimes.size()])));

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A missing extra or an id of 0 both call finish(). Otherwise the query builds "db_id
            // = <id>", and executeSingle returns the first matching Patient.
            patientId = extras.getLong("patient_id", 0);

            if (patientId == 0) {
                finish();
            }

            p = new Select().from(Patient.class).where("db_id = " + patientId).executeSingle();


        } else {
            finish();
        }


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with an empty name, format and acl and a quantity of 1. Only a
                // quantity above 0 adds a row; zero or negative input is ignored.
                AddProductDialog.newInstance(new ProductAddedListener() {
                    @Override
                    public void onProductAdded(Dialog dialog, String productName, String format, String acl, int quantity) {
                        if (quantity > 0) {
                            // Product carries the name and quantity, and Format carries format and
                            // acl. The pair is what both the adapter and prepareOrdonnanceData
                            // read.
                            Product product = new Product();
                            product.name = productName;
                            Format f = new Format();
                            f.format = format;
                            f.acl = acl;
                            product.quantity = quantity;
                            Pair<Product, Format> productInfo = new Pair<>(product, f);

                            listProducts.add(productInfo);

                            // mAdapter is assigned further down in onCreate. Clicks only arrive
                            // after onCreate returns, so it is set by then.
                            mAdapter.notifyDataSetChanged();

                            toggleDataNotifier();

                        }
                    }
                }, "", "", "", 1).show(getSupportFragmentManager(), "addDial");
            }
        });

        // use a linear layout manager
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ProductOrdonnanceAdapter(listProducts, this);
        mRecyclerView.setAdapter(mAdapter);

        // This first call shows the empty-state panel, since listProducts always starts empty.
        toggleDataNotifier();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_validate, menu);
        // Both menus are inflated into the same Menu, so the validate and send items appear
        // together.
        getMenuInflater().inflate(R.menu.menu_ordonnance_send, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_send:
                // The prescription is mailed as a download link instead of being opened here.
                OrdonnanceDialog.newInstance(this, p, listProducts, addition.getText().toString().trim()).show(getSupportFragmentManager(), "ordoDial");
                break;
            case R.id.action_validate:
                // Hides the keyboard using the decor view's window token on every validate tap,
                // whether or not the list is empty.
                if (imm != null && imm.isActive() && getWindow() != null && getWindow().getDecorView() != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (!listProducts.isEmpty()) {
                    if (imm.isActive())
                        imm.hideSoftInputFromWindow(renew.getWindowToken(), 0);

                    // Non-cancelable, so the screen stays blocked until the controller calls one
                    // of the three listener methods. Each of those methods dismisses it.
                    final ProgressDialog pdial = new ProgressDialog(this);
                    pdial.setMessage("Traitement en cours...");
                    pdial.setCancelable(false);
                    pdial.show();

                    // The renewal count is the spinner position; for example, choosing 2 sends 2.
                    // The additional text is trimmed, and the ALD box is sent as a boolean.
                    JSONObject postData = App.appController.patientController.prepareOrdonnanceData(p, listProducts, addition.getText().toString().trim(), ald.isChecked(), renew.getSelectedItemPosition());

                    App.appController.patientController.prepareOrdonnance(postData, new UpdateWithAuthAndDataListener() {
                        @Override
                        public void onUpdateCompleted(JSONObject data) {
                            pdial.dismiss();
                            final ProgressDialog pg = new ProgressDialog(self);
                            pg.setCancelable(false);
                            pg.setMessage("Téléchargement de l'ordonnance en cours...");
                            pg.setIndeterminate(false);
                            // The callback is created before pg is shown, so the cancel listener
                            // below can abort this exact download.
                            final AjaxCallback<File> downloadCallback = client.prepareFileDownload(new FileRequestListener() {
                                @Override
                                public void onRequestCompleted(final File file) {
                                    // The downloaded file is passed as both file arguments, and pg
                                    // is dismissed after the viewer is requested.
                                    Utils.openPDF(OrdonnanceListActivity.this, file, file);
                                    pg.dismiss();


                                }

                                @Override
                                public void onRequestFailed() {

                                    AlertDialog.Builder ad = new AlertDialog.Builder(self);
                                    ad.setMessage("Le téléchargement a échoué, veuillez vérifier votre connexion à internet ou réessayez plus tard.");
                                    ad.setTitle("Erreur");
                                    ad.setPositiveButton("Ok", null);
                                    ad.show();

                                    pg.dismiss();

                                }
                            });

                            pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    downloadCallback.abort();
                                }
                            });

                            pg.show();

                            // Downloads from the response's "uri" field to <external
                            // files>/pdf/<name>_<first_name>-<timestamp>.pdf, so each validation
                            // with a new timestamp writes a new file.
                            client.requestDownload(pg, downloadCallback, data.optString("uri"), self.getExternalFilesDir(null) + "/pdf/" + p.name + "_" + p.first_name + "-" + App.sdfdmyhmURL.format(new Date()) + ".pdf");

                        }

                        @Override
                        public void onUpdateFailed(String errMessage) {
                            pdial.dismiss();
                            App.appController.showError(OrdonnanceListActivity.this);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // Only dismisses the progress dialog; no message is shown on this
                            // path.
                            pdial.dismiss();
                        }
                    });



                } else {
                    // Empty list: nothing is sent, and an alert asks for at least one product.
                    AlertDialog.Builder ad = new AlertDialog.Builder(self);
                    ad.setTitle("Attention");
                    ad.setPositiveButton("Ok", null);
                    ad.setMessage("Vous devez ajouter au moins un produit.");
                    ad.show();
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The keyboard is hidden after super.onBackPressed, then finish and the slide-in and
        // compress animations follow.
        if (imm != null && imm.isActive() && getWindow() != null && getWindow().getDecorView() != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);



        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.compress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with App.verifyStampTimer in onResume, so these two calls run each time this
        // screen is paused and comes back.
        App.setStampTimer();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the empty-state view each time the screen comes back, reading the adapter's
        // current count.
        toggleDataNotifier();

        App.verifyStampTimer(this);

        Log.w("OrdonnanceListActivity","On resume called");
    }



    public void toggleDataNotifier() {
        // Reads the adapter's count rather than listProducts directly. The progress bar is hidden
        // in both branches, so the panel only shows the message when the list is empty.
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            prData.setVisibility(View.INVISIBLE);
            rlupdate.setVisibility(View.GONE);
        } else {
            noData.setText("Ajoutez des produits à votre ordonnance");
            rlupdate.setVisibility(View.VISIBLE);
            prData.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Lets the signed-in user view and edit their account. User data is fetched through the user
 * controller behind a progress dialog and copied into the form and two spinners. Only after that
 * is a postal-code watcher attached, which looks up matching cities. The validate menu item checks
 * the ADELI/RPPS rules and copies the form into App.usr. It then asks the controller to save, and
 * closes on success. Errors are reported by showWarning using negative codes.
 */
package fr.telbezo.ipansement.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.listeners.UpdateWithDataListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserActivity extends AppCompatActivity {
    /**
     * Form fields whose text is loaded from and written back to the matching App.usr fields.
     */
    EditText name, phone, pass, address, email, zipcode, city, adeli, finess, firstname, rpps;
    Spinner activity, profession;
    /**
     * txtfiness is the label that is hidden together with the finess field when the user has no
     * FINESS value.
     */
    TextView disconnect, txtfiness;

    /**
     * Reference to this activity, used as the Context inside anonymous listeners where this would
     * mean the listener.
     */
    UserActivity self;

    InputMethodManager imm;

    /**
     * Spinner entries, replaced by the controller's lists once the user data has arrived.
     */
    List<String> activites, professions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mon compte");

        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        professions = new ArrayList<>();
        activites = new ArrayList<>();

        // Hands this activity to ApplicationController.setActivityForAuth before any controller
        // request is made here.
        ApplicationController.setActivityForAuth(this);

        // On versions above KitKat the toolbar shading view is hidden, if the layout has one.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            View shad = findViewById(R.id.toolbar_shading);
            if (shad != null) {
                shad.setVisibility(View.GONE);
            }
        }

        name         = (EditText)findViewById(R.id.editUserName);
        firstname    = (EditText)findViewById(R.id.editUserFirstName);
        phone        = (EditText)findViewById(R.id.editUserPhone);
        pass         = (EditText)findViewById(R.id.editUserPassword);
        address      = (EditText)findViewById(R.id.editUserAddress);
        email        = (EditText)findViewById(R.id.editUserEmail);
        zipcode      = (EditText)findViewById(R.id.editUserPostalCode);
        city         = (EditText)findViewById(R.id.editUserCity);
        adeli        = (EditText)findViewById(R.id.editUserAdeli);
        disconnect   = (TextView)findViewById(R.id.txtDisconnect);
        activity     = (Spinner)findViewById(R.id.spinnerActivity);
        profession   = (Spinner)findViewById(R.id.spinnerProfession);
        rpps        = (EditText)findViewById(R.id.editUserRPPS);
        finess       = (EditText)findViewById(R.id.editUserFiness);
        txtfiness   = (TextView)findViewById(R.id.txtFiness);


        self = this;

        // The indeterminate dialog stays up until one of the two getUserdata callbacks dismisses
        // it.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Utilisateur");
        pd.setMessage("Récupération des informations...");
        pd.setIndeterminate(true);
        pd.show();

        App.appController.userController.getUserdata(true, new UpdateWithDataListener() {
            @Override
            public void onUpdateCompleted(JSONObject data) {
                Log.w("UserData", "data retreived");

                // A stored value that is the literal text "null", in any case, is shown as an
                // empty field. Email and ADELI are shown as stored, with no such check.
                name.setText(!App.usr.name.equalsIgnoreCase("null") ? App.usr.name : "");
                firstname.setText(!App.usr.first_name.equalsIgnoreCase("null") ? App.usr.first_name : "");
                phone.setText(!App.usr.phone.equalsIgnoreCase("null") ? App.usr.phone : "");
                address.setText(!App.usr.address.equalsIgnoreCase("null") ? App.usr.address : "");
                email.setText(App.usr.email);
                zipcode.setText(!App.usr.postalCode.equalsIgnoreCase("null") ? App.usr.postalCode : "");
                city.setText(!App.usr.city.equalsIgnoreCase("null") ? App.usr.city : "");
                adeli.setText(App.usr.adeli);
                rpps.setText(!App.usr.rpps.equalsIgnoreCase("null") ? App.usr.rpps : "");
                // FINESS is hidden together with its label when it is null, the text "null" or
                // empty. The validate path never writes it back to App.usr.
                if (App.usr.finess == null || App.usr.finess.equalsIgnoreCase("null") || TextUtils.isEmpty(App.usr.finess)) {
                    finess.setVisibility(View.GONE);
                    txtfiness.setVisibility(View.GONE);
                } else {
                    finess.setText(App.usr.finess);
                }

                // The spinner is filled only when the controller has entries. Otherwise it keeps
                // no adapter, and getSelectedItem returns null when saving.
                if (App.appController.userController.getAvailableActivities().size() > 0) {
                    activites = App.appController.userController.getAvailableActivities();

                    String[] activityArray = new String[activites.size()];
                    activityArray = activites.toArray(activityArray);

                    ArrayAdapter<String> activityAdapter = new ArrayAdapter<String>(self, android.R.layout.simple_spinner_item, activityArray);
                    activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    activity.setAdapter(activityAdapter);

                    if (App.usr.activity != null) {
                        for (int a = 0; a < activity.getAdapter().getCount(); a++) {
                            // The trimmed stored value must equal an item exactly, including case.
                            // For example, a stored value with a trailing space still matches.
                            // With no match the spinner keeps its first item selected.
                            if (App.usr.activity.trim().equals(activity.getAdapter().getItem(a).toString())) {
                                activity.setSelection(a);
                                break;
                            }
                        }
                    }
                }

                // Profession is filled and preselected by the same rules as activity.
                if (App.appController.userController.getAvailableProfessions().size() > 0) {
                    professions = App.appController.userController.getAvailableProfessions();

                    String[] professionArray = new String[professions.size()];
                    professionArray = professions.toArray(professionArray);

                    ArrayAdapter<String> professionAdapter = new ArrayAdapter<String>(self, android.R.layout.simple_spinner_item, professionArray);
                    professionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    profession.setAdapter(professionAdapter);

                    if (App.usr.profession != null) {
                        for (int a = 0; a < profession.getAdapter().getCount(); a++) {
                            if (App.usr.profession.trim().equals(profession.getAdapter().getItem(a).toString())) {
                                profession.setSelection(a);
                                break;
                            }
                        }
                    }
                }

                pd.dismiss();

                // The watcher is attached only after the fields are filled, so the setText on
                // zipcode above does not start a city lookup.
                initZipCodeWatcher();
            }

            @Override
            public void onUpdateFailed(String error) {
                Log.w("UserData", "cannot get data");
                pd.dismiss();

                AlertDialog.Builder adb = new AlertDialog.Builder(self);
                adb.setTitle("Attention");
                adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no data loaded there is nothing to edit, so OK closes the screen.
                        finish();
                    }
                });
                adb.setMessage("Impossible d'obtenir vos données personelles. Veuillez réessayer ultérieurement.");
                adb.show();
            }
        });

        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnects through App.disconnectUser, passing false.
                App.disconnectUser(self, false);
            }
        });

        name.requestFocus();
    }

    /**
     * Both beforeTextChanged and afterTextChanged start a lookup once the postal code is longer
     * than 4 characters. The first uses the text as it was before the edit and takes the first
     * city, only if the field still holds that code when the answer comes. The second uses the new
     * text and lets the user choose when several cities match.
     */
    private void initZipCodeWatcher() {
        zipcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Example: editing "75001" into "750012" first looks up "75001". When that answer
                // arrives the field holds "750012", so the city is left alone.
                if (!TextUtils.isEmpty(zipcode.getText().toString())
                        && zipcode.getText().toString().length() > 4) {
                    final String code = zipcode.getText().toString().trim();
                    App.appController.getCityFromPostalCode(self, true, code, new UpdateWithDataListener() {
                        @Override
                        public void onUpdateCompleted(JSONObject data) {
                            List<String> cities = App.appController.parseCityData(data);
                            // The city is written only if the trimmed field still equals the code
                            // that was looked up, so a stale answer is dropped.
                            if (cities.size() > 0 && code.equals(zipcode.getText().toString().trim()))
                                city.setText(cities.get(0));
                        }

                        @Override
                        public void onUpdateFailed(String error) {
                            // do nothing for the moment
                        }
                    });
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length is measured on the raw text but the lookup uses the trimmed text. For
                // example, "7500 " has five characters and queries "7500". Unlike the check before
                // the edit, this answer is applied without checking whether it is stale.
                if (zipcode.getText().toString().length() > 4) {
                    App.appController.getCityFromPostalCode(self, true, zipcode.getText().toString().trim(), new UpdateWithDataListener() {
                        @Override
                        public void onUpdateCompleted(JSONObject data) {
                            List<String> cityData = App.appController.parseCityData(data);
                            // No city changes nothing. One city is written directly. Several
                            // cities open a chooser.
                            if (cityData.size() > 0) {
                                if (cityData.size() == 1) {
                                    city.setText(cityData.get(0));
                                }
                                else {
                                    // The names are copied into a list so that the click handler
                                    // can map the chosen index back to a name.
                                    List<String> cities = new ArrayList<String>();
                                    String[] items = new String[cityData.size()];

                                    for (String cityName : cityData) {
                                        cities.add(cityName);
                                    }

                                    items = cities.toArray(items);

                                    AlertDialog.Builder alertbox = new AlertDialog.Builder(self);

                                    // Item 0 is shown as preselected, but the city changes only
                                    // when the user taps an item. Closing the dialog without
                                    // tapping leaves the city as it was.
                                    alertbox.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            city.setText(cities.get(which));
                                            dialog.dismiss();
                                        }
                                    });

                                    // Focus leaves the postal code before the chooser appears.
                                    zipcode.clearFocus();
                                    alertbox.setTitle("Choix de la ville");
                                    alertbox.show();
                                }
                            }
                        }

                        @Override
                        public void onUpdateFailed(String error) {
                            // do nothing for the moment
                        }
                    });
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the validate item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_validate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_validate) {


            // Hides the soft keyboard before validating, so that warning dialogs are not covered.
            if (imm != null) {
                if (imm.isActive() && this.getWindow() != null && this.getWindow().getDecorView() != null)
                    imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            int validate = validateData();

            // App.usr is updated before the server answers. If updateUser fails, the in-memory
            // user keeps the edited values. Activity and profession can be null when their spinner
            // has no adapter.
            if (validate == 0) {
                App.usr.name = name.getText().toString().trim();
                App.usr.first_name = firstname.getText().toString().trim();
                App.usr.phone = phone.getText().toString().trim();
                App.usr.address = address.getText().toString().trim();
                App.usr.email = email.getText().toString().trim();
                App.usr.postalCode = zipcode.getText().toString().trim();
                App.usr.city = city.getText().toString().trim();
                App.usr.adeli = adeli.getText().toString().trim();
                App.usr.rpps = rpps.getText().toString().trim();
                App.usr.activity = (String)activity.getSelectedItem();
                App.usr.profession = (String)profession.getSelectedItem();

                // Success closes the screen. Failure shows warning -2 and leaves the form open.
                App.appController.userController.updateUser(new UpdateListener() {
                    @Override
                    public void onUpdateCompleted() {
                        finish();
                    }

                    @Override
                    public void onUpdateFailed(String error) {
                        showWarning(-2);
                    }
                });
            }
            else
                showWarning(validate);
        }

        // Every item, including those handled above, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden after the superclass handles back, then finish is called
        // explicitly.
        super.onBackPressed();

        if (imm != null) {
            if (imm.isActive() && this.getWindow() != null && this.getWindow().getDecorView() != null)
                imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * At least one of ADELI or RPPS must be non-blank (-3). ADELI is checked before RPPS, so with
     * both wrong, -4 wins. Emptiness is tested on trimmed text, exact lengths on raw text.
     * Examples: ADELI "123456789" with empty RPPS gives 0. ADELI "12345" with RPPS "12345678901"
     * gives -4. Empty ADELI with RPPS "123" gives -5.
     */
    public int validateData() {
        if (adeli.getText().toString().trim().length() <= 0 && rpps.getText().toString().trim().length() <= 0)
            return -3;
        if (rpps.getText().toString().trim().length() <= 0) {
            // With RPPS blank, only the raw length counts. For example, ADELI "12345678 " is nine
            // characters and passes this check.
            if (adeli.getText().toString().length() != 9)
                return -4;
        }
        else if (adeli.getText().toString().length() > 0 && adeli.getText().toString().length() != 9)
            return -4;
        if (adeli.getText().toString().trim().length() <= 0) {
            if (
                    rpps.getText().toString().length() != 11
            )
                return -5;
        }
        else if (rpps.getText().toString().trim().length() > 0 && rpps.getText().toString().length() != 11)
            return -5;

        return 0;
    }

    /**
     * Maps the codes from validateData, plus -2 for a failed save, to messages. Any other code
     * shows a dialog with only the title.
     */
    public void showWarning(int code) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Attention");
        // A null listener makes the button simply dismiss the dialog.
        adb.setPositiveButton("Ok", null);

        switch (code) {
            case -2:
                adb.setMessage("Impossible de modifier les données. Vérifiez votre connexion à internet.");
                break;
            case -3:
                adb.setMessage("Le numéro ADELI ou le numéro RPPS doit être renseigné.");
                break;
            case -4:
                adb.setMessage("Le numéro ADELI doit comporter exactement 9 chiffres");
                break;
            case -5:
                adb.setMessage("Le numéro RPPS doit comporter exactement 11 chiffres");
                break;
            default:
                break;
        }

        adb.show();
    }
}

/*
 * An Android screen that creates a new patient, or edits a stored one, for the logged-in user.
 * onCreate binds the form, fills the height and weight spinners and copies a stored patient into
 * the fields when a positive patient_id extra is given. A delayed watcher on the city field looks
 * up cities for the typed postal code and offers them in a single-choice dialog. The validate menu
 * action checks the form with validateData, copies the fields into the Patient, marks it unsaved
 * and sends it to the server as an update or a creation depending on db_id. Either way it is saved
 * locally before the screen closes. The watcher, handler and runnable work together: the watcher
 * is detached while a lookup runs and reattached when the lookup answers.
 */
package fr.telbezo.ipansement.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.listeners.UpdateWithDataListener;
import fr.telbezo.ipansement.models.Patient;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PatientCreateActivity extends AppCompatActivity {
    /**
     * The record being edited; it starts as a blank Patient, is replaced by the stored row when a
     * patient_id is given, and is filled from the form by the validate action.
     */
    Patient patient;
    /**
     * Reference to the activity, used as the Context inside the anonymous listeners below.
     */
    PatientCreateActivity self;
    EditText name, first_name, maiden_name, city;
    Spinner sizeMeterSpinner, sizeCentimeterSpinner, weightSpinner, spinnerSex ;
    DatePicker date;
    ArrayAdapter<String> sizeCentimeterAdapter, sizeMeterAdapter, weightAdapter;
    /**
     * The open city choice dialog, or null; postalCodeSearch returns early while it is showing,
     * and choosing an item sets it back to null.
     */
    AlertDialog citySelectionDialog;
    /**
     * db_id of the logged-in user, set only when that user's token is longer than six characters;
     * otherwise it stays 0.
     */
    long user_id;

    InputMethodManager imm;
    /**
     * Runs postalCodeSearch when posted through handler; the watcher and the lifecycle methods
     * cancel it through the same handler.
     */
    Runnable postalCodeRunnable;
    Handler handler;
    TextWatcher cityTextWatcher;

    /**
     * Count of characters inserted by the latest text change, set to the full text length after a
     * city is chosen.
     */
    int last_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_patient);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        name = (EditText) findViewById(R.id.editName);
        first_name = (EditText) findViewById(R.id.editFirstName);
        date = (DatePicker) findViewById(R.id.datePicker);
        maiden_name = (EditText) findViewById(R.id.editNameBirth);
        spinnerSex = (Spinner) findViewById(R.id.spinnerSex);
        city = (EditText) findViewById(R.id.editCity);
        sizeMeterSpinner = (Spinner) findViewById(R.id.editTailleMetre);
        sizeCentimeterSpinner = (Spinner) findViewById(R.id.editTailleCenti);
        weightSpinner = (Spinner) findViewById(R.id.editPoids);
        // A birth date cannot be later than the moment the screen opens.
        date.setMaxDate(new Date().getTime());
        date.setCalendarViewShown(false);
        ApplicationController.setActivityForAuth(PatientCreateActivity.this);
        name.clearFocus();
        first_name.clearFocus();

        self = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nouveau patient");
        // Only on API levels above KitKat is the extra shading view under the toolbar hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View shad = findViewById(R.id.toolbar_shading);
            if (shad != null) shad.setVisibility(View.GONE);
        }

        patient = new Patient();

        // finish() does not stop onCreate, so without a valid login the rest still runs with
        // user_id left at 0.
        if (App.usr != null && App.usr.token.length() > 6) {
            user_id = App.usr.db_id;
        } else {
            finish();
        }
        patient.user_id = user_id;

        // The meter spinner offers 0 to 2, the centimeter spinner 0 to 99 and the weight spinner
        // 35 to 150, all as strings.
        sizeMeterAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sizeMeterArray());
        sizeMeterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeMeterSpinner.setAdapter(sizeMeterAdapter);

        sizeCentimeterAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sizeCentimeterArray());
        sizeCentimeterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeCentimeterSpinner.setAdapter(sizeCentimeterAdapter);

        weightAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, weightArray());
        weightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weightSpinner.setAdapter(weightAdapter);

        Bundle extras = getIntent().getExtras();
        // Only a positive patient_id opens an existing record. Without one, the blank Patient
        // created above is edited; with one that is no longer stored, the screen closes.
        if (extras != null && extras.getLong("patient_id", 0) > 0) {
            patient = new Select().from(Patient.class)
                    .where("id = " + extras.getLong("patient_id", 0)).executeSingle();
            if (patient != null) {
                name.setText(patient.name);
                first_name.setText(patient.first_name);
                maiden_name.setText(patient.maiden_name);
                // The city is shown as "City (code)", the form that the validate step and
                // validateData parse back; a literal "null" string counts as no value.
                if (patient.city != null && !TextUtils.isEmpty(patient.city) &&
                        !patient.city.equalsIgnoreCase("null")) {
                    city.setText(patient.city + " (" + patient.birth_postal_code + ")");
                } else if (patient.birth_postal_code != null && !TextUtils.isEmpty(patient.birth_postal_code) &&
                        !patient.birth_postal_code.equalsIgnoreCase("null")) {
                    city.setText(patient.birth_postal_code);
                }
                Calendar birthCal = Calendar.getInstance();
                // If parsing fails, the picker keeps its default date and only the stack trace is
                // printed; the validate step writes the date back with App.sdfJavaDate.
                if (!TextUtils.isEmpty(patient.birth) && patient.birth.length() > 1) {
                    try {
                        birthCal.setTime(App.sdfBirthDate.parse(patient.birth));
                        date.updateDate(birthCal.get(Calendar.YEAR),
                                birthCal.get(Calendar.MONTH),
                                birthCal.get(Calendar.DAY_OF_MONTH));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                this.getSupportActionBar().setTitle(patient.name + " " + patient.first_name);
                this.getSupportActionBar().setSubtitle("Modification");
                // Position 1 is female, 2 is male and 0 anything else, the same mapping the
                // validate step uses; a null sex leaves the spinner on its default.
                if (patient.sex != null) {
                    if (patient.sex.trim().equals("male")) {
                        spinnerSex.setSelection(2);
                    } else if (patient.sex.trim().equals("female")) {
                        spinnerSex.setSelection(1);
                    } else {
                        spinnerSex.setSelection(0);
                    }
                }
            } else
                finish();
        }
        handler = new Handler();
        // After one search it also drops any other pending posts of itself.
        postalCodeRunnable = new Runnable() {
            public void run() {
                postalCodeSearch();
                handler.removeCallbacks(this);
            }
        };
        // Debounces typing: each edit cancels the pending search and, when the text has at least
        // three characters, schedules a new one 750 ms later, so typing "69003" quickly triggers
        // one search 750 ms after the last key.
        cityTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                last_count = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(postalCodeRunnable);
                if (city.getText().toString().length() >= 3) {
                    handler.postDelayed(postalCodeRunnable, 750);
                }
            }
        };
        // patient is null only when the stored row was not found, in which case finish() was
        // already called and reading patient.height would fail.
        if (patient != null)
            setHeightAndWeight();
        // Attached last so that the setText calls made while loading a stored patient do not
        // schedule a search.
        city.addTextChangedListener(cityTextWatcher);
    }

    private void postalCodeSearch() {
        // Needs more than two characters and focus; after a city is chosen the field loses focus,
        // so the search that the new text schedules does nothing.
        if (city.getText().toString().length() > 2 && city.hasFocus()) {
            // The watcher is detached so that edits during the lookup schedule nothing; both
            // callbacks reattach it.
            city.removeTextChangedListener(cityTextWatcher);
            if (citySelectionDialog != null && citySelectionDialog.isShowing()) {
                return;
            }
            App.appController.getCityFromPostalCode(self, true,
                    city.getText().toString().trim(), new UpdateWithDataListener() {
                        @Override
                        public void onUpdateCompleted(JSONObject response) {
                            List<String> cityData = App.appController.parseCityData(response);
                            // An empty result shows no dialog but still reattaches the watcher
                            // below.
                            if (cityData.size() > 0) {
                                List<String> cities = new ArrayList<>();
                                String[] items = new String[cityData.size()];
                                cities.addAll(cityData);
                                items = cities.toArray(items);
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                                // Item 0 is preselected; clicking any item puts its text in the
                                // field, clears focus and dismisses the dialog.
                                dialogBuilder.setSingleChoiceItems(items, 0,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int position) {
                                                city.setText(cities.get(position));
                                                last_count = city.length();
                                                // By this time the watcher is attached again, so the
                                                // setText above schedules a search; clearing focus
                                                // is what makes that search stop at the hasFocus
                                                // check.
                                                city.clearFocus();
                                                dialog.dismiss();
                                                citySelectionDialog = null;
                                            }
                                        });
                                dialogBuilder.setTitle("Choix de la ville");
                                citySelectionDialog = dialogBuilder.show();
                            }
                            city.addTextChangedListener(cityTextWatcher);
                        }

                        @Override
                        public void onUpdateFailed(String error) {
                            Log.e("PatientCreate", "search for city failed : " + error);
                            // Reattached on failure too, so later typing can start new searches.
                            city.addTextChangedListener(cityTextWatcher);
                        }
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_validate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Hides the soft keyboard before leaving, then goes back.
            case android.R.id.home:
                if (imm != null && imm.isActive() && getWindow() != null
                        && getWindow().getDecorView() != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                onBackPressed();
                break;
            case R.id.action_validate:
                if (imm != null && imm.isActive() && getWindow() != null
                        && getWindow().getDecorView() != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // On failure validateData is run again below to pick the message; it only reads
                // the fields, so it returns the same code.
                if (validateData() == 0) {
                    patient.name = name.getText().toString().trim();
                    patient.first_name = first_name.getText().toString().trim();
                    patient.maiden_name = maiden_name.getText().toString().trim();
                    // "Lyon (69003)" gives "69003"; text without parentheses, or with "(" at
                    // position 0, is stored as typed.
                    String city_postal_code = city.getText().toString();
                    if (!city_postal_code.equalsIgnoreCase("null") &&
                            city_postal_code.lastIndexOf("(") > 0
                            && city_postal_code.lastIndexOf(")") > 0) {
                        patient.birth_postal_code = city_postal_code.substring(
                                city_postal_code.lastIndexOf("(") + 1,
                                city_postal_code.lastIndexOf(")"));
                    } else {
                        patient.birth_postal_code = city_postal_code;
                    }
                    switch (spinnerSex.getSelectedItemPosition()) {
                        case 1:
                            patient.sex = "female";
                            break;
                        case 2:
                            patient.sex = "male";
                            break;
                        default:
                            patient.sex = "";
                    }
                    // The weight spinner items are whole numbers from 35 to 150, stored as a
                    // double.
                    patient.weight = Double.valueOf((String) weightSpinner.getSelectedItem());
                    // The two spinner values are joined as text and then parsed, so the meter item
                    // "1" and the centimeter item "75" become "1.75", and "1" and "5" become "1.05".
                    String centimeters = (String) sizeCentimeterSpinner.getSelectedItem();
                    patient.height = Double.valueOf(sizeMeterSpinner.getSelectedItem()
                            + (centimeters.length() < 2 ? ".0" : ".") + centimeters);
                    // getDateFromDatePicker rebuilds the chosen day; sdfJavaDate turns it into the
                    // stored text.
                    patient.birth = App.sdfJavaDate.format(getDateFromDatePicker(date));
                    patient.user_id = App.usr.db_id;
                    // Unsaved until the server has it, so the background sync sends it otherwise.
                    patient.saved = false;

                    // A positive db_id is taken as a patient already known to the server, so it is
                    // updated; otherwise it is created remotely.
                    if (patient.db_id > 0) {
                        App.appController.patientController.updateRemotePatient(true, patient,
                                new UpdateWithAuthListener() {
                                    @Override
                                    public void onUpdateCompleted() {
                                        // Saved locally only after the server accepted it; the
                                        // activity then closes.
                                        patient.save();
                                        finish();
                                    }

                                    @Override
                                    public void onUpdateFailed(String error) {
                                        // Saved locally even when the server call fails; the sync
                                        // error is shown and the screen closes once that message
                                        // ends.
                                        patient.save();
                                        App.appController.showErrorSync(self, new OperationListener() {
                                            @Override
                                            public void onEnded() {
                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAuthenticationFailed() {

                                    }
                                });
                    } else {
                        App.appController.patientController.createRemotePatient(true, patient,
                                new UpdateWithAuthListener() {
                                    @Override
                                    public void onUpdateCompleted() {
                                        patient.save();
                                        finish();
                                    }

                                    @Override
                                    public void onUpdateFailed(String error) {
                                        // As with the update path, the local save happens before
                                        // the error is shown and the screen closes when it ends.
                                        patient.save();
                                        App.appController.showErrorSync(self, new OperationListener() {
                                            @Override
                                            public void onEnded() {
                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAuthenticationFailed() {

                                    }
                                });
                    }
                } else {
                    showWarning(validateData());
                }
        }
        // Every branch, including validation failures, ends in the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // finish() is called after the default back handling.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending city search so it does not run after the activity is destroyed.
        handler.removeCallbacks(postalCodeRunnable);
        if (imm != null && imm.isActive() && getWindow() != null &&
                getWindow().getDecorView() != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // App.setStampTimer here pairs with App.verifyStampTimer in onResume.
        App.setStampTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A search scheduled before the pause is dropped on return; the next edit schedules a new
        // one.
        handler.removeCallbacks(postalCodeRunnable);
        App.verifyStampTimer(this);
    }

    /**
     * Returns the first failing check in this order: -2 when the trimmed first name has at most
     * one character, -1 for the name, -3 for the postal code, and 0 when all pass.
     */
    public int validateData() {
        if (first_name.getText().toString().trim().length() <= 1) {
            return -2;
        }
        if (name.getText().toString().trim().length() <= 1) {
            return -1;
        }
        String city_postal_code = city.getText().toString();
        // Same parentheses rule as the validate step, so "Lyon (69003)" is checked as "69003".
        if (!city_postal_code.equalsIgnoreCase("null") &&
                city_postal_code.lastIndexOf("(") > 0 && city_postal_code.lastIndexOf(")") > 0) {
            city_postal_code = city_postal_code.substring(
                    city_postal_code.lastIndexOf("(") + 1, city_postal_code.lastIndexOf(")"));
        }
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(city_postal_code);
        // Only the first run of digits is checked: "69003" passes, "00000" parses to 0 and "abc"
        // has no digits, both giving -3; a run too long for an int throws and also gives -3.
        if (matcher.find()) {
            try {
                int code = Integer.valueOf(matcher.group());
                if (code == 0) return -3;
            } catch (NumberFormatException e) {
                return -3;
            }
        } else {
            return -3;
        }
        return 0;
    }

    /**
     * Maps the codes of validateData to messages; any other code shows the title and OK button
     * with no message.
     */
    public void showWarning(int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention");
        builder.setPositiveButton("Ok", null);
        switch (code) {
            case -3:
                builder.setMessage("Vous devez indiquer un code postal valide");
                break;
            case -2:
                builder.setMessage("Vous devez indiquer le prénom du patient");
                break;
            case -1:
                builder.setMessage("Vous devez indiquer le nom du patient");
        }
        builder.show();
    }

    /**
     * Calendar.getInstance keeps the current time of day, so only year, month and day come from
     * the picker.
     */
    public Date getDateFromDatePicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Meter values "0", "1" and "2".
     */
    public List<String> sizeMeterArray() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            list.add("" + i);
        }
        return list;
    }

    /**
     * Centimeters "0" to "99" without zero padding, which is why the validate step inserts ".0"
     * before a single digit.
     */
    public List<String> sizeCentimeterArray() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            list.add("" + i);
        }
        return list;
    }

    /**
     * Weights from "35" to "150" inclusive, one per kilogram.
     */
    public List<String> weightArray() {
        List<String> list = new ArrayList<>();
        for (int i = 35; i < 151; i++) {
            list.add("" + i);
        }
        return list;
    }

    public void setHeightAndWeight() {
        // Splits the stored height back into the two spinners. For example, 1.75 gives the meter
        // part 1 and the centimeter part (0.75 * 100) rounded to 75. When no item matches, that
        // spinner keeps its first item.
        int meterPart = (int) patient.height;
        double centimeterFraction = patient.height - meterPart;
        int centimeterPart = (int) Math.round(centimeterFraction * 100);
        for (int i = 0; i < sizeMeterAdapter.getCount(); i++) {
            if (sizeMeterAdapter.getItem(i).equalsIgnoreCase("" + meterPart)) {
                sizeMeterSpinner.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < sizeCentimeterAdapter.getCount(); i++) {
            if (sizeCentimeterAdapter.getItem(i).equalsIgnoreCase("" + centimeterPart)) {
                sizeCentimeterSpinner.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < weightAdapter.getCount(); i++) {
            // The weight is truncated before matching, so 72.9 selects "72".
            if (weightAdapter.getItem(i).equalsIgnoreCase("" + ((int) patient.weight))) {
                weightSpinner.setSelection(i);
                break;
            }
        }
    }
}

/*
 * Lets the user name a patient wound, give its location and pick its date, then sends it to the
 * server and stores it locally. onCreate fills one PatientWound, pw, and in edit mode loads the
 * stored wound's values into the fields. The validate menu item checks the name and copies the
 * fields back into pw. It then calls the remote update when pw already has a db_id, or the remote
 * create otherwise. The local save and closing of the screen happen only inside those callbacks,
 * and onPause/onResume pair up the app-wide stamp timer calls.
 */
package fr.telbezo.ipansement.activities;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.PatientWound;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen to create or edit one wound of a patient. It needs a positive "patient_id" extra, or it
 * closes. A positive "patientwound_id" extra switches it to editing that stored wound, and it
 * closes when that wound or its patient is no longer stored.
 */
public class PatientAddWoundsActivity extends AppCompatActivity {
    EditText name, location;
    DatePicker date;

    PatientAddWoundsActivity self;
    /**
     * The wound being built; it starts as a new object and is replaced by the stored row in edit
     * mode, so it is the same object that the validate callbacks later save.
     */
    PatientWound pw;

    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_wound);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nouvelle plaie");

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);


        ApplicationController.setActivityForAuth(PatientAddWoundsActivity.this);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View v = findViewById(R.id.toolbar_shading);
            if (v != null)
                v.setVisibility(View.GONE);
        }

        name = findViewById(R.id.editWoundName);
        location = findViewById(R.id.editWoundLocation);
        date = findViewById(R.id.datePicker);
        // The picker stops at the current moment, so a wound date can never be set later than
        // today.
        date.setMaxDate(new Date().getTime());
        date.setCalendarViewShown(false);

        self = this;
        pw = new PatientWound();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra reads as 0, which falls through to finish(); the same default makes
            // a missing wound id mean create mode.
            if (extras.getLong("patient_id", 0) > 0) {
                // The id is joined into the where clause as a number; executeSingle returns one
                // matching Patient, which is attached to the new wound for create mode.
                pw.patient = new Select().from(Patient.class).where("id = " + extras.getLong("patient_id", 0)).executeSingle();
                if (extras.getLong("patientwound_id", 0) > 0) {
                    // In edit mode pw is replaced entirely, so the patient from the previous line
                    // is dropped and the stored wound's own patient is used; a missing wound or
                    // patient closes the screen.
                    pw = new Select().from(PatientWound.class).where("id = " + extras.getLong("patientwound_id", 0)).executeSingle();
                    if (pw != null && pw.patient != null) {
                        getSupportActionBar().setTitle(pw.patient.name + " " + pw.patient.first_name);
                        getSupportActionBar().setSubtitle("Modification");
                        name.setText(pw.name);

                        // A stored location of the literal text "null" (any case) is treated like
                        // an empty one, so the field stays blank instead of showing the word.
                        if (!TextUtils.isEmpty(pw.location) && !pw.location.equalsIgnoreCase("null")) {
                            location.setText(pw.location);
                        }

                        Calendar c = Calendar.getInstance();
                        // A stored date of zero or one character is skipped, and a parse failure
                        // is only logged; either way the picker keeps today's date.
                        if (pw.date.length() > 1) {
                            try {
                                c.setTime(App.sdfJavaDate.parse(pw.date));
                                // Calendar.MONTH and DatePicker months are both zero-based, so the
                                // values pass through unchanged.
                                date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else
                        finish();
                }
            } else
                finish();
        } else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_validate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                if ((imm != null) && (imm.isActive())) {
                    if (getWindow() != null && getWindow().getDecorView() != null)
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                }
                onBackPressed();
                break;
            case R.id.action_validate:
                if ((imm != null) && (imm.isActive())) {
                    if (getWindow() != null && getWindow().getDecorView() != null)
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                }
                // 0 means valid; on failure validateData runs again below to pick the warning
                // text.
                if (validateData() == 0) {
                    pw.name = name.getText().toString().trim();
                    pw.location = location.getText().toString().trim();
                    pw.date = App.sdfJavaDate.format(getDateFromDatePicker(date));
                    pw.saved = false;
                    // A positive db_id marks a wound the server already knows, so it is updated;
                    // otherwise it is created remotely.
                    if (pw.db_id > 0) {
                        App.appController.patientController.updateRemotePatientWounds(true, pw, new UpdateWithAuthListener() {
                            // An authentication failure has an empty handler: pw is not saved
                            // locally and the screen stays open.
                            @Override
                            public void onAuthenticationFailed() {

                            }

                            @Override
                            public void onUpdateCompleted() {
                                pw.save();
                                finish();
                            }

                            @Override
                            public void onUpdateFailed(String errorMsg) {
                                // With no App.usr the user is disconnected and the local save is
                                // skipped; otherwise the wound is kept locally despite the failed
                                // sync.
                                if (App.usr == null)
                                    App.disconnectUser(self, false);
                                else {
                                    pw.save();
                                    // finish() waits for the error dialog's onEnded, so the user
                                    // sees the sync error before the screen closes.
                                    App.appController.showErrorSync(self, new OperationListener() {
                                        @Override
                                        public void onEnded() {
                                            finish();
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        App.appController.patientController.createRemotePatientWound(true, pw, new UpdateWithAuthListener() {
                            @Override
                            public void onAuthenticationFailed() {

                            }

                            @Override
                            public void onUpdateCompleted() {
                                pw.save();
                                finish();
                            }

                            @Override
                            public void onUpdateFailed(String errorMsg) {
                                pw.save();
                                App.appController.showErrorSync(self, new OperationListener() {
                                    @Override
                                    public void onEnded() {
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                } else {
                    showWarning(validateData());
                }
                break;
            default:
                break;
        }
        // The superclass result is returned even for the two handled items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the screen stops, using the same guarded call as the menu
        // handlers.
        if ((imm != null) && (imm.isActive())) {
            if (getWindow() != null && getWindow().getDecorView() != null)
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with App.verifyStampTimer in onResume, which receives this activity.
        App.setStampTimer();
    }


    @Override
    public void onResume() {
        super.onResume();
        App.verifyStampTimer(PatientAddWoundsActivity.this);
    }

    /**
     * The trimmed name needs at least two characters: "a" or " a " gives -1, "ab" gives 0.
     */
    public int validateData() {
        if (name.getText().toString().trim().length() <= 1)
            return -1;

        return 0;
    }

    /**
     * Only type -1 sets a message; any other value shows a dialog with just the title and the Ok
     * button.
     */
    public void showWarning(int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention");
        builder.setPositiveButton("Ok", null);
        switch (type) {
            case -1:
                builder.setMessage("Vous devez nommer la plaie.");
                break;
        }
        builder.show();
    }

    /**
     * Calendar.getInstance starts from the current moment and set changes only year, month and
     * day, so the result keeps the current time of day; picking the 3rd at 14:05 gives the 3rd at
     * 14:05.
     */
    public Date getDateFromDatePicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }
}

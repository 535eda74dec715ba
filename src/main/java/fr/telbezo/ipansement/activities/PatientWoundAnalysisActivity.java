/*
 * Shows and edits the wound-analysis fields of a temporary WoundDocument held by the patient
 * controller. onCreate looks up every view, attaches listeners, fills the widgets from the
 * document, and finally disables most widgets when the document belongs to another author. The
 * wound-state dialog writes its four percentages into the document at once. Every other field is
 * copied from the widgets only when the validate menu action runs, which then calls save and
 * finishes. Pause and resume record and check App's stamp timer.
 */
package fr.telbezo.ipansement.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.dialogs.WoundStateDialog;
import fr.telbezo.ipansement.listeners.WoundStateListener;
import fr.telbezo.ipansement.models.WoundDocument;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Every view field is looked up once in onCreate, and wd is the one document that all listeners
 * and the validate action read and write.
 */
public class PatientWoundAnalysisActivity extends AppCompatActivity {
    TextView bourgeonnement,fibrine,epiderm,necrose,txtDate,EVAcare,EVAspont;
    LinearLayout llwoundStat;
    Spinner quantite,aspect,skin,evs,type,absorption;
    WoundDocument wd;
    Switch infected,prelevement,switchExsudate;
    SeekBar EVAspontanee,EVAsoins;
    PatientWoundAnalysisActivity self;
    DatePicker date;
    RelativeLayout btncare,btnextype,btnExudateQuantity,btnAbsorption;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyse);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Showing the up arrow routes its taps to android.R.id.home, which onOptionsItemSelected
        // treats like the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ApplicationController.setActivityForAuth(this);

        // Hide the toolbar shading on API levels above KitKat
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View shadeView = findViewById(R.id.toolbar_shading);
            // The null check lets layouts that have no toolbar_shading view still load without a
            // NullPointerException.
            if(shadeView!=null){
                shadeView.setVisibility(View.GONE);
            }
        }
        self=this;
        bourgeonnement=(TextView)findViewById(R.id.textBourgeonnement);
        fibrine=(TextView)findViewById(R.id.textFibrine);
        epiderm=(TextView)findViewById(R.id.textEpiderm);
        necrose=(TextView)findViewById(R.id.textNecrose);
        llwoundStat=(LinearLayout)findViewById(R.id.llwoundStat);
        txtDate=(TextView)findViewById(R.id.textDate);
        EVAcare=(TextView)findViewById(R.id.textSeekEVAsoins);
        EVAspont=(TextView)findViewById(R.id.textSeekEVAs);
        absorption=(Spinner)findViewById(R.id.spinnerAbsorption);
        infected = (Switch)findViewById(R.id.isInfected);
        prelevement = (Switch)findViewById(R.id.bacteriologic);
        switchExsudate=(Switch)findViewById(R.id.switchExsudate);
        quantite=(Spinner)findViewById(R.id.spinnerQuantite);
        aspect=(Spinner)findViewById(R.id.spinnerAspect);
        skin=(Spinner)findViewById(R.id.spinnerPeau);
        evs=(Spinner)findViewById(R.id.spinnerEVS);
        type=(Spinner)findViewById(R.id.spinnerType);
        btncare=(RelativeLayout)findViewById(R.id.btnCare);
        btnextype=(RelativeLayout)findViewById(R.id.btnExsType);
        btnExudateQuantity=(RelativeLayout)findViewById(R.id.btnAnalyse);
        btnAbsorption=(RelativeLayout)findViewById(R.id.btnAbsorption);
        EVAspontanee=(SeekBar)findViewById(R.id.seekEVAspont);
        EVAsoins=(SeekBar)findViewById(R.id.seekEVAsoin);
        // Everything below reads from this document, so it must be fetched before any widget is
        // filled in. The wound-state dialog also writes its percentages straight into this same
        // object.
        wd= App.appController.patientController.getTempDocument();

        // This listener is attached before setProgress runs further down, so restoring a stored
        // value that differs from the bar's current progress also updates the number label.
        EVAspontanee.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EVAspont.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        EVAsoins.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EVAcare.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        date = (DatePicker) findViewById(R.id.datePicker);
        // Capping the picker at the current time means a sampling date in the future cannot be
        // chosen, and hiding the calendar view leaves only the day, month and year fields.
        date.setMaxDate(new Date().getTime());
        date.setCalendarViewShown(false);
        // This listener is attached before the switch is restored from wd. Restoring true
        // therefore shows the picker and its label, while restoring false fires nothing, which is
        // why the document's value is also checked again below.
        prelevement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    date.setVisibility(View.VISIBLE);
                    txtDate.setVisibility(View.VISIBLE);
                } else {
                    date.setVisibility(View.GONE);
                    txtDate.setVisibility(View.GONE);
                }

            }
        });
        llwoundStat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens with the document's current percentages. Its callback stores
                // the new values in wd immediately, before any validation, and refreshes the four
                // labels to match.
                WoundStateDialog.newInstance(new WoundStateListener() {
                    @Override
                    public void onStateChanged(Dialog dialog,double budding_percent,double fibrin_percent,double epithelialisation_percent,double necrosis_percent) {
                        wd.budding_percent=budding_percent;
                        wd.fibrin_percent=fibrin_percent;
                        wd.epithelialisation_percent=epithelialisation_percent;
                        wd.necrosis_percent=necrosis_percent;
                        // "%.0f" rounds to a whole number, so 37.6 is shown as "38%".
                        bourgeonnement.setText(String.format("%.0f", wd.budding_percent)+"%");
                        fibrine.setText(String.format("%.0f", wd.fibrin_percent)+"%");
                        epiderm.setText(String.format("%.0f", wd.epithelialisation_percent)+"%");
                        necrose.setText(String.format("%.0f", wd.necrosis_percent)+"%");
                    }
                },wd.budding_percent,wd.fibrin_percent,wd.epithelialisation_percent,wd.necrosis_percent).show(getSupportFragmentManager(),"StateDial");

            }
        });
        // The labels start from the document's stored percentages so that they agree with what the
        // dialog will show when opened.
        bourgeonnement.setText(String.format("%.0f", wd.budding_percent)+"%");
        fibrine.setText(String.format("%.0f", wd.fibrin_percent)+"%");
        epiderm.setText(String.format("%.0f", wd.epithelialisation_percent)+"%");
        necrose.setText(String.format("%.0f", wd.necrosis_percent)+"%");
        Calendar calendar = Calendar.getInstance();
        // Parsing is skipped for null, for strings shorter than two characters, and for the
        // literal text "null" in any case. If App.sdfJavaDate cannot parse the string, the stack
        // trace is printed and the picker keeps its default date.
        if (wd.sampling_date != null && wd.sampling_date.length()>1 && !wd.sampling_date.equalsIgnoreCase("null")){
            try {
                calendar.setTime(App.sdfJavaDate.parse(wd.sampling_date));
                // Calendar.MONTH is zero-based, just like the month argument of
                // DatePicker.updateDate, so no adjustment is needed.
                date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        infected.setChecked(wd.isInfected);
        // The exudate switch's listener is attached only later, so this call does not reset any
        // spinner; the enable and visibility state is applied directly just below.
        switchExsudate.setChecked(wd.has_exsudate);
        prelevement.setChecked(wd.bacteriological_sampling);
        // When there is no exudate, the aspect, type and absorption spinners are disabled and all
        // four exudate buttons are hidden. Otherwise they are all enabled and shown.
        if (!wd.has_exsudate) {
            aspect.setEnabled(false);
            type.setEnabled(false);
            absorption.setEnabled(false);
            btncare.setVisibility(View.GONE);
            btnextype.setVisibility(View.GONE);
            btnAbsorption.setVisibility(View.GONE);
            btnExudateQuantity.setVisibility(View.GONE);
        } else {
            aspect.setEnabled(true);
            type.setEnabled(true);
            absorption.setEnabled(true);
            btncare.setVisibility(View.VISIBLE);
            btnextype.setVisibility(View.VISIBLE);
            btnAbsorption.setVisibility(View.VISIBLE);
            btnExudateQuantity.setVisibility(View.VISIBLE);
        }

        // This covers the case where the sampling switch was already unchecked, so
        // setChecked(false) fired no listener and the picker would otherwise stay visible.
        if (!wd.bacteriological_sampling) {
            date.setVisibility(View.GONE);
            txtDate.setVisibility(View.GONE);
        }
        EVAspontanee.setProgress(wd.EVA_instantly);
        EVAsoins.setProgress(wd.EVA_on_care);
        // The stored text is trimmed and compared without regard to case against each adapter
        // entry's toString, and the first match is selected. For example, a stored " abc " matches
        // an entry "ABC". With no match or a null value, the spinner keeps its default selection.
        // The five loops that follow work the same way.
        if (wd.exudate_quantity != null) {
            for (int i = 0; i < quantite.getAdapter().getCount(); i++) {
                if (wd.exudate_quantity.trim().equalsIgnoreCase(quantite.getAdapter().getItem(i).toString())) {
                    quantite.setSelection(i);
                    break;
                }
            }
        }
        if (wd.exudate_aspect != null) {
            for (int i = 0; i < aspect.getAdapter().getCount(); i++) {
                if (wd.exudate_aspect.trim().equalsIgnoreCase(aspect.getAdapter().getItem(i).toString())) {
                    aspect.setSelection(i);
                    break;
                }
            }
        }
        if (wd.EVS != null) {
            for (int i = 0; i < evs.getAdapter().getCount(); i++) {
                if (wd.EVS.trim().equalsIgnoreCase(evs.getAdapter().getItem(i).toString())) {
                    evs.setSelection(i);
                    break;
                }
            }
        }
        if (wd.exsudate_type != null) {
            for (int i = 0; i < type.getAdapter().getCount(); i++) {
                if (wd.exsudate_type.trim().equalsIgnoreCase(type.getAdapter().getItem(i).toString())) {
                    type.setSelection(i);
                    break;
                }
            }
        }
        if (wd.periwound_skin != null) {
            for (int i = 0; i < skin.getAdapter().getCount(); i++) {
                if (wd.periwound_skin.trim().equalsIgnoreCase(skin.getAdapter().getItem(i).toString())) {
                    skin.setSelection(i);
                    break;
                }
            }
        }
        if (wd.exsudate_absorbed_str != null) {
            for (int i = 0; i < absorption.getAdapter().getCount(); i++) {
                if (wd.exsudate_absorbed_str.trim().equalsIgnoreCase(absorption.getAdapter().getItem(i).toString())) {
                    absorption.setSelection(i);
                    break;
                }
            }
        }
        // This listener is attached after the widgets are restored, so only a user toggle can
        // trigger it. Turning exudate off hides the exudate controls and resets quantity, type,
        // aspect and absorption to position 0. Turning it back on does not bring back the earlier
        // selections.
        switchExsudate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    aspect.setEnabled(false);
                    type.setEnabled(false);
                    absorption.setEnabled(false);
                    btncare.setVisibility(View.GONE);
                    btnextype.setVisibility(View.GONE);
                    btnAbsorption.setVisibility(View.GONE);
                    btnExudateQuantity.setVisibility(View.GONE);
                    absorption.setSelection(0);
                    quantite.setSelection(0);
                    type.setSelection(0);
                    aspect.setSelection(0);
                } else {
                    aspect.setEnabled(true);
                    type.setEnabled(true);
                    absorption.setEnabled(true);
                    btncare.setVisibility(View.VISIBLE);
                    btnextype.setVisibility(View.VISIBLE);
                    btnAbsorption.setVisibility(View.VISIBLE);
                    btnExudateQuantity.setVisibility(View.VISIBLE);
                }
            }
        });
        // This runs last so that its disabling overrides any enabled state set earlier in
        // onCreate.
        setEditableStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_validate, menu);
        // Returning true makes the inflated validate menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_validate:
                // A result of 0 accepts the form. Every widget value is then copied into wd, the
                // saved flag is cleared, save is called, and the screen closes.
                if (validateData() == 0) {
                    // The picker's date is stored even when the sampling switch is off, so in that
                    // case it holds whatever the picker shows, which defaults to today.
                    wd.sampling_date= App.sdfJavaDate.format(getDateFromDatePicker(date));
                    wd.EVA_instantly=EVAspontanee.getProgress();
                    wd.EVA_on_care=EVAsoins.getProgress();
                    wd.isInfected=infected.isChecked();
                    wd.has_exsudate= switchExsudate.isChecked();
                    wd.bacteriological_sampling=prelevement.isChecked();
                    // These casts assume each spinner's adapter holds Strings. getSelectedItem
                    // returns null when nothing is selected, which then stores null.
                    wd.exudate_quantity=(String)quantite.getSelectedItem();
                    wd.exudate_aspect=(String)aspect.getSelectedItem();
                    wd.periwound_skin=(String)skin.getSelectedItem();
                    wd.exsudate_type=(String)type.getSelectedItem();
                    wd.EVS=(String)evs.getSelectedItem();
                    wd.exsudate_absorbed_str=(String)absorption.getSelectedItem();
                    wd.saved=false;
                    wd.save();
                    finish();
                    break;
                } else {
                    showWarning(validateData());
                    break;
                }
        }
        // After the handled cases, control still falls through to the superclass, and its return
        // value is what this method reports.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide_left_in and compress animations are applied only on this back path. The
        // validate path calls finish without them.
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
        // The timestamp is recorded when the screen leaves the foreground, and verifyStampTimer
        // receives this activity on resume so it can check the time that has passed since then.
        App.setStampTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.verifyStampTimer(this);
    }

    /**
     * This always returns 0, so the validate action always takes its accept branch.
     */
    public int validateData() {
        return 0;
    }
    /**
     * The dialog has only a title and an Ok button. Because the button's listener is null, tapping
     * it simply dismisses the dialog.
     */
    public void showWarning(int result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention");
        builder.setPositiveButton("Ok", null);
        builder.show();
    }
    /**
     * Calendar.getInstance starts at the current moment, and set(year, month, day) changes only
     * the date fields. The returned Date therefore carries the picked day at the current time of
     * day, with month zero-based as DatePicker gives it.
     */
    public Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
    public void setEditableStatus(){
        // Editing is locked only when the document has an author whose db_id differs from the
        // logged-in user's, and a null author leaves everything editable. Disabling llwoundStat
        // also stops its click from opening the wound-state dialog.
        if (wd.author != null && wd.author.db_id != App.usr.db_id){
            bourgeonnement.setEnabled(false);
            fibrine.setEnabled(false);
            epiderm.setEnabled(false);
            necrose.setEnabled(false);
            EVAspont.setEnabled(false);
            EVAcare.setEnabled(false);
            txtDate.setEnabled(false);
            infected.setEnabled(false);
            prelevement.setEnabled(false);
            switchExsudate.setEnabled(false);
            quantite.setEnabled(false);
            aspect.setEnabled(false);
            skin.setEnabled(false);
            evs.setEnabled(false);
            type.setEnabled(false);
            EVAspontanee.setEnabled(false);
            EVAsoins.setEnabled(false);
            date.setEnabled(false);
            llwoundStat.setEnabled(false);
            absorption.setEnabled(false);
            btncare.setEnabled(false);
            btnextype.setEnabled(false);
        }
    }
}

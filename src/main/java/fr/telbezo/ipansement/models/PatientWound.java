/*
 * ActiveAndroid wound row tied to a Patient whose deletes and updates cascade to it, serialized as
 * a JSON object wrapping its fields under a patient_wound key, with the text date also parsed into
 * date_internal.
 */
package fr.telbezo.ipansement.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import fr.telbezo.ipansement.App;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "PatientWound")
public class PatientWound extends Model {
    @Column(index = true, name = "db_id") public long db_id;
    @Column(index = true, name = "saved") public boolean saved; // True si la plaie a ete sauvegardee
    @Column(index = true, name = "name") public String name;
    @Column(name = "location") public String location;
    @Column(name = "date") public String date;
    @Column(name = "date_internal") public Date date_internal;
    @Column(name = "care_frequency") public String care_frequency;
    @Column(name = "is_archived") public boolean is_archived;
    @Column(name = "updated_at") public String updated_at;
    @Column(name = "patient", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Patient patient;

    public JSONObject toMap() {
        JSONObject item = new JSONObject();
        JSONObject wound = new JSONObject();
        try {
            // A db_id of 0 or less means no server id yet, so the id key is left out.
            if (this.db_id > 0) {
                wound.put("id", this.db_id);
            }
            // Text fields are sent only when non-empty and not the literal text null, so a stored
            // word null never reaches the JSON.
            if (!TextUtils.isEmpty(this.name) && !this.name.equalsIgnoreCase("null")) {
                wound.put("name", this.name);
            }
            if (!TextUtils.isEmpty(this.location) && !this.location.equalsIgnoreCase("null")) {
                wound.put("location", this.location);
            }
            if (!TextUtils.isEmpty(this.date) && !this.date.equalsIgnoreCase("null")) {
                wound.put("date", this.date);
            }
            if (!TextUtils.isEmpty(this.care_frequency) && !this.care_frequency.equalsIgnoreCase("null")) {
                wound.put("care_frequency", this.care_frequency);
            }
            // is_archived and patient_id are always written; patient must be non-null here, and a
            // patient without a server id sends 0.
            wound.put("is_archived", this.is_archived);
            wound.put("patient_id", this.patient.db_id);
            item.put("patient_wound", wound);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Parses date with App.sdfJavaDate; on failure date_internal keeps its previous value and the
     * error is only printed.
     */
    public void setInternalDate() {
        try {
            this.date_internal = App.sdfJavaDate.parse(this.date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}

/*
 * ActiveAndroid patient row that serializes itself as a JSON object wrapping its fields under a
 * patient key, and computes an age in whole years from its birth string. city and wounds carry no
 * Column annotation, so they are not stored with the row.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import fr.telbezo.ipansement.App;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Patient")
public class Patient extends Model {
    @Column(index = true, name = "db_id") public long db_id;
    @Column(index = true, name = "saved") public boolean saved; // True si le patient a ete sauvegarde
    @Column(index = true, name = "name") public String name;
    @Column(index = true, name = "maiden_name") public String maiden_name;
    @Column(index = true, name = "first_name") public String first_name;
    @Column(name = "civility") public String civility;
    @Column(name = "sex") public String sex;
    @Column(name = "birth") public String birth;
    @Column(name = "birth_postal_code") public String birth_postal_code;
    @Column(name = "user_id") public long user_id;
    @Column(name = "weight") public double weight;
    @Column(name = "height") public double height;
    @Column(name = "updated_at") public String updated_at;
    @Column(name = "shared_with_me") public boolean shared_with_me;

    public String city;

    public List<PatientWound> wounds;

    public JSONObject toMap(){
        JSONObject item = new JSONObject();
        JSONObject patient = new JSONObject();
        try {
            if (this.db_id > 0) {
                // on ajoute l'id uniquement si besoin
                patient.put("id", this.db_id);
            }
            // Null strings are passed straight to put, which removes the key for a null value, so
            // unset fields simply do not appear.
            patient.put("name", this.name);
            patient.put("first_name", this.first_name);
            patient.put("civility", this.civility);
            patient.put("birth", this.birth);
            // weight and height are always sent, as 0 when unset; a NaN or infinite value makes
            // put throw, and the catch then returns item without the patient key.
            patient.put("weight", this.weight);
            patient.put("height", this.height);
            patient.put("user_id", this.user_id);
            patient.put("maiden_name", this.maiden_name);
            patient.put("sex", this.sex);
            patient.put("birth_postal_code", this.birth_postal_code);
            item.put("patient", patient);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Returns 0 when birth does not parse with App.sdfBirthDate. A year is counted once its
     * birthday has come.
     */
    public int getAge() {
        int result = 0;
        Calendar birth = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        try {
            birth.setTime(App.sdfBirthDate.parse(this.birth));
            now.setTime(new Date());
            // Example: born 15 June 1980 and today 1 March 2024 gives diff 44; birth shifted to 15
            // June 2024 is after today, so the age is 43.
            int diff = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            birth.add(Calendar.YEAR, diff);
            if (birth.after(now))
                diff--;
            result = diff;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}

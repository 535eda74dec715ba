/*
 * ActiveAndroid author row, created either empty or from a JSON object whose keys match the column
 * names, except id, which fills db_id.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "Author")
public class Author extends Model {
    @Column(index = true, name = "db_id") public long db_id;
    @Column(index = true, name = "email") public String email;
    @Column(name = "activity") public String activity;
    @Column(name = "profession") public String profession;
    @Column(name = "first_name") public String first_name;
    @Column(name = "name") public String name;

    public Author() { }

    public Author(JSONObject json) {
        // Missing keys leave db_id at 0 and the strings empty, since optLong and optString fall
        // back to those values.
        this.db_id = json.optLong("id");
        this.name = json.optString("name");
        this.first_name = json.optString("first_name");
        this.email = json.optString("email");
        this.activity = json.optString("activity");
        this.profession = json.optString("profession");
    }
}

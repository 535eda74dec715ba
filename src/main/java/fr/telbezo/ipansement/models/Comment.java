/*
 * Unpersisted comment built from a JSON object with optional nested user details, and turned back
 * into JSON that carries only the message.
 */
package fr.telbezo.ipansement.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public long id,
            usr_id;

    public String message,
            created_at,
            usr_name,
            usr_firstname,
            usr_activity,
            usr_email;

    public Comment() { }

    public Comment(JSONObject json) {
        if (json != null) {
            this.id = json.optLong("id");
            this.message = json.optString("message");
            this.created_at = json.optString("created_at");
            // User fields are read only when a user object is present; otherwise usr_id stays 0
            // and the other user strings stay null.
            if (json.optJSONObject("user") != null) {
                this.usr_id = json.optJSONObject("user").optLong("id");
                this.usr_name = json.optJSONObject("user").optString("name");
                this.usr_firstname = json.optJSONObject("user").optString("first_name");
                this.usr_activity = json.optJSONObject("user").optString("activity");
                this.usr_email = json.optJSONObject("user").optString("email");
            }
        }
    }

    public JSONObject toMap(){
        JSONObject item = new JSONObject();
        try {
            // A null or empty message yields an empty JSON object rather than a message key.
            if (!TextUtils.isEmpty(this.message))
                item.put("message", this.message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }
}

/*
 * Unpersisted practitioner built from one of two JSON shapes: a share entry, whose own id becomes
 * care_share_id and whose person sits under shared_user, or a flat object holding the person's
 * fields at top level.
 */
package fr.telbezo.ipansement.models;

import org.json.JSONObject;

public class Practician {

    public String name,
                    first_name,
                    email,
                    activity,
                    profession;
    public long care_share_id;
    /**
     * True only for the wound's owner, whom requestForShares adds after the shares.
     */
    public boolean owner, removal_request;

    public Practician(JSONObject json) {
        if (json != null) {
            // removal_request and care_share_id come from the outer object in both shapes, so in
            // the flat shape care_share_id is whatever id that object carries.
            this.removal_request = json.optBoolean("removal_request");
            this.care_share_id = json.optLong("id");
            if (json.optJSONObject("shared_user") != null) {
                this.name = json.optJSONObject("shared_user").optString("name");
                this.first_name = json.optJSONObject("shared_user").optString("first_name");
                this.email = json.optJSONObject("shared_user").optString("email");
                this.activity = json.optJSONObject("shared_user").optString("activity");
                this.profession = json.optJSONObject("shared_user").optString("profession");
            } else {
                this.name = json.optString("name");
                this.first_name = json.optString("first_name");
                this.email = json.optString("email");
                this.activity = json.optString("activity");
                this.profession = json.optString("profession");
            }
        }
    }

    public Practician() { }
}

/*
 * Unpersisted news item filled from a JSON object, where the picture_url_large key lands in
 * picture_url_hq and published_at is parsed on construction into a Date plus a display string.
 */
package fr.telbezo.ipansement.models;

import android.text.TextUtils;

import fr.telbezo.ipansement.App;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class News {
    public long db_id;

    public String title,
            subtitle,
            content,
            updated_at,
            published_at,
            publishFormated,
            url,
            picture_url,
            picture_url_hq;

    public Date publishDate;

    public News() { }

    public News(JSONObject json) {
        if (json != null) {
            this.db_id = json.optLong("id");
            this.title = json.optString("title");
            this.subtitle = json.optString("subtitle");
            this.content = json.optString("content");
            this.updated_at = json.optString("updated_at");
            this.published_at = json.optString("published_at");
            this.picture_url = json.optString("picture_url");
            this.picture_url_hq = json.optString("picture_url_large");
            this.url = json.optString("url");
            formatPublishedDate();
        }
    }

    /**
     * Empty dates are skipped. On a parse failure publishDate falls back to the current time,
     * while publishFormated keeps its previous value, which is null for a fresh object.
     */
    public void formatPublishedDate() {
        if (!TextUtils.isEmpty(this.published_at)) {
            try {
                publishDate = App.sdfJavaDate.parse(this.published_at);
                publishFormated = App.sdfdmyhm.format(publishDate);
            } catch (ParseException e) {
                e.printStackTrace();
                publishDate = new Date();
            }
        }
    }
}

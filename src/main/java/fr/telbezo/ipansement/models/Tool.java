/*
 * ActiveAndroid tool row holding the server id, an indexed name, picture and tool URLs, a
 * description, a sort order and an updated_at string.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Tool")
public class Tool extends Model {
    @Column(index = true, name = "db_id") public long db_id;
    @Column(index = true, name = "name") public String name;
    @Column(name = "picture_url") public String picture_url;
    @Column(name = "description") public String description;
    @Column(name = "sort_order") public int sort_order;
    @Column(name = "tool_url") public String tool_url;
    @Column(name = "updated_at") public String updated_at;
}

/*
 * ActiveAndroid medical device row holding the server id, an indexed name, short and full
 * descriptions, a subtitle, a sort order and an updated_at string.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "MedicalDevice")
public class MedicalDevice extends Model {
    @Column(index = true, name = "db_id") public long db_id;
    @Column(index = true, name = "name") public String name;
    @Column(name = "small_description") public String small_description;
    @Column(name = "description") public String description;
    @Column(name = "sort_order") public int sort_order;
    @Column(name = "subtitle") public String subtitle;
    /**
     * Plain integer category id; no Category foreign key is declared on this model.
     */
    @Column(name = "category_id") public int category_id;
    @Column(name = "updated_at") public String updated_at;
}

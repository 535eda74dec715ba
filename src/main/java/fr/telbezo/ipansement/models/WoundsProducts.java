/*
 * A join row that pairs a wound with a product by their db_id values. Both ids are indexed, so
 * lookups from either side are fast.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="WoundsProducts")
public class WoundsProducts extends Model {

    @Column(index=true,name = "wound_db_id")
    public long wound_db_id;
    @Column(index=true,name = "product_db_id")
    public long product_db_id;
    @Column(name = "updated_at")
    public String updated_at;

    public WoundsProducts(){

    }
}

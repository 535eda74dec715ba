/*
 * ActiveAndroid row for one product format and its ACL code, linked to a Product foreign key that
 * is set to null when the product is deleted.
 */
package fr.telbezo.ipansement.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Format")
public class Format extends Model {
    @Column(index = true, name = "db_id") public long db_id;
    @Column(index = true, name = "format") public String format;
    @Column(index = true, name = "acl") public String acl;
    /**
     * getProductFormats joins on this integer against Product.db_id, not on the foreign key.
     */
    @Column(name = "product_id") public int product_id;
    @Column(index = true, name = "Product", onDelete = Column.ForeignKeyAction.SET_NULL)
    public Product product;
    @Column(name = "updated_at") public String updated_at;
}

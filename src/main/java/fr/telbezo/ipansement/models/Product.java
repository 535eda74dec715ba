/*
 * ActiveAndroid product row linked by foreign keys to MedicalDevice, Category and Laboratory,
 * which builds two display strings by querying related rows: its formats through Format.product_id
 * and its wound names through WoundsProducts. Both return Non renseigné when no usable value is
 * found.
 */
package fr.telbezo.ipansement.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Product")
public class Product extends Model {
	@Column(index = true, name = "db_id") public long db_id;
	@Column(index = true, name = "name") public String name;
	@Column(name = "category_id") public int category_id;
	@Column(name = "description") public String description;
	@Column(name = "medical_device_id") public int medical_device_id;
    @Column(name = "MedicalDevice", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    public MedicalDevice medicalDevice;
	@Column(name = "picture_url") public String picture_url;
	@Column(name = "picture_url_hq") public String picture_url_hq;
	@Column(name = "Category", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	 public Category category;
	@Column(name = "cut_type") public String cutTypeName;
    @Column(name = "exsudative_application") public boolean exsudative_application;
	@Column(name = "nurse_prescription") public String nursePrescriptionName;
	@Column(name = "waterproof") public String waterproofName;
	@Column(name = "absorption_capacity") public String absorptionCapacityName;
	@Column(name = "reimbursement") public String reimbursement;
	@Column(name = "url") public String url;
	@Column(name = "Laboratory", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
	public Laboratory laboratory;
	@Column(name = "updated_at") public String updated_at;

	/**
	 * No Column annotation, so the quantity is not saved with the row.
	 */
	public int quantity;

	public String getProductFormats(){
        // Formats are matched on the integer product_id against this db_id and sorted by format
        // text.
        List<Format> format = new Select("Format.*").from(Format.class).innerJoin(Product.class).on("Format.product_id = Product.db_id").where("Format.product_id = ?", this.db_id).orderBy("format ASC").execute();
		String formats = "";
		for (Format f : format) {
		    // Formats that are null, empty or the text null are skipped, and an ACL is appended
		    // after EAN only when it passes the same test; formats 10x10 with ACL 123 and 5x5
		    // without give 10x10 EAN 123, then 5x5 on the next line.
		    if (f.format != null && !f.format.equalsIgnoreCase("null") && !TextUtils.isEmpty(f.format))
			    formats += f.format + ((f.acl != null && !f.acl.equalsIgnoreCase("null") && !TextUtils.isEmpty(f.acl)) ? " EAN " + f.acl : "") + "\n";
		}
		// Dropping the last character removes the trailing newline.
		return  ((formats.length() < 1) ? "Non renseigné" : formats.substring(0, formats.length()-1));
	}

	public String getProductWounds() {
		List<Wound> wounds = new Select("Wound.*")
                .from(Wound.class)
                .innerJoin(WoundsProducts.class)
                .on("Wound.db_id = WoundsProducts.wound_db_id")
                .where("WoundsProducts.product_db_id = " + this.db_id)
                .orderBy("name ASC")
                .execute();
		String names = "";
		for (Wound wound : wounds) {
            if (wound.name != null && !wound.name.equalsIgnoreCase("null") && !TextUtils.isEmpty(wound.name))
			    names += wound.name + ", ";
		}
		// Cutting two characters removes the final comma and space, so wounds A and B give A, B.
		return  ((names.length() < 1) ? "Non renseigné" : names.substring(0, names.length()-2));
	}
}

/*
 * Keeps the local Product, Format and WoundsProducts tables in step with the backend product list
 * and offers local queries over products and their formats. Inside one transaction, updateDatabase
 * deletes every wound link and then passes each entry to parseProducts. parseProducts inserts or
 * overwrites the product, inserts or updates its formats, and recreates its wound links. After the
 * commit, purgeInvalidProducts uses the collected ids to remove products the response no longer
 * lists. The query methods read only the local database, by name, id, category, medical device or
 * wound.
 */
package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.Category;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Laboratory;
import fr.telbezo.ipansement.models.MedicalDevice;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.models.WoundsProducts;
import fr.telbezo.ipansement.utils.NetworkClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductController {
    /**
     * Relative path appended to the client's base address.
     */
    final String api = "product/";
    private final String controllerTag = "ProductController";
    private NetworkClient client;

    public ProductController(Context context) {
        client = new NetworkClient(context, "https://app-backend.example/api/v1/");
    }


    /**
     * Every product, sorted alphabetically by name.
     */
    public List<Product> getAllProducts() {
        return new Select()
                .from(Product.class)
                .orderBy("name ASC")
                .execute();
    }

    /**
     * Prefix search: "gel" matches every name starting with "gel". SQLite's LIKE ignores ASCII
     * case, and a % or _ inside text also acts as a wildcard.
     */
    public List<Product> queryProductsByName(String text) {
        List<Product> products;
        products = new Select("Product.*")
                .from(Product.class)
                .where("Product.name LIKE ?", text + "%")
                .orderBy("name ASC")
                .execute();
        return products;
    }

    /**
     * Exact name match; executeSingle returns one row, or null when none matches.
     */
    public Product queryProductByName(String product_name) {
        return new Select("Product.*")
                .from(Product.class)
                .where("Product.name = ?", product_name)
                .executeSingle();
    }

    /**
     * Formats of one product by its server id, ordered by their format text.
     */
    public List<Format> queryProductFormats(long product_id) {
        return new Select("Format.*")
                .from(Format.class)
                .innerJoin(Product.class).on("Product.db_id = Format.product_id")
                .where("Product.db_id = " + product_id)
                .orderBy("format ASC")
                .execute();
    }

    /**
     * Matches by product name, so if several products share the name, the formats of all of them
     * come back together.
     */
    public List<Format> queryProductFormatsByName(String product_name) {
        return new Select("Format.*")
                .from(Format.class)
                .innerJoin(Product.class).on("Product.db_id = Format.product_id")
                .where("Product.name = ?", product_name)
                .orderBy("format ASC")
                .execute();
    }

    /**
     * Returns null when no product has that db_id.
     */
    public Product queryProductById(long product_db_id) {
        return new Select()
                .from(Product.class)
                .where("db_id = " + product_db_id)
                .executeSingle();
    }

    /**
     * Only products with a matching local Laboratory row are returned, because of the inner join;
     * results are ordered by laboratory name, then product name.
     */
    public List<Product> queryProductsByMedicalDevice(long category_db_id,
                                                      long medical_device_id) {
        return new Select("Product.*")
                .from(Product.class)
                .innerJoin(Laboratory.class).on("Product.Laboratory = Laboratory.id")
                .where("category_id = " + category_db_id +
                        " AND medical_device_id = " + medical_device_id)
                .orderBy("Laboratory.name, Product.name")
                .execute();
    }

    /**
     * The Laboratory inner join drops products whose laboratory is not stored locally.
     */
    public List<Product> queryProductsByCategory(long category_db_id) {
        return new Select("Product.*")
                .from(Product.class)
                .innerJoin(Laboratory.class).on("Product.Laboratory = Laboratory.id")
                .where("Product.category_id = " + category_db_id)
                .orderBy("Laboratory.name, Product.name")
                .execute();
    }

    /**
     * A product can have several WoundsProducts rows for the same wound (one per listing in the
     * response), so distinct keeps it from appearing more than once.
     */
    public List<Product> queryProductsByCategoryFromWound(long wound_id,
                                                          long category_id
    ) {
        return new Select("Product.*")
                .distinct()
                .from(Product.class)
                .innerJoin(Laboratory.class).on("Product.Laboratory = Laboratory.id")
                .innerJoin(WoundsProducts.class).on("Product.db_id = WoundsProducts.product_db_id")
                .where("WoundsProducts.wound_db_id = " + wound_id +
                        " AND Product.category_id = " + category_id)
                .orderBy("Laboratory.name, Product.name")
                .execute();
    }

    /**
     * Same query as MedicalDeviceController.queryProductsByMedicalDeviceFromWound.
     */
    public List<Product> queryProductsByMedicalDeviceFromWound(long wound_id,
                                                               long medical_device_id,
                                                               long category_id
    ) {
        return new Select("Product.*")
                .distinct()
                .from(Product.class)
                .innerJoin(MedicalDevice.class).on("Product.medical_device_id = MedicalDevice.db_id")
                .innerJoin(Laboratory.class).on("Product.Laboratory = Laboratory.id")
                .innerJoin(WoundsProducts.class).on("Product.db_id = WoundsProducts.product_db_id")
                .where("WoundsProducts.wound_db_id = " + wound_id +
                        " AND Product.medical_device_id = " + medical_device_id +
                        " AND Product.category_id = " + category_id)
                .orderBy("Laboratory.name, Product.name")
                .execute();
    }

    /**
     * Counts every Product row, with no filter.
     */
    public int getProductCount() {
        return new Select()
                .from(Product.class)
                .count();
    }

    /**
     * Same request, transaction and purge flow as MedicalDeviceController.updateDatabase, with the
     * wound-link rebuild added. updateStateListener may be null.
     */
    public void updateDatabase(boolean async, final UpdateListener updateStateListener) {

        Log.d(controllerTag, "updateDatabase called");

        client.requestGet(async, false, 0, api, "", new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject response) {
                Log.d(controllerTag, "onRequestCompleted");

                // Without a "products" array nothing is touched, not even the wound links, and the
                // server's "message" is reported.
                if (response.optJSONArray("products") != null) {
                    List<Long> products_ids = new ArrayList<>();
                    ActiveAndroid.beginTransaction();
                    try {
                        // Every wound link is wiped and rebuilt from this response, because
                        // parseProducts only inserts WoundsProducts rows and never updates or
                        // matches existing ones. A rollback restores them.
                        new Delete().from(WoundsProducts.class).execute();
                        JSONArray data = response.optJSONArray("products");
                        Log.d("kek dispositif COUNT", "" + data.length());
                        int data_count = data.length();
                        for (int i = 0; i < data_count; i++) {
                            // A null element, from a non-object entry, is skipped by
                            // parseProducts.
                            JSONObject productData = data.optJSONObject(i);
                            parseProducts(productData, products_ids);
                        }
                        ActiveAndroid.setTransactionSuccessful();

                    } catch (Exception ex) {
                        Log.e(controllerTag, String.valueOf(ex.getLocalizedMessage()));
                        ex.printStackTrace();
                        // Rolled back: no purge with the ids read so far, and no success.
                        if (updateStateListener != null) {
                            updateStateListener.onUpdateFailed(response.optString("message"));
                        }
                        return;
                    } finally {
                        // Commits only if setTransactionSuccessful was reached; otherwise the
                        // wound-link delete and every upsert are rolled back.
                        ActiveAndroid.endTransaction();
                    }
                    // Runs only after a commit. An empty id list deletes nothing.
                    purgeInvalidProducts(products_ids);
                    Log.i(controllerTag, "Product data updated");
                    if (updateStateListener != null) {
                        updateStateListener.onUpdateCompleted();
                    }
                } else {
                    if (updateStateListener != null) {
                        updateStateListener.onUpdateFailed(response.optString("message"));
                    }
                }
            }

            @Override
            public void onRequestFailed() {
                Log.w(controllerTag, "Request for products failed");
                if (updateStateListener != null) {
                    updateStateListener.onUpdateFailed("Verifiez votre connexion à internet.");
                }
            }
        });
    }

    /**
     * Records the id before any check, so a missing "id" adds 0. Unlike devices, an existing
     * product is overwritten on every sync regardless of updated_at.
     */
    private void parseProducts(JSONObject productData, List<Long> products_ids) {
        if (productData == null) return;

        long product_id = productData.optLong("id");

        products_ids.add(product_id);

        String updated_at = productData.optString("updated_at");
        Product product = new Select()
                .from(Product.class)
                .where("db_id = ?", product_id)
                .executeSingle();
        if (product != null) {
            product.name = productData.optString("name");
            product.reimbursement = productData.optString("reimbursement");
            product.category_id = productData.optInt("category_id");
            product.description = productData.optString("description");
            product.picture_url = productData.optString("picture_url");
            product.medical_device_id = productData.optInt("medical_device_id");
            product.picture_url_hq = productData.optString("picture_url_large");
            product.absorptionCapacityName = productData.optString("absorption_capacity");
            product.cutTypeName = productData.optString("cut_type");
            product.nursePrescriptionName = productData.optString("nurse_prescription");
            product.waterproofName = productData.optString("waterproof");
            product.exsudative_application = productData.optBoolean("exsudative_application");
            // Laboratory and category are resolved from local rows by server id and become null if
            // those rows are not stored yet. The product then drops out of every query that
            // inner-joins Laboratory.
            product.laboratory = new Select().from(Laboratory.class).where("db_id = ?",
                    productData.optLong("laboratory_id")).executeSingle();
            product.category = new Select().from(Category.class).where("db_id = ?", productData.optLong("category_id")).executeSingle();
            product.updated_at = productData.optString("updated_at");
            product.url = productData.optString("url");
            product.save();

            if (productData.optJSONArray("product_formats") != null) {
                JSONArray formats = productData.optJSONArray("product_formats");
                List<Long> formats_ids = new ArrayList<>();
                int formats_count = formats.length();
                for (int j = 0; j < formats_count; j++) {
                    JSONObject formatData = formats.optJSONObject(j);
                    // A format is matched by both its own id and this product's db_id, so the same
                    // format id under another product is created as a separate row here.
                    Format format = new Select().from(Format.class).where("db_id = ? AND product_id = ?",
                            formatData.optLong("id"), product.db_id).executeSingle();
                    if (format != null) {
                        format.format = formatData.optString("format");
                        format.acl = formatData.optString("acl");
                        // product_id is taken from the format's own JSON field.
                        format.product_id = formatData.optInt("product_id");
                    } else {
                        format = new Format();
                        format.db_id = formatData.optLong("id");
                        format.product_id = formatData.optInt("product_id");
                        format.format = formatData.optString("format");
                        format.acl = formatData.optString("acl");
                        // Only newly created formats get the product reference; existing ones keep
                        // theirs.
                        format.product = product;
                    }
                    format.save();
                    formats_ids.add(format.db_id);
                }
                // Deletes this product's stored formats that the response no longer lists. An
                // entry without a product_formats array leaves stored formats untouched.
                purgeInvalidFormats(formats_ids, product.db_id);
            }
            // Links are always inserted, never matched. That only stays free of leftovers because
            // updateDatabase empties the table in the same transaction. A non-object wound element
            // makes wound null, which aborts the whole update.
            if (productData.optJSONArray("wounds") != null) {
                JSONArray wounds = productData.optJSONArray("wounds");
                int wounds_count = wounds.length();
                for (int j = 0; j < wounds_count; j++) {
                    JSONObject wound = wounds.optJSONObject(j);
                    WoundsProducts wp = new WoundsProducts();
                    wp.product_db_id = product.db_id;
                    wp.wound_db_id = wound.optLong("id");
                    wp.save();
                }
            }


        } else if (product_id > 0) {
            // New rows are created only for positive ids; an entry with a missing or zero id only
            // leaves 0 in the purge list.
            product = new Product();
            product.db_id = productData.optLong("id");
            product.name = productData.optString("name");
            product.reimbursement = productData.optString("reimbursement");
            product.category_id = productData.optInt("category_id");
            product.description = productData.optString("description");
            product.picture_url = productData.optString("picture_url");
            product.medical_device_id = productData.optInt("medical_device_id");
            product.picture_url_hq = productData.optString("picture_url_large");
            product.absorptionCapacityName = productData.optString("absorption_capacity");
            product.cutTypeName = productData.optString("cut_type");
            product.nursePrescriptionName = productData.optString("nurse_prescription");
            product.waterproofName = productData.optString("waterproof");
            product.exsudative_application = productData.optBoolean("exsudative_application");
            product.laboratory = new Select().from(Laboratory.class).where("db_id = ?", productData.optLong("laboratory_id")).executeSingle();
            product.category = new Select().from(Category.class).where("db_id = ?", productData.optLong("category_id")).executeSingle();
            product.updated_at = productData.optString("updated_at");
            product.url = productData.optString("url");
            // Saved before the format and wound loops so the row exists before new formats
            // reference it and db_id is set for the links.
            product.save();

            if (productData.optJSONArray("product_formats") != null) {
                JSONArray formats = productData.optJSONArray("product_formats");
                List<Long> formats_ids = new ArrayList<>();
                int formats_count = formats.length();
                for (int j = 0; j < formats_count; j++) {
                    JSONObject formatData = formats.optJSONObject(j);
                    Format format = new Select().from(Format.class).where("db_id = ? AND product_id = ?",
                            formatData.optLong("id"), product.db_id).executeSingle();
                    if (format != null) {
                        format.format = formatData.optString("format");
                        format.acl = formatData.optString("acl");
                        format.product_id = formatData.optInt("product_id");
                    } else {
                        format = new Format();
                        format.db_id = formatData.optLong("id");
                        format.product = product;
                        format.format = formatData.optString("format");
                        format.acl = formatData.optString("acl");
                        format.product_id = formatData.optInt("product_id");
                    }
                    format.save();
                    // Collected per product, like in the existing-product branch.
                    formats_ids.add(format.db_id);
                }
            }
            // Same link insertion as for existing products; the table was emptied at the start of
            // the transaction.
            if (productData.optJSONArray("wounds") != null) {
                JSONArray wounds = productData.optJSONArray("wounds");
                int wounds_count = wounds.length();
                for (int j = 0; j < wounds_count; j++) {
                    JSONObject wound = wounds.optJSONObject(j);
                    WoundsProducts wp = new WoundsProducts();
                    wp.product_db_id = product.db_id;
                    wp.wound_db_id = wound.optLong("id");
                    wp.save();
                }
            }

        }

    }

    /**
     * Turns [4, 9] into "4,9" and deletes every product whose db_id is not in that list. An empty
     * list leaves ids empty, so TextUtils.isEmpty stops the delete.
     */
    public void purgeInvalidProducts(List<Long> products_ids) {
        Iterator<Long> iterator = products_ids.iterator();
        String ids = "";
        while (iterator.hasNext()) {
            ids += iterator.next() + ",";
        }
        if (!TextUtils.isEmpty(ids)) {
            ids = ids.substring(0, ids.lastIndexOf(","));
            new Delete().from(Product.class).where("db_id NOT IN (" + ids + ")").execute();
        }
    }

    /**
     * Scoped by Format.product_id. For example, keeping [11, 12] for product 5 deletes product 5's
     * other formats and leaves formats of other products alone.
     */
    public void purgeInvalidFormats(List<Long> formats_ids, long product_id) {
        Iterator<Long> iterator = formats_ids.iterator();
        String ids = "";
        while (iterator.hasNext()) {
            ids += iterator.next() + ",";
        }
        if (!TextUtils.isEmpty(ids)) {
            ids = ids.substring(0, ids.lastIndexOf(","));
            new Delete().from(Format.class).where("product_id = ? AND db_id NOT IN ( " + ids + " )"
                    , product_id).execute();
        }
    }
}

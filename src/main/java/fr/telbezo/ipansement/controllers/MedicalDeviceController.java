/*
 * Keeps the local MedicalDevice table in step with the backend's device list and answers local
 * queries over devices and their products. updateDatabase fetches the list through the
 * NetworkClient and passes each entry to parseMedicalDevices inside one ActiveAndroid transaction.
 * parseMedicalDevices inserts or refreshes the device row, points already-stored Product rows at
 * it, and records every id it reads. After the commit, purgeInvalidMedicalDevices uses those ids
 * to delete devices the response no longer lists, and then the UpdateListener is told. The query
 * methods read only the local database; shareMedicalDevice is a separate asynchronous request that
 * reports through its own listener interface.
 */
package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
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

public class MedicalDeviceController {
    private final String controllerTag = "MedicalDeviceController";
    /**
     * Relative path appended to the client's base address; shareMedicalDevice extends it with a
     * device id and "/share".
     */
    final String api = "medical_device/";
    /**
     * Built once in the constructor and shared by updateDatabase and shareMedicalDevice.
     */
    private NetworkClient client;

    public MedicalDeviceController(Context context) {
        client = new NetworkClient(context, "https://app-backend.example/api/v1/");
    }

    /**
     * Devices of one category, ordered by sort_order; the numeric id is written straight into the
     * where clause.
     */
    public List<MedicalDevice> queryMedicalDevicesFromCategory(long category_db_id) {
        return new Select("MedicalDevice.*")
                .distinct()
                .from(MedicalDevice.class)
                .where("category_id = " + category_db_id)
                .orderBy("sort_order")
                .execute();
    }

    /**
     * Devices of a category that have at least one product linked to the given wound through
     * WoundsProducts. The joins produce one row per matching product, so distinct collapses a
     * device with several such products into a single result.
     */
    public List<MedicalDevice> queryMedicalDeviceFromWound(long wound_db_id,
                                                           long category_id
    ) {
        return new Select("MedicalDevice.*")
                .distinct()
                .from(MedicalDevice.class)
                .where("MedicalDevice.category_id = " + category_id)
                .innerJoin(Product.class).on("Product.medical_device_id = MedicalDevice.db_id")
                .innerJoin(WoundsProducts.class).on("Product.db_id = WoundsProducts.product_db_id")
                .where("WoundsProducts.wound_db_id = " + wound_db_id +
                        " AND Product.category_id = " + category_id)
                .orderBy("sort_order")
                .execute();
    }

    /**
     * Products of one device and category that are linked to the wound, sorted by laboratory name
     * and then product name. The inner joins drop any product whose MedicalDevice or Laboratory
     * row is not stored locally.
     */
    public List<Product> queryProductsByMedicalDeviceFromWound(
            long wound_id,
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
     * Counts every MedicalDevice row, with no filter.
     */
    public int getMedicalDeviceCount() {
        return new Select()
                .from(MedicalDevice.class)
                .count();
    }

    /**
     * updateStateListener may be null; every path checks it before calling onUpdateCompleted or
     * onUpdateFailed.
     */
    public void updateDatabase(boolean async, final UpdateListener updateStateListener) {
        client.requestGet(async, false, 0, api, "", new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject response) {

                // A response without a "devices" array is a failure. The server's "message" is
                // passed on, or "" when it is absent, and the database is left untouched.
                if (response.optJSONArray("devices") != null) {
                    // Declared outside the transaction so the collected ids are still available
                    // for the purge after the commit.
                    List<Long> devices_ids = new ArrayList<>();
                    // All inserts and updates from this response commit together, so an exception
                    // midway leaves the tables as they were before.
                    ActiveAndroid.beginTransaction();
                    try {
                        JSONArray data = response.optJSONArray("devices");
                        int data_count = data.length();
                        for (int i = 0; i < data_count; i++) {
                            // optJSONObject returns null for an element that is not an object;
                            // parseMedicalDevices returns early for it and records no id.
                            JSONObject deviceData = data.optJSONObject(i);
                            parseMedicalDevices(deviceData, devices_ids);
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
                        // Runs on both paths, including the catch's return. It commits only if
                        // setTransactionSuccessful was reached and rolls back otherwise.
                        ActiveAndroid.endTransaction();
                    }
                    // Runs only after a commit, so the purge always works from the full id list.
                    // For example, response ids 3 and 7 delete every stored device except 3 and 7.
                    purgeInvalidMedicalDevices(devices_ids);
                    Log.i(controllerTag, "Medical device data updated");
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
                Log.w(controllerTag, "Request for medical devices failed");
                if (updateStateListener != null) {
                    // No server response exists here, so a fixed connectivity message is reported
                    // instead of a server message.
                    updateStateListener.onUpdateFailed("Verifiez votre connexion à internet.");
                }
            }
        });
    }

    public void shareMedicalDevice(long medical_device_id,
                                   String email,
                                   final OnShareMedicalDeviceListener listener
    ) {
        // Always asynchronous. For device 12 the path is "medical_device/12/share". The listener
        // is called without a null check, so it must not be null.
        client.requestGet(true, false, 0, api + medical_device_id + "/share", "email=" + email,
                new RequestListener() {
                    @Override
                    public void onRequestCompleted(JSONObject response) {
                        // optBoolean gives false when "success" is missing or not a boolean, so
                        // such a response counts as a failed share.
                        if (response.optBoolean("success")) {
                            listener.onShared();
                        } else {
                            listener.onFailedToShare();
                        }
                    }

                    @Override
                    public void onRequestFailed() {
                        listener.onFailedToShare();
                    }
                }
        );
    }

    /**
     * Inserts or refreshes one device. Its id is recorded before any check, so an entry without
     * "id" still adds 0 to the purge list (optLong's default) even though no row is created for
     * it.
     */
    private void parseMedicalDevices(JSONObject deviceData, List<Long> devices_ids) {

        if (deviceData == null) return;

        long device_id = deviceData.optLong("id");

        devices_ids.add(device_id);

        String updated_at = deviceData.optString("updated_at");

        MedicalDevice medical_device = new Select().from(MedicalDevice.class)
                .where("db_id = ?", device_id).executeSingle();

        if (medical_device != null) {
            // An existing row is rewritten only when its updated_at differs from the server's,
            // ignoring case, or when no Product references it yet. An unchanged device therefore
            // still gets its products attached on a later sync.
            if (!medical_device.updated_at.equalsIgnoreCase(updated_at) ||
                    new Select().from(Product.class).where("product.MedicalDevice = ?", medical_device).count() == 0
            ) {
                medical_device.name = deviceData.optString("name");
                medical_device.subtitle = deviceData.optString("subtitle");
                medical_device.sort_order = deviceData.optInt("sort_order");
                medical_device.description = deviceData.optString("description");
                medical_device.category_id = deviceData.optInt("category_id");
                medical_device.updated_at = deviceData.optString("updated_at");
                medical_device.small_description = deviceData.optString("small_description");
                // Only products already stored locally are linked; a product id with no local row
                // is skipped, not created.
                if (deviceData.optJSONArray("products") != null) {
                    JSONArray productsJSON = deviceData.optJSONArray("products");
                    int products_count = productsJSON.length();
                    for (int j = 0; j < products_count; j++) {
                        JSONObject p = productsJSON.optJSONObject(j);
                        // A non-object element makes p null, and the resulting exception aborts
                        // the whole update through updateDatabase's rollback.
                        Product product = new Select().from(Product.class).where("db_id = ?", p.optLong("id")).executeSingle();
                        if (product != null) {
                            product.medicalDevice = medical_device;
                            product.save();
                        }
                    }
                }
                medical_device.save();
            }

        } else if (device_id > 0) {
            // New rows are created only for positive ids; an entry with a missing or zero id
            // leaves only its purge-list entry behind.
            medical_device = new MedicalDevice();
            medical_device.db_id = deviceData.optLong("id");
            medical_device.name = deviceData.optString("name");
            medical_device.subtitle = deviceData.optString("subtitle");
            medical_device.sort_order = deviceData.optInt("sort_order");
            medical_device.description = deviceData.optString("description");
            medical_device.category_id = deviceData.optInt("category_id");
            medical_device.updated_at = deviceData.optString("updated_at");
            medical_device.small_description = deviceData.optString("small_description");
            // Saved before the product loop so the row exists when products are made to reference
            // it.
            medical_device.save();

            if (deviceData.optJSONArray("products") != null) {
                JSONArray productsJSON = deviceData.optJSONArray("products");
                int products_count = productsJSON.length();
                for (int j = 0; j < products_count; j++) {
                    JSONObject p = productsJSON.optJSONObject(j);
                    Product product = new Select().from(Product.class).where("db_id = ?", p.optLong("id")).executeSingle();
                    if (product != null) {
                        product.medicalDevice = medical_device;
                        product.save();
                    }
                }
            }
        }

    }

    /**
     * Builds "3,7," from ids [3, 7], trims it to "3,7" and deletes every device whose db_id is not
     * in that list. An empty list leaves ids empty, so nothing is deleted and an empty response
     * cannot clear the table.
     */
    public void purgeInvalidMedicalDevices(List<Long> devices_ids) {
        Iterator<Long> iterator = devices_ids.iterator();
        String ids = "";
        while (iterator.hasNext()) {
            ids += iterator.next() + ",";
        }
        if (!ids.isEmpty()) {
            ids = ids.substring(0, ids.lastIndexOf(","));
            new Delete().from(MedicalDevice.class).where("db_id NOT IN (" + ids + ")").execute();
        }
    }

    /**
     * Callback for shareMedicalDevice; each share request ends in one of these two methods.
     */
    public interface OnShareMedicalDeviceListener {

        void onShared();

        void onFailedToShare();
    }
}

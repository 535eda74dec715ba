package fr.telbezo.ipansement.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * DataStoreFactory is a wrapper for Shared Preferences class to facilitate its usage.<br>
 * The main advantages are :
 * <ul>
 * <li><b>Cache</b> : data stored can be easily accessed without having to pass by the Preference Manager and pass keys.</li>
 * <li><b>Delayed synchronization</b> : data is written to the DataStore engine shortly after being set</li>
 * </ul>
 */

public class DataStoreFactory {
    private SharedPreferences dataStore = null;
    private String dataStoreName;
    private HashMap<String, String> hashStore = new HashMap<String, String>();

    boolean syncRequest;
    private String label;

    /**
     * Instantiate this Data Store Factory with context, a datastore's name and a detailed label to show
     * on log window within DDMS.
     *
     * @param context       current Context.
     * @param dataStoreName Instruct Data Store Factory the name of database used for storing information.
     * @param label         a detailed label of the Data Store, used in the log. E.g:
     *                      Persistence for Fruits, Persistence for Vegetables and so on.
     */
    public DataStoreFactory(Context context, String dataStoreName, String label) {
        this.dataStoreName = dataStoreName;
        this.label = label;
        dataStore = context.getSharedPreferences(dataStoreName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // The cache is filled before any get, so values already on disk can be read right after
        // construction.
        syncStoreToMemory();
        Log.w("DataStoreFactory", "-" + label + "- DataStore initialized");
    }

    /**
     * Synchronize already stored data from Data Store Manager to class global Hash Map. <br>
     * This will help Data Store Factory to optimize sets and gets operations.<br>
     * The global Hash Map is filled automatically any time the class is instantiated within your activity/service.
     */
    public void syncStoreToMemory() {
        hashStore.clear();
        // getAll returns values of any stored type; this cast expects every entry to be a String,
        // as dataStoreSet writes them.
        hashStore.putAll((Map<? extends String, ? extends String>) dataStore.getAll());
    }

    /**
     * <ul>
     * <li>1. Insert / Set data into a global Hash Map</li>
     * <li>2. Schedule a synchronization of the Hash Map with the Data Store</li>
     * <li>3. Put data into Data Store Engine</li>
     * </ul>
     *
     * @param key  Key to be stored
     * @param data Data to be stored
     */
    public void dataStoreSet(String key, String data) {
        if (dataStore != null) {
            // The cache is updated at once, so dataStoreGet sees the new value before the delayed
            // write reaches disk.
            hashStore.put(key, data);
        }
        // Each set schedules its own write, so several sets within 250 ms each rewrite the whole
        // map.
        syncMemoryToStore();
        Log.d("DataStoreFactory", "-" + label + "- #Datastore : set key " + key + " with data " + data);
    }

    /**
     * Replace the content of the Data Store engine with the global Hash Map after a 250 milliseconds delay.
     */
    private void syncMemoryToStore() {
        // new Handler() binds to the calling thread's Looper, so sets must come from a thread that
        // has one, usually the main thread. The write then runs on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dataStore != null) {
                    Log.d("DataStoreFactory", "-" + label + "- #Datastore : Synchronizing data with " + dataStoreName);
                    SharedPreferences.Editor edit = dataStore.edit();
                    // Clearing first makes the store an exact copy of the map, so keys on disk
                    // that are missing from the map are deleted.
                    edit.clear();
                    for (String key : hashStore.keySet()) {
                        edit.putString(key, hashStore.get(key));
                    }
                    edit.apply();
                    Log.d("DataStoreFactory", "-" + label + "- #Datastore : Sync done");
                    syncRequest = false;
                }
            }
        }, 250);
    }

    /**
     * Get data from your Data Store database
     *
     * @param key initially used during your insertions (set)
     * @return Returns data stored in format String.
     */
    public String dataStoreGet(String key) {
        // Reads only the in-memory map and returns null for an unknown key. Changes written to the
        // file elsewhere show up only after syncStoreToMemory.
        return hashStore.get(key);
    }

}

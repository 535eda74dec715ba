package fr.telbezo.ipansement.listeners;

import android.app.Dialog;

public interface WoundStateListener {
    /**
     * Passes the four tissue percentages together with the dialog that produced them.
     */
    void onStateChanged(Dialog dialog, double budding_percent, double fibrin_percent, double epithelialisation_percent, double necrosis_percent);
}

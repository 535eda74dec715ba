package fr.telbezo.ipansement.listeners;

import android.app.Dialog;

public interface WoundStateListener {
    /**
     * Passes four values together with the dialog that produced them.
     */
    void onStateChanged(Dialog dialog, double n, double r, double g, double o);
}

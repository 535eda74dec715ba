/*
 * Single callback handing a chosen Practician to the listener together with a Dialog.
 */
package fr.telbezo.ipansement.listeners;

import android.app.Dialog;

import fr.telbezo.ipansement.models.Practician;

public interface PracticianSelectionListener {
    void onPracticianSelected(Dialog dialog, Practician practician);
}

/*
 * Single callback passing a Dialog and one double value when it changes.
 */
package fr.telbezo.ipansement.listeners;

import android.app.Dialog;

public interface SizeSpinnerListener {
    void onSizeChanged(Dialog dialog, double value);
}

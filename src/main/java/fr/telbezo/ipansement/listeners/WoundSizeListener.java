/*
 * Single callback passing a Dialog with length, width and depth as doubles.
 */
package fr.telbezo.ipansement.listeners;

import android.app.Dialog;

public interface WoundSizeListener {
    void onSizeChanged(Dialog dialog, double length, double width, double depth);
}

/*
 * Two callbacks: success hands over a File, failure passes nothing at all.
 */
package fr.telbezo.ipansement.listeners;

import java.io.File;

public interface FileRequestListener {
    public void onRequestCompleted(File file);
    public void onRequestFailed();
}

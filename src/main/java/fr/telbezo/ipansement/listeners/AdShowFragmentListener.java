/*
 * Declares one no-argument callback, showAdNow, with no result or data.
 */
package fr.telbezo.ipansement.listeners;

public interface AdShowFragmentListener {
    void showAdNow();
}

/*
 * Declares one callback, onEnded, taking no arguments and returning nothing.
 */
package fr.telbezo.ipansement.listeners;

public interface OperationListener {
    void onEnded();
}

/*
 * Two outcomes: completion without data, or failure carrying an error string.
 */
package fr.telbezo.ipansement.listeners;

public interface UpdateListener {
	public void onUpdateCompleted();
	public void onUpdateFailed(String error);
}

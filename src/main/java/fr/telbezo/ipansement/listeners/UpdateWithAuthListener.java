/*
 * Three outcomes: completion, failure with error text, or authentication failure, none with data.
 */
package fr.telbezo.ipansement.listeners;

public interface UpdateWithAuthListener {
	public void onUpdateCompleted();
	public void onUpdateFailed(String error);
	public void onAuthenticationFailed();
}

package fr.telbezo.ipansement.listeners;

import android.app.Dialog;

public interface ProductAddedListener {
	/**
	 * Name, format and ACL code arrive as text, and the quantity as an int.
	 */
	public void onProductAdded(Dialog dialog, String name, String format,
			String acl, int quantity);
}

package fr.telbezo.ipansement.listeners;

import android.app.Dialog;

public interface ProductAddedListener {
	/**
	 * Quantity arrives as text, and the product id is an int here.
	 */
	public void onProductAdded(Dialog dialog, String format, String ean,
			String quantity, int Productid);
}

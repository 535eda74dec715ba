/*
 * Single callback handing a Product to the listener together with a Dialog.
 */
package fr.telbezo.ipansement.listeners;

import android.app.Dialog;

import fr.telbezo.ipansement.models.Product;

public interface ProductSelectionListener {
	public void onProductSelected(Dialog dialog, Product product);
}

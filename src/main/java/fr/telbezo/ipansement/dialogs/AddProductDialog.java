package fr.telbezo.ipansement.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.listeners.ProductAddedListener;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for one prescription row: the product name (suggested from the catalogue, free text
 * allowed), its format and EAN picked from the catalogue formats of that name, and the quantity.
 * On Ok the listener gets (dialog, name, format, acl, quantity); a quantity of 0 is passed as is.
 */
public class AddProductDialog extends DialogFragment {

    InputMethodManager imm;
    AutoCompleteTextView name;
    Spinner formats;
    TextView txtFormat;
    EditText quantity;
    List<Format> formatList = new ArrayList<>();
    ProductAddedListener listener;
    String productName, format, acl;
    int quantityValue;

    public static AddProductDialog newInstance(ProductAddedListener l, String name, String format, String acl, int quantity){
        AddProductDialog dialog = new AddProductDialog();
        dialog.listener = l;
        dialog.productName = name;
        dialog.format = format;
        dialog.acl = acl;
        dialog.quantityValue = quantity;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_product, null);

        name = v.findViewById(R.id.editProductName);
        formats = v.findViewById(R.id.spinnerFormat);
        txtFormat = v.findViewById(R.id.txtFormat);
        quantity = v.findViewById(R.id.editQuantity);

        List<String> names = new ArrayList<>();
        for (Product p : App.appController.productController.getAllProducts()) {
            names.add(p.name);
        }
        name.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, names));
        name.setThreshold(1);

        name.setText(productName);
        quantity.setText(String.valueOf(quantityValue));
        loadFormats();
        // The row's own format stays selected when the catalogue has it.
        for (int i = 0; i < formatList.size(); i++) {
            if (formatList.get(i).format != null && formatList.get(i).format.equals(format)) {
                formats.setSelection(i);
            }
        }

        // Attached after the prefill, so that editing a row keeps its format until the name changes.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                loadFormats();
                if (formatList.isEmpty()) {
                    // A name outside the catalogue has no known format or EAN.
                    format = "";
                    acl = "";
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.setNegativeButton("Retour", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!formatList.isEmpty()) {
                    Format f = formatList.get(formats.getSelectedItemPosition());
                    format = f.format;
                    acl = f.acl;
                }
                String q = quantity.getText().toString().trim();
                int qty = TextUtils.isEmpty(q) ? 0 : Integer.parseInt(q);
                listener.onProductAdded(getDialog(), name.getText().toString().trim(), format, acl, qty);
            }
        });
        builder.setTitle("Produit");
        builder.setView(v);

        final Dialog d = builder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                }
            }
        });
        return d;
    }

    /**
     * Fills the format picker with the catalogue formats of the typed name, hidden when there are none.
     */
    private void loadFormats() {
        formatList.clear();
        formatList.addAll(App.appController.productController.queryProductFormatsByName(name.getText().toString().trim()));
        List<String> labels = new ArrayList<>();
        for (Format f : formatList) {
            labels.add(f.format + " (EAN " + f.acl + ")");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formats.setAdapter(adapter);
        int visibility = formatList.isEmpty() ? View.GONE : View.VISIBLE;
        formats.setVisibility(visibility);
        txtFormat.setVisibility(visibility);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreated by the system (e.g. after a rotation), it no longer has its listener, so it closes.
        if (listener == null)
            dismiss();
    }
}

/*
 * Screen for editing the care done on one wound, working on the temporary WoundDocument held by
 * the patient controller. onCreate fills the widgets from that document and sets listeners. The
 * product pickers replace the products and reload their format spinners, and the actions dialog
 * rewrites the WoundAction rows straight away. The validate menu item copies the remaining widget
 * values back into the document and saves it. setEditableStatus runs last in onCreate and disables
 * every input when the document's author differs from the current user.
 */
package fr.telbezo.ipansement.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.dialogs.SearchDialog;
import fr.telbezo.ipansement.listeners.ProductSelectionListener;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.models.WoundAction;
import fr.telbezo.ipansement.models.WoundDocument;

import java.util.ArrayList;
import java.util.List;

public class PatientWoundCareActivity extends AppCompatActivity {

	/**
	 * Used to hide the soft keyboard on up-navigation, on validate and in onStop; each use checks
	 * it for null first.
	 */
	InputMethodManager imm;

	RelativeLayout btnProduct;
	RelativeLayout btnProduct2;

	TextView productName;
	TextView productLabo;

	TextView productName2;
	TextView productLabo2;
	TextView txtFormat;
	TextView txtFormat2;
	EditText contentionEdit;

	/**
	 * Format choices for the first product's spinner. The adapter is created empty and filled only
	 * from queryProductFormats results.
	 */
	ArrayAdapter<CharSequence> adapter;
	ArrayAdapter<CharSequence> adapter2;

	TextView txtContention;

	Switch contention;
	Spinner nettoyage;
	TextView selectedActions;
	Spinner format;
	Spinner format2;
	Spinner fixation;

	ArrayList<String> possibleActions;
	/**
	 * Rebuilt each time the actions dialog opens, with one flag per entry of possibleActions in
	 * the same order; saveWoundActions reads it by index.
	 */
	boolean[] checkedActions;

	/**
	 * The document every widget edits. Product picks and contention toggles write into it at once,
	 * while the other fields are copied in only on validate.
	 */
	WoundDocument wd;

	/**
	 * Holds this activity so the cleaning adapter can be created with it as the context.
	 */
	PatientWoundCareActivity self;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_care);
			Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("Soin effectué");

			ApplicationController.setActivityForAuth(this);

			// The toolbar_shading view is hidden only on API levels above KitKat, and only if the
			// layout contains it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				View vi = findViewById(R.id.toolbar_shading);
				if (vi != null)
					vi.setVisibility(View.GONE);
			}

			self = this;

			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			contention = (Switch) findViewById(R.id.switchContention);
			nettoyage = (Spinner) findViewById(R.id.spinnerNettoyage);
			selectedActions = (TextView) findViewById(R.id.selectedActions);
			format = (Spinner) findViewById(R.id.spinnerFormat);
			format2 = (Spinner) findViewById(R.id.spinnerFormatSecond);
			fixation = (Spinner) findViewById(R.id.spinnerFixation);

			btnProduct = (RelativeLayout) findViewById(R.id.btnProduct);
			btnProduct2 = (RelativeLayout) findViewById(R.id.btnProductSecond);
			productLabo = (TextView) findViewById(R.id.textProductLabo);
			productName = (TextView) findViewById(R.id.textProductName);
			productLabo2 = (TextView) findViewById(R.id.textProductLaboSecond);
			productName2 = (TextView) findViewById(R.id.textProductNameSecond);
			txtFormat = (TextView) findViewById(R.id.txtFormat);
			txtFormat2 = (TextView) findViewById(R.id.txtFormatSecond);
			txtContention =(TextView) findViewById(R.id.textContentionType);
			contentionEdit = (EditText) findViewById(R.id.editContentionType);

			wd = App.appController.patientController.getTempDocument();

			// A product name equal to the text "null" in any case is treated as missing, like a
			// real null. The format label and spinner are shown only when a name is present.
			if(wd.product != null && wd.product.name != null && !wd.product.name.equalsIgnoreCase("null")){
				productName.setText(wd.product.name);
				txtFormat.setVisibility(View.VISIBLE);
				format.setVisibility(View.VISIBLE);
			}else {
				txtFormat.setVisibility(View.GONE);
				format.setVisibility(View.GONE);
			}
			if (wd.product != null) {
				if(wd.product.laboratory != null && wd.product.laboratory.name != null && !wd.product.laboratory.name.equalsIgnoreCase("null")){
					productLabo.setText(wd.product.laboratory.name);
				}
			}


			if(wd.other_product != null && wd.other_product.name != null && !wd.other_product.name.equalsIgnoreCase("null")){
				productName2.setText(wd.other_product.name);
				txtFormat2.setVisibility(View.VISIBLE);
				format2.setVisibility(View.VISIBLE);
			}else {
				txtFormat2.setVisibility(View.GONE);
				format2.setVisibility(View.GONE);
			}

			if (wd.other_product != null) {
				if(wd.other_product.laboratory != null && wd.other_product.laboratory.name != null && !wd.other_product.laboratory.name.equalsIgnoreCase("null")){
					productLabo2.setText(wd.other_product.laboratory.name);
				}
			}

			contention.setChecked(wd.has_contention);

			//Cleaning
			ArrayList valuesCleaning = App.appController.userController.getWoundDocumentCleaning();
			// The list from getWoundDocumentCleaning is copied into a String array and cast, so it
			// must hold only strings.
			String[] cleanings = (String[]) valuesCleaning.toArray(new String[valuesCleaning.size()]);
			ArrayAdapter cleaningAdapter = new ArrayAdapter<CharSequence>(self,
					android.R.layout.simple_spinner_item, cleanings);
			cleaningAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			nettoyage.setAdapter(cleaningAdapter);

			// The stored cleaning value is trimmed and must equal an item's text exactly
			// (case-sensitive). If nothing matches, the spinner stays on its first item.
			if (wd.wound_cleaning != null) {
				for (int i=0; i < nettoyage.getAdapter().getCount(); i++) {
					if (wd.wound_cleaning.trim().equals(nettoyage.getAdapter().getItem(i).toString())) {
						nettoyage.setSelection(i);
						break;
					}
				}
			}

			//Actions
			possibleActions = App.appController.userController.getWoundDocumentActions();
			selectedActions.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PatientWoundCareActivity.this);
					builder.setTitle("Actions");
					String[] actions = possibleActions.toArray(new String[possibleActions.size()]);
					// The flags are built fresh from the WoundAction rows now in the database, so
					// unsaved ticks from a cancelled earlier dialog are dropped. Example:
					// possibleActions ["A","B"] with one stored row "b" gives [true,false],
					// because the match ignores case.
					checkedActions = new boolean[possibleActions.size()];
					List<WoundAction> assigned = new Select().from(WoundAction.class).where("wound_document_id = " + wd.getId()).execute();

					for (int i = 0; i < actions.length; i++) {
						String act = actions[i];
						for (WoundAction woundAction : assigned) {
							if (woundAction.action.equalsIgnoreCase(act)) {
								checkedActions[i] = true;
							}
						}
					}
					// The listener is empty because AlertDialog writes each tick into the
					// checkedActions array it was given, and saveWoundActions reads that array.
					builder.setMultiChoiceItems(actions, checkedActions, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {

						}
					});
					// Rows are rewritten only on OK; dismissing the dialog any other way leaves
					// the database unchanged.
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							saveWoundActions();
						}

					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			// Builds the comma-separated summary of stored actions, for example "A, C", or "Non
			// renseigné" when the document has none.
			String acts = "";
			for (WoundAction woundAction : new Select().from(WoundAction.class).where("wound_document_id = " + wd.getId()).<WoundAction>execute()) {
				if (acts.length() > 0) acts += ", ";
				acts += woundAction.action;
			}
			if (acts.length() == 0) selectedActions.setText("Non renseigné");
			else selectedActions.setText(acts);

			// Restores the stored fixation, using the same trimmed exact match as the cleaning
			// spinner.
			if (wd.fixation != null) {
				for (int i=0; i < fixation.getAdapter().getCount(); i++) {
					if (wd.fixation.trim().equals(fixation.getAdapter().getItem(i).toString())) {
						fixation.setSelection(i);
						break;
					}
				}
			}

			// The format adapters start empty and are filled below from the stored products, or
			// later when the user picks a product.
			adapter = new ArrayAdapter(PatientWoundCareActivity.this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			format.setAdapter(adapter);

			adapter2 = new ArrayAdapter(PatientWoundCareActivity.this, android.R.layout.simple_spinner_item);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			format2.setAdapter(adapter2);

			// This listener is registered after the first setChecked. Both setChecked calls set
			// the same value, so the listener does not run on open. That is why visibility is set
			// by hand further down.
			contention.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					wd.has_contention = isChecked;
					if(isChecked){
						txtContention.setVisibility(View.VISIBLE);
						contentionEdit.setVisibility(View.VISIBLE);
					}else{
						txtContention.setVisibility(View.GONE);
						contentionEdit.setVisibility(View.GONE);
					}
				}
				
			});

			contention.setChecked(wd.has_contention);

			if(!TextUtils.isEmpty(wd.contention_type) && !wd.contention_type.equalsIgnoreCase("null")){
				contentionEdit.setText(wd.contention_type);
			}

			// There is no else branch. When has_contention is false, the contention label and
			// field keep the visibility the layout gives them.
			if(wd.has_contention){
				txtContention.setVisibility(View.VISIBLE);
				contentionEdit.setVisibility(View.VISIBLE);
			}

			btnProduct.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On selection the first product is replaced in wd. Its formats are reloaded
					// with the first one selected, and a null laboratory shows "Non renseigné".
					SearchDialog.newInstance(new ProductSelectionListener() {
						@Override
						public void onProductSelected(Dialog dialog, Product product) {
							productName.setText(product.name);
							wd.product = product;
							if(product.laboratory != null){
								productLabo.setText(product.laboratory.name);
							}
							else{
								productLabo.setText("Non renseigné");
							}
							adapter.clear();

							List<Format> formats = App.appController.productController.queryProductFormats(product.db_id);

							// If the product has no formats the adapter stays empty, yet the
							// format spinner is still shown. Its selected item is then null, which
							// validation stores as format_name.
							if( !formats.isEmpty()) {
								for (Format format : formats) {
									adapter.add(format.format);
								}
								adapter.notifyDataSetChanged();
								format.setSelection(0);
							}
							txtFormat.setVisibility(View.VISIBLE);
							format.setVisibility(View.VISIBLE);
						}
					}
					).show(getSupportFragmentManager() , "SearchDial");
				}
			});

			btnProduct2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same flow as the first picker, but it writes other_product and fills
					// adapter2 and format2.
					SearchDialog.newInstance(new ProductSelectionListener() {
										  @Override
										  public void onProductSelected(Dialog dialog, Product other_product) {
											  productName2.setText(other_product.name);
											  wd.other_product = other_product;
											  if(other_product.laboratory != null){
												  productLabo2.setText(other_product.laboratory.name);
											  }
											  else{
												  productLabo2.setText("Non renseigné");
											  }
											  adapter2.clear();

											  List<Format> formats = App.appController.productController.queryProductFormats(other_product.db_id);
											  if( !formats.isEmpty()) {
												  for (Format format : formats) {
													  adapter2.add(format.format);
												  }
												  adapter2.notifyDataSetChanged();
												  format2.setSelection(0);
											  }
											  txtFormat2.setVisibility(View.VISIBLE);
											  format2.setVisibility(View.VISIBLE);
										  }
									  }
					).show(getSupportFragmentManager() , "SearchDial");
				}
			});

			// Reloads the formats of the stored first product and reselects format_name. For
			// example, a stored " Small " is trimmed to "Small" and matches the item "Small". With
			// no match, the spinner keeps its first entry.
			if (wd.product != null) {
				Log.d("PatientWoundCareAct", "product not Null => " + wd.product.name);
				adapter.clear();

				List<Format> formats = App.appController.productController.queryProductFormats(wd.product.db_id);
				if( !formats.isEmpty()) {

					for (Format format : formats) {
						adapter.add(format.format);
					}
					adapter.notifyDataSetChanged();

					if (wd.format_name != null) {
						for (int i=0; i < adapter.getCount(); i++) {
							if (wd.format_name.trim().equals(format.getAdapter().getItem(i).toString())) {
								format.setSelection(i);
								break;
							}
						}
					}
				}

			}

			// Same restoration for the second product, using other_format_name and format2.
			if (wd.other_product != null) {
				Log.d("PatientWoundCareAct", "product not Null => " + wd.other_product.name);
				adapter2.clear();

				List<Format> formats = App.appController.productController.queryProductFormats(wd.other_product.db_id);
				if( !formats.isEmpty()) {
					for (Format format : formats) {
						adapter2.add(format.format);
					}
					adapter2.notifyDataSetChanged();
					if (wd.other_format_name != null) {
						for (int i=0; i < adapter2.getCount(); i++) {
							if (wd.other_format_name.trim().equals(format2.getAdapter().getItem(i).toString())) {
								format2.setSelection(i);
								break;
							}
						}
					}
				}

			}
			// Called last, so the widgets are fully populated before any of them are disabled.
			setEditableStatus();

	}
		
		/**
		 * Deletes every WoundAction of the document, then inserts one row per ticked flag, in
		 * possibleActions order. It relies on checkedActions being the array built by the dialog
		 * and sized to possibleActions. Example: ["A","B","C"] with [true,false,true] saves A and
		 * C and shows "A, C".
		 */
		public void saveWoundActions() {
			new Delete().from(WoundAction.class).where("wound_document_id = " + wd.getId()).execute();
			
    		String acts = "";
			for (int i = 0; i < possibleActions.size() ; i++) {
				if (checkedActions[i]) {
					WoundAction newAction = new WoundAction();
					newAction.action = possibleActions.get(i);
					newAction.wound_document_id = wd.getId();
					newAction.save();
					if (acts.length() > 0) acts += ", ";
					acts += newAction.action;
				}
			}
			if (acts.length() == 0) selectedActions.setText("Non renseigné");
			else selectedActions.setText(acts);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_validate, menu);
			return true;
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			switch (item.getItemId()) {
			
			case android.R.id.home :
				if(imm != null && imm.isActive() && getWindow() != null && getWindow().getDecorView()!= null)
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				onBackPressed();
	            break;
			
			case R.id.action_validate :
				
				if(imm != null && imm.isActive() && getWindow() != null && getWindow().getDecorView()!= null)
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// A result of 0 means valid, and validateData as written always returns 0, so this
				// branch runs.
				if(validateData() == 0){
					//On sauvegarde les infos de la plaie concernée.
					wd.wound_cleaning = (String)nettoyage.getSelectedItem();
					wd.fixation = (String)fixation.getSelectedItem();
					wd.has_contention = contention.isChecked();
					wd.contention_type = contentionEdit.getText().toString().trim();
					wd.format_name = (String) format.getSelectedItem();
					wd.other_format_name = (String) format2.getSelectedItem();
					// The document is marked unsaved before the local save, and then the screen
					// closes.
					wd.saved = false;
					wd.save();
					finish();
				}else{
					//Afficher message....
					showWarning(validateData());
				}
	            break;
			}
			// After either handled case, the call still reaches the superclass and returns its
			// result.
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onBackPressed() {
			// finish() comes after super.onBackPressed(), and the custom slide transition is
			// applied after both.
			super.onBackPressed();
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.compress);
		}
		
		@Override
		public void onStop()
		{
			super.onStop();
			//Collapse Keyboard
			if(imm != null && imm.isActive() && getWindow() != null && getWindow().getDecorView()!= null)
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		@Override
		public void onPause() {
			super.onPause();
			// Paired with verifyStampTimer in onResume, so every pause is followed by a check,
			// made with this activity, when the screen comes back.
			App.setStampTimer();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			App.verifyStampTimer(this);
		}
		
		
		public void showWarning(int id){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Attention");

			builder.setPositiveButton("Ok", null);
			builder.show();
		}

		public void setEditableStatus() {
			// A null author leaves everything editable. Otherwise the author's db_id is compared
			// with App.usr.db_id, and any mismatch disables all inputs and both product buttons,
			// which makes the screen read-only.
			if (wd.author != null && wd.author.db_id != App.usr.db_id) {
				productName.setEnabled(false);
				productLabo.setEnabled(false);
				txtFormat.setEnabled(false);
				productName2.setEnabled(false);
				productLabo2.setEnabled(false);
				txtFormat2.setEnabled(false);
				txtContention.setEnabled(false);
				btnProduct.setEnabled(false);
				btnProduct2.setEnabled(false);
				contentionEdit.setEnabled(false);
				contention.setEnabled(false);
				nettoyage.setEnabled(false);
				format.setEnabled(false);
				fixation.setEnabled(false);
				format2.setEnabled(false);
				selectedActions.setEnabled(false);
			}

		}
		
		
		/**
		 * Returns 0 for valid input; onOptionsItemSelected treats any other value as an error code
		 * to warn about.
		 */
		public int validateData(){
			int errorType = 0;

			return errorType;
		}

}

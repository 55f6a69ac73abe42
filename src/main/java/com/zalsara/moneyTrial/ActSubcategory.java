/*
 * Edits one subcategory passed in the "datSubcategory" extra, inserting it when its rowid is below
 * 0 and otherwise updating it, and returns the saved record as RESULT_OK. The category sits on a
 * button that opens ActCategories in pick mode. Back is routed through the OK handler, so leaving
 * with Back saves. The options menu can delete the record after a confirmation.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class ActSubcategory extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

	private static final int MENU_HELP = Menu.FIRST;

	private static final int MENU_DELETE = Menu.FIRST + 1;

	private Intent intent;

	private DatSubcategory datSubcategory;
	// Set while the fields of datSubcategory hold an update that failed, so OK tries it again.
	private boolean unsaved;

	private EditText txtSubcategory;

	private EditText txtNote;

	private CheckBox chkObsolete;

	private Button cmdCategory;

	private Button cmdOk;

	private Button cmdCancel;

	private Resources res;

	private DialogInterface dlgDelete;

	/**
	 * Without a record the activity ends at once with RESULT_FIRST_USER + 1. The action only picks
	 * the title; whether OK inserts or updates depends on rowid alone. The obsolete box is ticked
	 * for any state above 0.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);
		this.intent = this.getIntent();
		this.res = this.getResources();
		final String action = this.intent.getAction();
		this.datSubcategory = (DatSubcategory) this.intent.getSerializableExtra("datSubcategory");
		if (this.datSubcategory == null) {
			this.setResult(Activity.RESULT_FIRST_USER + 1);
			this.finish();
			return;
		}
		if (action.equals(Intent.ACTION_INSERT)) {
			this.setTitle(Main.title + this.res.getString(R.string.newSubcategory));
		} else {
			this.setTitle(Main.title + this.res.getString(R.string.editSubcategory));
		}

		this.setContentView(R.layout.edit_subcategory);

		this.cmdCategory = (Button) this.findViewById(R.id.textCategory);
		this.cmdCategory.setText(this.datSubcategory.category);
		this.cmdCategory.setOnClickListener(this);
		
		this.txtSubcategory = (EditText) this.findViewById(R.id.textSubcategory);
		this.txtSubcategory.setText(this.datSubcategory.subcategory);

		this.txtNote = (EditText) this.findViewById(R.id.textNote);
		this.txtNote.setText(this.datSubcategory.note);

		this.chkObsolete = (CheckBox) this.findViewById(R.id.checkObsolete);
		this.chkObsolete.setChecked(this.datSubcategory.state > 0);

		this.cmdOk = (Button) this.findViewById(R.id.buttonOk);
		this.cmdOk.setOnClickListener(this);

		this.cmdCancel = (Button) this.findViewById(R.id.buttonCancel);
		this.cmdCancel.setOnClickListener(this);

        // A category picked before the activity was recreated is put back from the bundle,
        // overriding the record's value on the button.
        if(savedInstanceState!=null){
    		this.cmdCategory.setText(savedInstanceState.getString("category"));    	
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    outState.putString("category", this.cmdCategory.getText().toString());
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem mi;

		mi = menu.add(0, MENU_HELP, 0, R.string.help);
		mi.setShortcut('1', 'h');
		mi.setIcon(android.R.drawable.ic_menu_help);
		mi = menu.add(0, MENU_DELETE, 0, R.string.removeSubcategory);
		mi.setShortcut('2', 's');
		mi.setIcon(android.R.drawable.ic_menu_delete);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE:
			this.dlgDelete = new AlertDialog.Builder(ActSubcategory.this).setTitle(this.res.getString(R.string.deleteConfirmationTitle) + " " + this.datSubcategory.subcategory)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationSubcategory).setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this).setCancelable(false).show();
			break;
		case MENU_HELP:
			Main.showHelp(this, "ActSubcategory");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * OK validates, saves if needed and finishes; it stays open on an empty name or a database
	 * error.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
		    this.onClick(this.cmdOk);
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A confirmed delete ends with RESULT_CANCELED, so the caller still reloads its list; a
	 * non-zero return keeps the editor open with an error.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == this.dlgDelete) {
			if (Main.db.deleteSubcategory(this.datSubcategory) != 0) {
				Main.showMessage(this, R.string.errorDb, R.string.msgRemoveSubcategory);
			} else {
				this.setResult(Activity.RESULT_CANCELED);
				this.finish();
			}
		}
	}
	
	@Override
	public void onClick(final View v) {
		int showMsg = 0;

		if (v == this.cmdOk) {
			final String category = this.cmdCategory.getText().toString().trim();
			final String subcategory = this.txtSubcategory.getText().toString().trim();
			final String note = this.txtNote.getText().toString().trim();
			// Only 0 or 1 is written. A stored state above 1 shows as ticked and becomes 1 on OK,
			// and that counts as a change.
			final int state = (this.chkObsolete.isChecked() ? 1 : 0);
			if (subcategory.length() == 0) {
				Toast.makeText(this, R.string.msgSubcategory, Toast.LENGTH_LONG).show();
				this.txtSubcategory.requestFocus();
				return;

			}
			int rc = 0;
			// An update runs only when unsaved is set or a field differs. With no change, rc and
			// showMsg stay 0, so the record is returned as RESULT_OK with no database call and no
			// toast. Example: an unchanged record with the obsolete box newly ticked gives state 1
			// against 0, so updateSubcategory runs.
			if (this.datSubcategory.rowid < 0) {
				this.datSubcategory.category = category;
				this.datSubcategory.subcategory = subcategory;
				this.datSubcategory.note = note;
				this.datSubcategory.state = state;
				rc = Main.db.insertSubcategory(this.datSubcategory);
				showMsg = R.string.msgSubcategoryInserted;
			} else if (this.unsaved || !this.datSubcategory.category.equals(category) || !this.datSubcategory.subcategory.equals(subcategory) || !this.datSubcategory.note.equals(note) || this.datSubcategory.state != state) {
				this.datSubcategory.category = category;
				this.datSubcategory.subcategory = subcategory;
				this.datSubcategory.note = note;
				this.datSubcategory.state = state;
				rc = Main.db.updateSubcategory(this.datSubcategory);
				// The record now equals the form, so after a failure only unsaved makes the next
				// OK try again.
				this.unsaved = rc != 0;
				showMsg = R.string.msgSubcategoryUpdated;
			}
			// Codes: 0 success, DB_ERROR_CONSTRAINT save failed, DB_ERROR_FULL database full, anything
			// else shows Database.lastError.
			switch (rc) {
				case 0:
					if (showMsg > 0) {
						Toast.makeText(this, showMsg, Toast.LENGTH_SHORT).show();
					}
					// The launching intent doubles as the result and carries the record with the
					// values just stored.
					this.intent.putExtra("datSubcategory", this.datSubcategory);
					this.setResult(Activity.RESULT_OK, this.intent);
					this.finish();
					break;
				case Database.DB_ERROR_CONSTRAINT:
					Main.showMessage(this, R.string.errorDb, R.string.msgSaveSubcategory);
					break;
				case Database.DB_ERROR_FULL:
					Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
					break;
				default:
					Main.showMessage(this, this.res.getString(R.string.errorDb), this.res.getString(R.string.msgDbError) + Database.lastError);
					break;
			}
			return;
		}

		if (v == this.cmdCancel) {
			// RESULT_FIRST_USER + 2 differs from the RESULT_CANCELED sent after a delete, so
			// callers can tell the two apart.
			this.setResult(Activity.RESULT_FIRST_USER + 2);
			this.finish();
			return;
		}

		if (v == this.cmdCategory) {
			final Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(this.getBaseContext(), ActCategories.class.getName());
			// Main.REQUEST_CODE_CATEGORY is matched in onActivityResult. The picked category changes
			// only the button and is stored when OK is pressed.
			intent.putExtra("category", this.cmdCategory.getText());
			this.startActivityForResult(intent, Main.REQUEST_CODE_CATEGORY);
		}
	}

	/**
	 * Only RESULT_OK from the category pick with a non-null "datCategory" changes the button; any
	 * other result leaves it as it was.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == Main.REQUEST_CODE_CATEGORY) {
				final DatCategory datCategory = (DatCategory) data.getSerializableExtra("datCategory");
				if (datCategory != null) {					
					this.cmdCategory.setText(datCategory.category);
				}
			}
		}
	}
}

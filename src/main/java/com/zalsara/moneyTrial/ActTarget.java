/*
 * Edits one target passed in the "datTarget" extra, inserting it when its rowid is below 0 and
 * otherwise updating it, and returns the saved record as RESULT_OK. The state field is a bit set
 * shown as two checkboxes, and the currency sits on a button that opens ActCurrencies in pick
 * mode. Back is routed through the OK handler, so leaving with Back saves. The options menu can
 * delete the record after a confirmation.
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

public class ActTarget extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

	private static final int MENU_HELP = Menu.FIRST;

	private static final int MENU_DELETE = Menu.FIRST + 1;

	private Intent intent;

	private DatTarget datTarget;
	// Set while the fields of datTarget hold an update that failed, so OK tries it again.
	private boolean unsaved;

	private EditText txtTarget;

	private EditText txtNote;

	private CheckBox chkObsolete;

	private CheckBox chkTransfer;

	private Button cmdCurrency;

	private Button cmdOk;

	private Button cmdCancel;

	private Resources res;

	private DialogInterface dlgDelete;

	/**
	 * Without a record the activity ends with RESULT_FIRST_USER + 1. Bit 1 of state drives the
	 * obsolete box and bit 2 the transfer box: state 3 ticks both, state 2 only transfer.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);
		this.intent = this.getIntent();
		this.res = this.getResources();
		final String action = this.intent.getAction();
		this.datTarget = (DatTarget) this.intent.getSerializableExtra("datTarget");
		if (this.datTarget == null) {
			this.setResult(Activity.RESULT_FIRST_USER + 1);
			this.finish();
			return;
		}
		if (action.equals(Intent.ACTION_INSERT)) {
			this.setTitle(Main.title + this.res.getString(R.string.newTarget));
		} else {
			this.setTitle(Main.title + this.res.getString(R.string.editTarget));
		}

		this.setContentView(R.layout.edit_target);

		this.txtTarget = (EditText) this.findViewById(R.id.textTarget);
		this.txtTarget.setText(this.datTarget.target);

		this.txtNote = (EditText) this.findViewById(R.id.textNote);
		this.txtNote.setText(this.datTarget.note);
		
		this.chkObsolete = (CheckBox) this.findViewById(R.id.checkObsolete);
		this.chkObsolete.setChecked((this.datTarget.state & 1) != 0);

		this.chkTransfer = (CheckBox) this.findViewById(R.id.checkTransfer);
		this.chkTransfer.setChecked((this.datTarget.state & 2) != 0);

		this.cmdCurrency = (Button) this.findViewById(R.id.textCurrency);
		this.cmdCurrency.setText(this.datTarget.currency);
		this.cmdCurrency.setOnClickListener(this);
		
		this.cmdOk = (Button) this.findViewById(R.id.buttonOk);
		this.cmdOk.setOnClickListener(this);

		this.cmdCancel = (Button) this.findViewById(R.id.buttonCancel);
		this.cmdCancel.setOnClickListener(this);

		// The currency is shown on a button, so it is kept in the bundle under "currency".
		if (savedInstanceState != null) {
			this.cmdCurrency.setText(savedInstanceState.getString("currency"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("currency", this.cmdCurrency.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem mi;

		mi = menu.add(0, MENU_HELP, 0, R.string.help);
		mi.setShortcut('1', 'h');
		mi.setIcon(android.R.drawable.ic_menu_help);
		mi = menu.add(0, MENU_DELETE, 0, R.string.removeTarget);
		mi.setShortcut('2', 's');
		mi.setIcon(android.R.drawable.ic_menu_delete);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE:
			this.dlgDelete = new AlertDialog.Builder(ActTarget.this).setTitle(this.res.getString(R.string.deleteConfirmationTitle) + " " + this.datTarget.target)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationTarget).setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this).setCancelable(false).show();
			break;
		case MENU_HELP:
			Main.showHelp(this, "ActTarget");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * OK validates, saves if needed and finishes; the editor stays open on an empty target or a
	 * database error.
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
	 * A confirmed delete ends with RESULT_CANCELED rather than RESULT_OK; a non-zero return from
	 * deleteTarget keeps the editor open with an error.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == this.dlgDelete) {
			if (Main.db.deleteTarget(this.datTarget) != 0) {
				Main.showMessage(this, R.string.errorDb, R.string.msgRemoveTarget);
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
			final String target = this.txtTarget.getText().toString().trim();
			final String note = this.txtNote.getText().toString().trim();
			final String currency = this.cmdCurrency.getText().toString();
			// Transfer adds 2 and obsolete adds 1, so both ticked give 3. Other bits of the stored
			// state are dropped, so a state of 4 becomes 0 and the comparison below sees a change.
			final int state = (this.chkTransfer.isChecked() ? 2 : 0) + (this.chkObsolete.isChecked() ? 1 : 0);
			
			if (target.length() == 0) {
				Toast.makeText(this, R.string.msgTarget, Toast.LENGTH_LONG).show();
				this.txtTarget.requestFocus();
				return;

			}
			int rc = 0;
			// An update runs only when unsaved is set or the target, note, currency or state
			// differs. Otherwise rc stays 0, no toast is shown, and the unchanged record is
			// returned as RESULT_OK. Example: picking another currency alone makes currency.equals
			// fail, so updateTarget runs.
			if (this.datTarget.rowid < 0) {
				this.datTarget.target = target;
				this.datTarget.note = note;
				this.datTarget.currency = currency;
				this.datTarget.state = state;
				rc = Main.db.insertTarget(this.datTarget);
				showMsg = R.string.msgTargetInserted;
			} else if (this.unsaved || !this.datTarget.target.equals(target) || !this.datTarget.note.equals(note) || !this.datTarget.currency.equals(currency) || this.datTarget.state != state) {
				this.datTarget.target = target;
				this.datTarget.note = note;
				this.datTarget.currency = currency;
				this.datTarget.state = state;
				rc = Main.db.updateTarget(this.datTarget);
				// The record now matches the form, so after a failure only unsaved makes the next
				// OK try again.
				this.unsaved = rc != 0;
				showMsg = R.string.msgTargetUpdated;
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
					this.intent.putExtra("datTarget", this.datTarget);
					this.setResult(Activity.RESULT_OK, this.intent);
					this.finish();
					break;
				case Database.DB_ERROR_CONSTRAINT:
					Main.showMessage(this, R.string.errorDb, R.string.msgSaveTarget);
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
			// RESULT_FIRST_USER + 2 differs from both RESULT_OK and the RESULT_CANCELED sent after
			// a delete.
			this.setResult(Activity.RESULT_FIRST_USER + 2);
			this.finish();
			return;
		}
		if (v == this.cmdCurrency) {
			// Pick currency
			final Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(this.getBaseContext(), ActCurrencies.class.getName());
			intent.putExtra("currency", this.cmdCurrency.getText());
			// Main.REQUEST_CODE_CURRENCY is matched in onActivityResult. The picked currency is
			// written to the record only when OK is pressed.
			this.startActivityForResult(intent, Main.REQUEST_CODE_CURRENCY);
		}
	}

	/**
	 * Only RESULT_OK from the currency pick carrying a non-null "datCurrency" changes the button;
	 * any other result keeps the current text.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == Main.REQUEST_CODE_CURRENCY) {
				final DatCurrency datCurrency = (DatCurrency) data.getSerializableExtra("datCurrency");
				if (datCurrency != null) {					
					this.cmdCurrency.setText(datCurrency.currency);
				}
			}
		}
	}
}

/*
 * Edits a single currency rate record passed in the "datCurrencyRate" extra, with buttons for the
 * from currency, the to currency and the date, and a decimal field for the rate. OK validates the
 * screen fields and copies them into the record. It then inserts the record when rowid is negative
 * or updates it when something changed, and returns it to the caller with RESULT_OK. Toggle swaps
 * the two currencies and replaces the rate with its reciprocal. The currency buttons open the
 * ActCurrencies picker, whose result refills the button text. The menu's delete finishes with
 * RESULT_CANCELED.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

public class ActCurrencyRate extends Activity implements
		View.OnClickListener, DialogInterface.OnClickListener,
		DatePickerDialog.OnDateSetListener {

	private Button cmdFrom;
	private Button cmdTo;
	private Button cmdDate;
	private EditText txtRate;
	private Button cmdOk;
	private Button cmdToggle;
	private Button cmdCancel;
	private Resources res;
	/**
	 * Chosen date in the form year * 10000 + month * 100 + day, kept apart from
	 * datCurrencyRate.fromDate until OK copies it over.
	 */
	private int date;
	/**
	 * The launching intent, reused on success to carry the edited record back as the result.
	 */
	private Intent intent;
	private DatCurrencyRate datCurrencyRate;
	// Set while the fields of datCurrencyRate hold an update that failed, so OK tries it again.
	private boolean unsaved;

	private static final int MENU_HELP = Menu.FIRST;

	private static final int MENU_DELETE = Menu.FIRST + 1;

	/**
	 * Last delete confirmation shown; onClick(DialogInterface, int) compares against it by
	 * identity to tell that the Yes button came from this dialog.
	 */
	private DialogInterface dlgDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Main.setTheme(this);

		intent = getIntent();

		// Get resources
		res = getResources();

		String action = intent.getAction();

		datCurrencyRate = (DatCurrencyRate) intent
				.getSerializableExtra("datCurrencyRate");
		// With no record to edit there is nothing to show, so the caller gets RESULT_NOTFOUND
		// before any layout is set.
		if (datCurrencyRate == null) {
			setResult(Main.RESULT_NOTFOUND);
			finish();
			return;
		}

		if (action.equals(Intent.ACTION_INSERT)) {
			setTitle(Main.title + res.getString(R.string.newCurrencyRate));
		} else {
			setTitle(Main.title + res.getString(R.string.editCurrencyRate));
		}
		setContentView(R.layout.edit_currency_rate);

		cmdFrom = (Button) findViewById(R.id.textFrom);
		cmdFrom.setText(datCurrencyRate.fromCurrency);
		cmdFrom.setOnClickListener(this);

		cmdTo = (Button) findViewById(R.id.textTo);
		cmdTo.setText(datCurrencyRate.toCurrency);
		cmdTo.setOnClickListener(this);

		cmdDate = (Button) findViewById(R.id.textDate);
		cmdDate.setText(Format.formatDate(datCurrencyRate.fromDate));
		cmdDate.setOnClickListener(this);
		date = datCurrencyRate.fromDate;

		txtRate = (EditText) findViewById(R.id.textRate);
		// A zero rate shows as an empty field, so a new record opens blank instead of showing 0.
		txtRate.setText((datCurrencyRate.rate == 0) ? "" : Format
				.formatDecimal(datCurrencyRate.rate, datCurrencyRate.scale));
		txtRate.setKeyListener(InputDecimal.getInstance());

		// Buttons
		cmdOk = (Button) findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);

		cmdToggle = (Button) findViewById(R.id.buttonToggle);
		cmdToggle.setOnClickListener(this);

		cmdCancel = (Button) findViewById(R.id.buttonCancel);
		cmdCancel.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu items
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h')
				.setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_DELETE, 0, R.string.removeCurrencyRate).setShortcut(
				'2', 's').setIcon(android.R.drawable.ic_menu_delete);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_HELP:
			// Help
			Main.showHelp(this, "ActCurrencyRate");
			break;

		case MENU_DELETE:
			// Delete currency rate
			dlgDelete = new AlertDialog.Builder(this)
					.setTitle(
							res.getString(R.string.deleteConfirmationTitle)
									+ " " + datCurrencyRate.fromCurrency)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.deleteConfirmCurrencyRate)
					.setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this)
					.setCancelable(false).show();

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back goes through the OK path, so leaving the screen saves the edit. Returning true
			// suppresses the default finish, so invalid input keeps the screen open with its
			// toast.
			onClick(cmdOk);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * DialogInterface.OnClickListener
	 */
	public void onClick(DialogInterface dialog, int which) {

		if (dialog == dlgDelete) {
			if (Main.db.deleteCurrencyRate(datCurrencyRate) != 0) {
				// Error
				Main.showMessage(this, R.string.errorDb,
						R.string.msgRemoveCurrencyRate);

			} else {
				// Deletion reports RESULT_CANCELED, which the rates list treats like RESULT_OK and
				// reloads on.
				setResult(RESULT_CANCELED);
				finish();
			}

		}
	}

	/**
	 * OnClickListener
	 */
	public void onClick(View v) {
		// Save changes
		if (v == cmdOk) {
			String strFrom = cmdFrom.getText().toString().trim();
			String strTo = cmdTo.getText().toString().trim();
			String strRate = txtRate.getText().toString().trim();
			// An empty field yields 0, so an empty rate and a zero rate both fail the rate check
			// below.
			long rate = (strRate.length() > 0) ? Format.parseDecimal(strRate,
					datCurrencyRate.scale) : 0;

			// Field validation
			if (strFrom.length() == 0) {
				// Empty currency
				Toast.makeText(this, R.string.msgCurrency, Toast.LENGTH_LONG)
						.show();
				cmdFrom.requestFocus();
				return;
			}
			if (strTo.length() == 0) {
				// Empty currency
				Toast.makeText(this, R.string.msgCurrency, Toast.LENGTH_LONG)
						.show();
				cmdTo.requestFocus();
				return;
			}
			if (rate == 0) {
				// Invalid rate
				Toast.makeText(this, R.string.msgCurrencyRate,
						Toast.LENGTH_LONG).show();
				txtRate.requestFocus();
				return;
			}

			// Check if there are any changes
			boolean equal = (datCurrencyRate.rowid >= 0) && !unsaved
					&& datCurrencyRate.fromCurrency.equals(strFrom)
					&& datCurrencyRate.toCurrency.equals(strTo)
					&& (datCurrencyRate.fromDate == date)
					&& (datCurrencyRate.rate == rate);

			// The record is overwritten before the write, so after a failed update its fields
			// already match the inputs; unsaved keeps the next OK from treating that record as
			// unchanged and skipping the retry.
			datCurrencyRate.fromCurrency = strFrom;
			datCurrencyRate.toCurrency = strTo;
			datCurrencyRate.fromDate = date;
			datCurrencyRate.rate = rate;

			// Save currency rate
			int error = 0;
			int msgId = 0;

			// An unchanged existing record skips the database call. error and msgId stay 0, so no
			// toast is shown, but RESULT_OK is still returned.
			if (datCurrencyRate.rowid < 0) {
				// Insert
				error = Main.db.insertCurrencyRate(datCurrencyRate);
				msgId = R.string.msgCurrencyRateInserted;
			} else if (!equal) {
				// Update
				error = Main.db.updateCurrencyRate(datCurrencyRate);
				unsaved = error != 0;
				msgId = R.string.msgCurrencyRateUpdated;
			}

			// DB_ERROR_CONSTRAINT means the write failed and DB_ERROR_FULL means the database is
			// full. Any other nonzero code shows Database.lastError.
			switch (error) {
			case 0:
				// SUCCESSFUL
				if (msgId > 0) {
					Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
				}
				// The changed record goes back in the same intent under the key it arrived with.
				intent.putExtra("datCurrencyRate", datCurrencyRate);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;

			case Database.DB_ERROR_CONSTRAINT:
				// WRITE
				Main.showMessage(this, R.string.errorDb,
						R.string.msgSaveCurrencyRate);
				break;

			case Database.DB_ERROR_FULL:
				// FULL
				Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
				break;

			default:
				// OTHER ERROR
				Main.showMessage(this, res.getString(R.string.errorDb), res
						.getString(R.string.msgDbError)
						+ Database.lastError);
				break;
			}
		}

		if (v == cmdToggle) {

			String strFrom = cmdFrom.getText().toString().trim();
			String strTo = cmdTo.getText().toString().trim();
			String strRate = txtRate.getText().toString().trim();
			long rate = (strRate.length() > 0) ? Format.parseDecimal(strRate,
					datCurrencyRate.scale) : 0;
			if (rate != 0) {
				// Fixed-point reciprocal using integer division, which truncates. For example,
				// with a scaleFactor of 10000 and a parsed rate of 25000, the result is 100000000
				// / 25000 = 4000. A rate of 0 is left at 0 and shows as an empty field.
				rate = datCurrencyRate.scaleFactor * datCurrencyRate.scaleFactor
						/ rate;
			}
			// Only the screen fields swap; datCurrencyRate stays as it was until OK copies the
			// fields into it.
			cmdTo.setText(strFrom);
			cmdFrom.setText(strTo);
			txtRate.setText((rate == 0) ? "" : Format.formatDecimal(rate,
					datCurrencyRate.scale));
		}

		// Cancel edition
		if (v == cmdCancel) {
			// CANCEL
			setResult(Main.RESULT_NOREFRESH);
			finish();
			return;
		}

		// Pick fromCurrency
		if (v == cmdFrom) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(),
					"com.zalsara.moneyTrial.ActCurrencies");
			// The button's current text travels to the picker as the "currency" extra.
			intent.putExtra("currency", cmdFrom.getText());
			// Request codes REQUEST_CODE_FROM and REQUEST_CODE_TO are matched in onActivityResult.
			startActivityForResult(intent, Main.REQUEST_CODE_FROM);
			return;
		}
		// Pick toCurrency
		if (v == cmdTo) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(),
					"com.zalsara.moneyTrial.ActCurrencies");
			intent.putExtra("currency", cmdTo.getText());
			startActivityForResult(intent, Main.REQUEST_CODE_TO);
			return;
		}

		// Pick date
		if (v == cmdDate) {
			// Splits the yyyymmdd integer: / 10000 gives the year, / 100 % 100 gives the month and
			// % 100 gives the day.
			int year = date / 10000;
			int month = date / 100 % 100;
			int day = date % 100;

			// DatePicker months count from 0, hence month - 1; onDateSet adds the 1 back.
			new DlgDatePicker(this, this, year, month - 1, day).show();
			return;
		}
	}

	// Called when date is set
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		monthOfYear++;
		cmdDate.setText(Format.formatDate(year, monthOfYear, dayOfMonth));
		// Rebuilds the yyyymmdd form that the date button splits apart; the record itself changes
		// only on OK.
		date = year * 10000 + monthOfYear * 100 + dayOfMonth;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK leaves both currency buttons as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == Main.REQUEST_CODE_FROM) {
				// From currency
				DatCurrency datCurrency = (DatCurrency) data
						.getSerializableExtra("datCurrency");
				if (datCurrency != null) {
					cmdFrom.setText(datCurrency.currency);
				}
				return;
			} else if (requestCode == Main.REQUEST_CODE_TO) {
				// To currency
				DatCurrency datCurrency = (DatCurrency) data
						.getSerializableExtra("datCurrency");
				if (datCurrency != null) {
					cmdTo.setText(datCurrency.currency);
				}
				return;
			}
		}
	}
}

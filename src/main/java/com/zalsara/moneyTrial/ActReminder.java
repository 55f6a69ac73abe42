/*
 * Edits one expense or income reminder, passed in the launching intent as a serialized
 * DatReminder, and saves it through Main.db. onCreate fills the form from the reminder or from
 * saved instance state. Picker activities started from the field buttons report back through
 * onActivityResult. The OK button, and also the Back key, validates the form, checks currency
 * rates and inserts or updates the reminder with its split items. Split items, the account
 * currency, currency rates and a change flag sit in static fields of Main. A missing rate opens
 * DlgCurrencyRate, and confirming it runs the whole save again.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

/**
 * One activity instance handles view clicks, the delete confirmation, the date picker and the
 * currency rate dialog; each click method tells its sources apart by comparing the object it gets
 * with the stored views and dialog.
 */
public class ActReminder extends Activity
		implements View.OnClickListener,
		           DialogInterface.OnClickListener,
		           DatePickerDialog.OnDateSetListener,
		           DlgCurrencyRate.OnDialogListener
	{

	/**
	 * Menu item ids checked in onOptionsItemSelected; MENU_DELETE is added only for a stored
	 * reminder.
	 */
	private static final int				MENU_HELP          = 1;
	private static final int				MENU_DELETE        = 2;
	/**
	 * Id passed to showDialog, onCreateDialog and removeDialog for the currency rate dialog.
	 */
	private static final int				DIALOG_CURRENCY_RATE = 1;

	private Resources						res;
	private Intent							intent;
	/**
	 * The reminder being edited; onClick copies validated form values into it before writing, so
	 * it also holds the values that the next save compares against.
	 */
	private DatReminder						datReminder;
	/**
	 * Set only when the split button is pressed, from the payee and reason buttons' text.
	 */
	private String							payee, reason;
	/**
	 * Reminder date as yyyymmdd in one int, kept apart from datReminder.date so the change check
	 * can compare the two.
	 */
	private int								date;
	/**
	 * Rate handed to DlgCurrencyRate; checkCurrencyRate sets it right before showDialog, and
	 * onCreateDialog reads it.
	 */
	private DatCurrencyRate					datCurrencyRate;
	/**
	 * These buttons show the chosen values and open picker activities; onClick saves their text.
	 */
	private Button							cmdAccount, cmdTarget, cmdPayee,
											cmdReason, cmdCategory,
											cmdSubcategory, cmdDate;
	private EditText						txtAmount, txtNote, txtCount, txtCycle;
	private TextView						lblAmount;
	private Spinner							cboUnit;
	private CheckBox						chkCleared, chkPlanning;
	private Button							cmdOk, cmdCancel, cmdSplit;
	/**
	 * Kept so onClick(DialogInterface, int) can tell the delete confirmation apart from other
	 * dialogs.
	 */
	private DialogInterface					dlgDelete;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		Main.setTheme(this);
		res = getResources();
		intent = getIntent();

		String action = intent.getAction();
		datReminder = (DatReminder)intent.getSerializableExtra("datReminder");
		// Without a reminder in the intent there is nothing to edit, so the activity finishes at
		// once with Main.RESULT_NOTFOUND.
		if(datReminder == null)
			{
			setResult(Main.RESULT_NOTFOUND);
			finish();
			return;
			}

		// Main.changed is reset for this editing session; within this class it is set only when an
		// update fails, which forces the next OK to write again.
		Main.changed = false;
		// Called for its effect on Main.datCurrencyAccount, which is read below for the amount
		// label and scale.
		Main.getCurrencyAccount(datReminder.account);

		// Reminder type: DatItem.TYPE_EXPENSE or DatItem.TYPE_INCOME
		int resTitle = 0, resEditTitle = 0;
		switch(datReminder.type)
			{
			case DatItem.TYPE_EXPENSE:
				resTitle = R.string.newExpense;
				resEditTitle = R.string.editExpense;
				break;

			case DatItem.TYPE_INCOME:
				resTitle = R.string.newIncome;
				resEditTitle = R.string.editIncome;
				break;

			default:
				break;
			}
		
		// ACTION_INSERT gives the 'new' title; any other action gives the 'edit' title, or the
		// bare app title when the type matched neither case.
		if(action.equals(Intent.ACTION_INSERT))
			setTitle(Main.title + res.getString(resTitle));
		else
			{
			if(resEditTitle == 0)
				setTitle(Main.title);
			else
				setTitle(Main.title + res.getString(resEditTitle));
			}

		setContentView(R.layout.edit_reminder);
        
        cmdAccount = (Button)findViewById(R.id.textAccount);
        cmdAccount.setText(datReminder.account);
        cmdAccount.setOnClickListener(this);

        cmdTarget = (Button)findViewById(R.id.textTarget);
        cmdTarget.setOnClickListener(this);
        
        // Income reminders relabel the payee field as payer.
        if(datReminder.type == DatItem.TYPE_INCOME)
        	((TextView)findViewById(R.id.labelPayee)).setText(res.getString(R.string.payer));
        cmdPayee = (Button)findViewById(R.id.textPayee);
        cmdPayee.setText(datReminder.payee);
        cmdPayee.setOnClickListener(this);
        
        cmdReason = (Button)findViewById(R.id.textReason);
        cmdReason.setText(datReminder.reason);
        cmdReason.setOnClickListener(this);
        
        cmdCategory = (Button)findViewById(R.id.textCategory);
        cmdCategory.setOnClickListener(this);
        
        cmdSubcategory = (Button)findViewById(R.id.textSubcategory);
        cmdSubcategory.setOnClickListener(this);
        
        cmdDate = (Button)findViewById(R.id.textDate);
        cmdDate.setText(Format.formatDate(datReminder.date));
        cmdDate.setOnClickListener(this);
        date = datReminder.date;
        
        lblAmount =(TextView)findViewById(R.id.labelAmount);
        lblAmount.setText(Main.datCurrencyAccount.symbol);
        
        txtAmount = (EditText)findViewById(R.id.textAmount);
        // Restricts typing to decimal input; the text is still parsed and checked in onClick.
        txtAmount.setKeyListener(InputDecimal.getInstance());

        txtNote = (EditText)findViewById(R.id.textNote);
        txtNote.setText(datReminder.note);

        txtCount = (EditText)findViewById(R.id.textCount);
        txtCount.setText(Format.formatInt(datReminder.repCount));
        
        txtCycle = (EditText)findViewById(R.id.textCycle);
        // The cycle text and the unit spinner are filled from getRepPeriod and getRepUnit; onClick
        // hands the same two values to setRepCycle.
        txtCycle.setText(Format.formatInt(datReminder.getRepPeriod()));
        
        cboUnit = (Spinner)findViewById(R.id.spinnerUnit);
		ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, Main.strRepUnit);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboUnit.setAdapter(unitAdapter);
        cboUnit.setSelection(datReminder.getRepUnit());
        
        chkCleared = (CheckBox)findViewById(R.id.checkCleared);
        chkCleared.setChecked(datReminder.cleared);
        
        chkPlanning = (CheckBox)findViewById(R.id.checkPlanning);
        // STATUS_ONLY_PLANNING is shown as the planning check box. STATUS_POSTABLE set on save is
        // shown unchecked.
        chkPlanning.setChecked((datReminder.status == DatReminder.STATUS_ONLY_PLANNING));
        
        cmdOk = (Button)findViewById(R.id.buttonOk);
        cmdOk.setOnClickListener(this);
        
        cmdCancel = (Button)findViewById(R.id.buttonCancel);
        cmdCancel.setOnClickListener(this);
        
        cmdSplit = (Button)findViewById(R.id.buttonSplit);
        cmdSplit.setOnClickListener(this);
        
        txtCount.requestFocus();
        
        // After recreation the form is refilled from the bundle written by onSaveInstanceState,
        // and Main.listSplitItem is left as it is, because the split list is not in the bundle.
        if(savedInstanceState != null)
        	{
            cmdAccount.setText(savedInstanceState.getString("account"));
            cmdTarget.setText(savedInstanceState.getString("target"));
            cmdCategory.setText(savedInstanceState.getString("category"));
            cmdSubcategory.setText(savedInstanceState.getString("subcategory"));
            cmdPayee.setText(savedInstanceState.getString("payee"));
            cmdReason.setText(savedInstanceState.getString("reason"));
            txtCount.setText(savedInstanceState.getString("count"));
            txtCycle.setText(savedInstanceState.getString("cycle"));
            cboUnit.setSelection(savedInstanceState.getInt("unit"));
            chkCleared.setChecked(savedInstanceState.getBoolean("cleared"));
            date = savedInstanceState.getInt("date");
            cmdDate.setText(Format.formatDate(date));
        	}
        else
        	{
            // A fresh start drops any split list left in the shared static field.
            Main.listSplitItem = null;
        	// A new reminder (rowid < 0) with both payee and reason preloads the split items
        	// stored for that payee, type and reason; a non-zero Main.totalSplit then becomes the
        	// amount, and target, category and subcategory are cleared.
        	if(datReminder.rowid < 0 && datReminder.payee.length() > 0 && datReminder.reason.length() > 0)
	        	{
	        	Main.listSplitItem = Main.db.getSplitItems(datReminder.payee, datReminder.type, datReminder.reason);
	        	if(Main.totalSplit != 0)
	        		{
	        		datReminder.amountAccount = Main.totalSplit;
	        		datReminder.target = "";
	        		datReminder.category = "";
	        		datReminder.subcategory = "";
	        		}
	        	}
        	cmdTarget.setText(datReminder.target);
            cmdCategory.setText(datReminder.category);
            cmdSubcategory.setText(datReminder.subcategory);
	        // A stored reminder with no income, no expense and no target loads its own split
	        // items.
	        if(datReminder.rowid > 0 && datReminder.amountExpense == 0 && datReminder.amountIncome == 0 && datReminder.target.length() == 0)
	           	Main.listSplitItem = Main.db.getSplitItems(datReminder);
        	}

        Main.getCurrencyAccount(datReminder.account);
        // A zero amount shows an empty field; any other amount is formatted with the account
        // currency's scale.
        txtAmount.setText((datReminder.amountAccount == 0)? "": Format.formatDecimal(datReminder.amountAccount, Main.datCurrencyAccount.scale));
        // With false, setSplitButton only relabels the button from the current Main.listSplitItem
        // and does not read the database.
        setSplitButton(false);
		}

	@Override
	protected void onSaveInstanceState(Bundle outState)
		{
		// The keys written here must match the getString, getInt and getBoolean calls in onCreate.
		super.onSaveInstanceState(outState);

		outState.putString("account", cmdAccount.getText().toString());
		outState.putString("target", cmdTarget.getText().toString());
		outState.putString("category", cmdCategory.getText().toString());
		outState.putString("subcategory", cmdSubcategory.getText().toString());
		outState.putString("payee", cmdPayee.getText().toString());
		outState.putString("reason", cmdReason.getText().toString());
		outState.putString("count", txtCount.getText().toString());
		outState.putString("cycle", txtCycle.getText().toString());
		outState.putInt("unit", cboUnit.getSelectedItemPosition());
		outState.putBoolean("cleared", chkCleared.isChecked());
		outState.putInt("date", date);
		}

	@Override
	public void onStart()
		{
		super.onStart();
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		super.onCreateOptionsMenu(menu);

		menu .add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		// Delete is offered only for a reminder already in the database (rowid > 0).
		if(datReminder.rowid > 0)
			menu .add(0, MENU_DELETE, 0, R.string.delete).setShortcut('3', 's').setIcon(android.R.drawable.ic_menu_delete);
		return true;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch(item.getItemId())
			{
			case MENU_HELP:
				Main.showHelp(this, "ActReminder");
				break;

			case MENU_DELETE:
				// Stored in dlgDelete so the Yes button, routed to onClick(DialogInterface, int),
				// can be matched to this dialog; No just closes it.
				dlgDelete = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datReminder.payee)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.deleteConfirmationItem)
					.setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this)
					.setCancelable(false)
					.show();
				break;

			default:
				break;
			}
		return super.onOptionsItemSelected(item);
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		switch(keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				// Back runs the OK path, so leaving the screen saves the reminder; if validation
				// fails the activity stays open, and returning true consumes the key either way.
				onClick(cmdOk);
				break;

			default:
				return super.onKeyDown(keyCode, event);
			}
		return true;
		}

	@Override
	public void onClick(DialogInterface dlg, int button)
		{
		if(dlg == dlgDelete)
			{
			// deleteReminder reports success as 0; any other value shows the error and keeps the
			// activity open.
			if(Main.db.deleteReminder(datReminder.rowid, null) != 0)
				Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
			else
				{
				setResult(RESULT_OK);
				finish();
				}
			}
		}

	@Override
	public void onClick(View view)
		{
		// OK builds a new DatReminder from the form, returns early with a toast on each input
		// error, and finishes only when the database reports 0.
		if(view == cmdOk)
			{
			//Get values from views to temporary variables.
			DatReminder newReminder = new DatReminder();
			newReminder.account = cmdAccount.getText().toString();
			newReminder.payee = cmdPayee.getText().toString();
			newReminder.reason = cmdReason.getText().toString();

			long amountAccount = 0;
			String strAmount = txtAmount.getText().toString().trim();
			// Format.parseDecimal throws on input it cannot read, such as "-". Long.MAX_VALUE then
			// marks it for the check below, which rejects it.
			if(strAmount.length() > 0)
				try
					{
					amountAccount = Format.parseDecimal(strAmount, Main.datCurrencyAccount.scale);
					}
				catch(NumberFormatException e)
					{
					amountAccount = Long.MAX_VALUE;
					}
			
			newReminder.target = cmdTarget.getText().toString();
			newReminder.category = cmdCategory.getText().toString();
			newReminder.subcategory = cmdSubcategory.getText().toString();
			newReminder.note = txtNote.getText().toString().trim();
			newReminder.repCount = Format.parseInt(txtCount.getText().toString());
			// The spinner position and the cycle number are combined into repCycle, the field that
			// the change check compares.
			newReminder.setRepCycle(cboUnit.getSelectedItemPosition(), Format.parseInt(txtCycle.getText().toString()));
			newReminder.cleared = chkCleared.isChecked();
			newReminder.status = (chkPlanning.isChecked())? DatReminder.STATUS_ONLY_PLANNING: DatReminder.STATUS_NOT_POSTABLE;

			//Check data error.
			if(amountAccount == Long.MAX_VALUE)
				{
				Toast.makeText(this, R.string.msgAmountInvalid, Toast.LENGTH_LONG).show();
				txtAmount.requestFocus();
				return;
				}

			// Resolves the account currency, which is compared below with each target currency.
			String currencyAccount = Main.getCurrencyAccount(newReminder.account);
			// With split items the amount is carried by the splits, so the reminder's own target,
			// category and subcategory are cleared.
			if(Main.listSplitItem != null && Main.listSplitItem.size() > 0)
				{
				newReminder.target = "";
				newReminder.category = "";
				newReminder.subcategory = "";
				// An empty amount, or one equal to the split total, takes the total. Any other
				// amount is allowed only with a single split item, which then takes it. Example:
				// with two items summing to 50.00 and 40.00 typed, the save stops with
				// msgAmountSplit; with one item, that item's amount becomes 40.00.
				if(amountAccount == 0 || amountAccount == Main.totalSplit)
					amountAccount = Main.totalSplit;
				else
					{
					if(Main.listSplitItem.size() > 1)
						{
						Toast.makeText(this, R.string.msgAmountSplit, Toast.LENGTH_LONG).show();
						txtAmount.requestFocus();
						return;
						}
					else
						Main.listSplitItem.firstElement().amount = amountAccount;
					}

				// Each split item's target currency is checked against the account currency, and
				// items with rowid < 0 are skipped; the first missing rate opens the dialog and
				// ends this save.
				for(DatSplitItem datSplitItem: Main.listSplitItem)
					{
					if(datSplitItem.rowid < 0)
						continue;
					
					String currencyTarget = Main.getCurrencyTarget(datSplitItem.target);
					if(checkCurrencyRate(currencyAccount, currencyTarget))
						return;
					}
				}
			else
				{
				// Without split items, a zero amount is rejected, and an empty field counts as
				// zero.
				if(amountAccount == 0)
					{
					Toast.makeText(this, R.string.msgAmount, Toast.LENGTH_LONG).show();
					txtAmount.requestFocus();
					return;
					}

				// The single target gets the same currency check; a true result means the rate
				// dialog is open and onCurrencyRate will retry.
				String currencyTarget = Main.getCurrencyTarget(newReminder.target);
				if(checkCurrencyRate(currencyAccount, currencyTarget))
					return;
				}

			// A reminder not marked as planning is promoted to STATUS_POSTABLE once it has an
			// account, a payee and either a target or split items.
			if(newReminder.status == DatReminder.STATUS_NOT_POSTABLE && newReminder.account.length() > 0 && newReminder.payee.length() > 0
				&& (newReminder.target.length() > 0 || (Main.listSplitItem != null && Main.listSplitItem.size() > 0)))
				newReminder.status = DatReminder.STATUS_POSTABLE;

			//Prepare to insert or update.
			long amountIncome = 0;
			long amountExpense = 0;
			// TYPE_INCOME books the amount as income and TYPE_EXPENSE as expense. Any other type leaves
			// both at 0.
			switch(datReminder.type)
				{
				case DatItem.TYPE_INCOME:
					amountIncome = amountAccount;
					break;
					
				case DatItem.TYPE_EXPENSE:
					amountExpense = amountAccount;
					break;
				}

			//Check data change
			boolean isUpdated = true;
			// isUpdated stays true only for a stored reminder whose compared fields all equal the
			// form while Main.changed is false. In that case neither insert nor update runs,
			// errorCode and message stay 0, and the activity finishes with RESULT_OK and no toast.
			if(datReminder.rowid < 0)
				isUpdated = false;
			else if(datReminder.account.equals(newReminder.account) == false ||
				    datReminder.payee.equals(newReminder.payee) == false ||
					datReminder.reason.equals(newReminder.reason) == false ||
					datReminder.target.equals(newReminder.target) == false ||
					datReminder.category.equals(newReminder.category) == false ||
					datReminder.subcategory.equals(newReminder.subcategory) == false ||
					datReminder.note.equals(newReminder.note) == false ||
					datReminder.repCount != newReminder.repCount ||
					datReminder.repCycle != newReminder.repCycle ||
					datReminder.status != newReminder.status ||
					datReminder.cleared != newReminder.cleared ||
					datReminder.date != date ||
					datReminder.amountAccount != amountAccount)
				isUpdated = false;
			if(Main.changed)
				isUpdated = false;

			// Copied even when nothing is written, so datReminder matches the form if the save is
			// retried after an error.
			datReminder.account = newReminder.account;
			datReminder.payee = newReminder.payee;
			datReminder.reason = newReminder.reason;
			datReminder.target = newReminder.target;
			datReminder.category = newReminder.category;
			datReminder.subcategory = newReminder.subcategory;
			datReminder.note = newReminder.note;
			datReminder.repCount = newReminder.repCount;
			datReminder.repCycle = newReminder.repCycle;
			datReminder.status = newReminder.status;
			datReminder.cleared = newReminder.cleared;
			datReminder.date = date;
			datReminder.amountAccount = amountAccount;
			datReminder.amountIncome = amountIncome;
			datReminder.amountExpense = amountExpense;
			
			int errorCode = 0;
			int message = 0;
			// rowid < 0 marks a new reminder, inserted together with Main.listSplitItem; a null
			// list selects the plain 'inserted' message.
			if(datReminder.rowid < 0)
				{
				errorCode = Main.db.insertReminders(datReminder, Main.listSplitItem);
				message = (Main.listSplitItem == null)? R.string.msgReminderInserted: R.string.msgSplitItemsInserted;
				}
			else if(!isUpdated)
				{
				errorCode = Main.db.updateReminders(datReminder, Main.listSplitItem);
				// A failed update is written again on the next OK, though the fields now match.
				if(errorCode != 0)
					Main.changed = true;
				message = (Main.listSplitItem == null)? R.string.msgReminderUpdated: R.string.msgSplitItemsUpdated;
				}

			// 0 means success, DB_ERROR_CONSTRAINT a save failure and DB_ERROR_FULL a full database.
			// Any other code shows Database.lastError.
			switch(errorCode)
				{
				case Database.DB_ERROR_CONSTRAINT:
					Main.showMessage(this, R.string.errorDb, R.string.msgSaveItem);
					break;
	
				case Database.DB_ERROR_FULL:
					Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
					break;
				
				case 0:
					if(message > 0)
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					// setResult gets only the code and no data intent.
					setResult(RESULT_OK);
					finish();
					break;

				default:
					Main.showMessage(this, res.getString(R.string.errorDb), res.getString(R.string.msgDbError) + Database.lastError);
					break;
				}
			return;
			}
		
		if(view == cmdCancel)
			{
			// Cancel finishes without writing to the database.
			setResult(RESULT_CANCELED);
			finish();
			}
		
		if(view == cmdAccount)
			{
	       	// Each picker starts with ACTION_PICK and the current value; onActivityResult matches
	       	// the reply by request code.
	       	Intent intent =	new Intent(Intent.ACTION_PICK);
	        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActAccounts");
	        intent.putExtra("account", cmdAccount.getText());
	        // The REQUEST_CODE_* values identify the picker in onActivityResult and must stay
	        // in step with it.
	        startActivityForResult(intent, Main.REQUEST_CODE_ACCOUNT);
	        return;
			}
		
		if(view == cmdPayee)
			{
	       	Intent intent =	new Intent(Intent.ACTION_PICK);
	        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActPayees");
	        intent.putExtra("payee", cmdPayee.getText());
	        // The reminder type is passed along with the payee, as it is for reasons and
	        // categories.
	        intent.putExtra("type", datReminder.type);
	        startActivityForResult(intent, Main.REQUEST_CODE_PAYEE);
	        return;
			}
		
		if(view == cmdReason)
			{
	       	Intent intent =	new Intent(Intent.ACTION_PICK);
	        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReasons");
	        // The reason picker is also given the current payee text.
	        intent.putExtra("payee", cmdPayee.getText());
	        intent.putExtra("type", datReminder.type);
	        intent.putExtra("reason", cmdReason.getText());
	        startActivityForResult(intent, Main.REQUEST_CODE_REASON);
	        return;
			}
		
		if(view == cmdTarget)
			{
	       	Intent intent =	new Intent(Intent.ACTION_PICK);
	        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActTargets");
	        intent.putExtra("target", cmdTarget.getText());
	        startActivityForResult(intent, Main.REQUEST_CODE_TARGET);
	        return;
			}
		
		if(view == cmdCategory)
			{
	       	Intent intent =	new Intent(Intent.ACTION_PICK);
	        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActCategories");
	        intent.putExtra("category", cmdCategory.getText());
	        intent.putExtra("type", datReminder.type);
	        startActivityForResult(intent, Main.REQUEST_CODE_CATEGORY);
	        return;
			}
		
		if(view == cmdSubcategory)
			{
	       	Intent intent =	new Intent(Intent.ACTION_PICK);
	        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActSubcategories");
	        // The subcategory picker is also given the current category.
	        intent.putExtra("category", cmdCategory.getText());
	        intent.putExtra("subcategory", cmdSubcategory.getText());
	        startActivityForResult(intent, Main.REQUEST_CODE_SUBCATEGORY);
	        return;
			}
		
		if(view == cmdDate)
			{
			// date is yyyymmdd: year = date / 10000, month = (date / 100) % 100, day = date % 100;
			// the month is lowered by one because DatePicker counts months from 0.
			int year = date / 10000;
			int monthOfYear = (date / 100) % 100;
			int dayOfMonth = date % 100;
			new DlgDatePicker(this, this, year, monthOfYear - 1, dayOfMonth).show();
			return;
			}
		
		if(view == cmdSplit)
			{
			payee = cmdPayee.getText().toString();
			reason = cmdReason.getText().toString();
        	Intent intent = new Intent(Intent.ACTION_EDIT);
    		intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActSplitItems");
    		// A new reminder with payee and reason opens the split list stored for that payee,
    		// type and reason; otherwise the reminder itself is passed as a DatItem.
    		if(datReminder.rowid < 0 && payee.length() > 0 && reason.length() > 0)
    			{
				intent.putExtra("payee", payee);
				intent.putExtra("type", datReminder.type);
				intent.putExtra("reason", reason);
	    		}
    		else
    			{
				intent.putExtra("datItem", new DatItem(datReminder));
				}
			startActivityForResult(intent, Main.REQUEST_CODE_SPLIT);
        	return;
			}
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
		super.onActivityResult(requestCode, resultCode, intent);
		
		// splitNull is true here, so for a new reminder the branches below reload split items for
		// the current payee and reason; a stored reminder only gets its button relabelled.
		boolean splitNull = true;
		if(resultCode == RESULT_OK)
			{
			if(requestCode == Main.REQUEST_CODE_ACCOUNT)
				{
				DatAccount datAccount = (DatAccount)intent.getSerializableExtra("datAccount");
				if(datAccount != null)
					{
					cmdAccount.setText(datAccount.account);
					Main.getCurrencyAccount(datAccount.account);
					lblAmount.setText(Main.datCurrencyAccount.symbol);
					// Only a new reminder is prefilled: first the account's recent payee, then
					// that payee's recent reason, target, category and subcategory.
					if(datReminder.rowid < 0)
						{
						cmdPayee.setText(datAccount.recentPayee);
						DatPayee datPayee = Main.db.getPayee(datAccount.recentPayee, datReminder.type);
						if(datPayee != null)
							{
							cmdReason.setText(datPayee.recentReason);
							cmdTarget.setText(datPayee.recentTarget);
							cmdCategory.setText(datPayee.recentCategory);
							cmdSubcategory.setText(datPayee.recentSubcategory);
							}
						}
					}
	    		setSplitButton((datReminder.rowid >= 0)? false: splitNull);
				}
			else if(requestCode == Main.REQUEST_CODE_PAYEE)
				{
				DatPayee datPayee = (DatPayee)intent.getSerializableExtra("datPayee");
				if(datPayee != null)
					{
					cmdPayee.setText(datPayee.payee);
					if(datReminder.rowid < 0)
						{
						cmdReason.setText(datPayee.recentReason);
						cmdTarget.setText(datPayee.recentTarget);
						cmdCategory.setText(datPayee.recentCategory);
						cmdSubcategory.setText(datPayee.recentSubcategory);
						// A non-empty recent reason fetches the split total for payee, type and
						// reason; a total of 0 leaves the amount empty.
						long total = (datPayee.recentReason.length() > 0)? Main.db.getSplitItemsTotal(datPayee.payee, datPayee.type, datPayee.recentReason): 0;
						txtAmount.setText((total == 0)? "": Format.formatDecimal(total, Main.datCurrencyAccount.scale));
						}
					}
	    		setSplitButton((datReminder.rowid >= 0)? false: splitNull);
				}
			else if(requestCode == Main.REQUEST_CODE_REASON)
				{
				DatReason datReason = (DatReason)intent.getSerializableExtra("datReason");
				if(datReason != null)
					{
					cmdReason.setText(datReason.reason);
					// A reason with a non-zero total clears target, category and subcategory and
					// puts the total in the amount field.
					if(datReason.reason.length() > 0 && datReason.total != 0)
						{
						cmdTarget.setText("");
						cmdCategory.setText("");
						cmdSubcategory.setText("");
						txtAmount.setText(Format.formatDecimal(datReason.total, Main.datCurrencyAccount.scale));
						}
					}
	    		setSplitButton((datReminder.rowid >= 0)? false: splitNull);
				}
			else if(requestCode == Main.REQUEST_CODE_TARGET)
				{
				DatTarget datTarget = (DatTarget)intent.getSerializableExtra("datTarget");
				if(datTarget != null)
					{
					cmdTarget.setText(datTarget.target);
					// For a new reminder the target's recent category is filled in, with that
					// category's recent subcategory, or an empty one when the category is not
					// found.
					if(datReminder.rowid < 0)
						{
						cmdCategory.setText(datTarget.recentCategory);
						DatCategory datCategory = Main.db.getCategory(datTarget.recentCategory);
						if(datCategory != null)
							cmdSubcategory.setText(datCategory.recentSubcategory);
						else
							cmdSubcategory.setText("");
						}
					}
				}
			else if(requestCode == Main.REQUEST_CODE_CATEGORY)
				{
				DatCategory datCategory = (DatCategory)intent.getSerializableExtra("datCategory");
				if(datCategory != null)
					{
					cmdCategory.setText(datCategory.category);
					if(datReminder.rowid < 0)
						{
						cmdSubcategory.setText(datCategory.recentSubcategory);
						}
					}
				}
			else if(requestCode == Main.REQUEST_CODE_SUBCATEGORY)
				{
				DatSubcategory datSubcategory = (DatSubcategory)intent.getSerializableExtra("datSubcategory");
				if(datSubcategory != null)
					cmdSubcategory.setText(datSubcategory.subcategory);
				}
			}
		else if(resultCode == RESULT_CANCELED)
			{
			// A cancelled picker clears its field; cancelling the payee also clears the reason,
			// and cancelling the category also clears the subcategory.
			if(requestCode == Main.REQUEST_CODE_ACCOUNT)
				{
				cmdAccount.setText("");
				}
			else if(requestCode == Main.REQUEST_CODE_PAYEE)
				{
				cmdPayee.setText("");
				cmdReason.setText("");
	    		setSplitButton(false);
				}
			else if(requestCode == Main.REQUEST_CODE_REASON)
				{
				cmdReason.setText("");
	    		setSplitButton((datReminder.rowid >= 0)? false: splitNull);
				}
			else if(requestCode == Main.REQUEST_CODE_TARGET)
				{
				cmdTarget.setText("");
				}
			else if(requestCode == Main.REQUEST_CODE_CATEGORY)
				{
				cmdCategory.setText("");
				cmdSubcategory.setText("");
				}
			else if(requestCode == Main.REQUEST_CODE_SUBCATEGORY)
				{
				cmdSubcategory.setText("");
				}
			}
		
		// The split editor is handled on either result: the button is relabelled and, when a split
		// list exists, its total replaces the amount.
		if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
			{
			if(requestCode == Main.REQUEST_CODE_SPLIT)
				{
				setSplitButton(false);
				if(Main.listSplitItem != null)
					txtAmount.setText(Format.formatDecimal(Main.totalSplit, Main.datCurrencyAccount.scale));
				}
			}
		}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
		cmdDate.setText(Format.formatDate(year, monthOfYear + 1, dayOfMonth));
		// Stored as yyyymmdd with the picker's zero-based month raised by one, so monthOfYear 0
		// and dayOfMonth 5 add 105 to year * 10000.
		date = year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth;
		}

	/**
	 * Returns false when no rate is needed: the two currencies are equal, or
	 * Main.listCurrencyRates already holds this pair for this date. Otherwise the rate is read
	 * from the database, or a new one with only the two currencies is made, stored in
	 * datCurrencyRate and shown in the dialog, and true tells the caller to stop the save.
	 */
	public boolean checkCurrencyRate(String currencyAccount, String currencyTarget)
		{
		if(currencyAccount.equals(currencyTarget))
			return false;
		
		// The shared cache is created on first use so the loop below can run.
		if(Main.listCurrencyRates == null)
			Main.listCurrencyRates = new Vector<DatCurrencyRate>();
		
		for(DatCurrencyRate datCurrencyRate: Main.listCurrencyRates)
			{
			// A cached rate counts only for this exact direction, from account currency to target
			// currency, and the exact reminder date.
			if(datCurrencyRate.fromCurrency.equals(currencyAccount) && datCurrencyRate.toCurrency.equals(currencyTarget) && datCurrencyRate.fromDate == date)
				return false;
			}
		
		datCurrencyRate = Main.db.getCurrencyRate(currencyAccount, currencyTarget, date);
		if(datCurrencyRate == null)
			{
			datCurrencyRate = new DatCurrencyRate();
			datCurrencyRate.fromCurrency = currencyAccount;
			datCurrencyRate.toCurrency = currencyTarget;
			}

		showDialog(DIALOG_CURRENCY_RATE);
		return true;
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		switch(id)
			{
			case DIALOG_CURRENCY_RATE:
				// Built from datCurrencyRate and date as they are when first shown; Android reuses
				// the dialog for this id until removeDialog is called.
				DlgCurrencyRate dlgCurrencyRate = new DlgCurrencyRate(this, this, datCurrencyRate, date);
				dlgCurrencyRate.setCancelable(true);
				return dlgCurrencyRate;
			}
		return null;
		}

	@Override
	public void onCurrencyRate(boolean ok)
		{
		// removeDialog discards the cached dialog so the next showDialog builds one for the next
		// rate; on confirmation the whole OK path runs again and repeats every check.
		removeDialog(DIALOG_CURRENCY_RATE);
		if(ok)
			onClick(cmdOk);
	    }

    /**
     * With true, reloads Main.listSplitItem from the database for the payee and reason shown;
     * either way the label reads 'split' when the shared list is null and 'split items' otherwise.
     */
    public void setSplitButton(boolean ok)
		{
    	if(ok)
    		Main.listSplitItem = Main.db.getSplitItems(cmdPayee.getText().toString(), datReminder.type, cmdReason.getText().toString());
	    cmdSplit.setText((Main.listSplitItem == null)? R.string.split: R.string.splitItems);
		}
	}

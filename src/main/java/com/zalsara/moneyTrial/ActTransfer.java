/*
 * Edits one transfer between two accounts, kept as a pair of items: datItem is the item the
 * activity was opened with, and datItemTo, when present, is the income item on the destination
 * account. onCreate loads datItem from the intent and fills the form. The from, to, reason and
 * date buttons open pickers or a date dialog, whose results arrive in onActivityResult and
 * onDateSet. OK and Back both run the same save in onClick: it validates the form, may pause for a
 * currency rate, then inserts or updates both items through Main.db. Main.getCurrencyAccount sets
 * the shared Main.datCurrencyAccount, whose symbol and scale the form reads.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

public class ActTransfer extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, DatePickerDialog.OnDateSetListener, DlgCurrencyRate.OnDialogListener
{
    /**
     * Menu ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_HELP = 1;
    private static final int MENU_DELETE = 2;
    
	private Resources res;
	private Intent intent; 

	/**
	 * Item taken from the intent; on OK its fields are overwritten with the form values before it
	 * is saved.
	 */
	private DatItem datItem;
	/**
	 * Income counterpart on the destination account. It is null for an income item, or for an
	 * expense whose counterpart Main.db.getItemTo does not find; then only datItem is saved or
	 * deleted.
	 */
	private DatItem datItemTo;
	// Set while the fields of datItem hold an update that failed, so OK tries it again.
	private boolean unsaved;

	private EditText txtAmount;
	private EditText txtNote;
	
	private TextView lblAmount;	

	private Button cmdFrom;
	private Button cmdReason;	
	
	private Button cmdTo;
	private Button cmdDate;

	/**
	 * Chosen date, encoded as year * 10000 + month * 100 + day with month counted from 1.
	 */
	private int date;
	/**
	 * Tells onActivityResult which account button opened the account picker.
	 */
	private boolean isFrom;

	/**
	 * Kept so onClick(DialogInterface) can tell the delete confirmation apart from other dialogs.
	 */
	private DialogInterface dlgDelete;

	private Button cmdOk; 
	private Button cmdCancel;

	@Override public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout is inflated with the chosen theme.
		Main.setTheme(this);
        res = getResources();

        intent = getIntent();
		final String action = intent.getAction();

		datItemTo = null;
		// Without a datItem extra there is nothing to edit, so the activity ends at once with
		// RESULT_NOTFOUND.
		datItem = (DatItem) intent.getSerializableExtra("datItem");
		if (datItem == null)
		{
			setResult(Main.RESULT_NOTFOUND);
			finish();
			return;
		}
		
        // A new transfer gets an empty counterpart. When editing, an income item gets no
        // counterpart and is titled as the to side. An expense looks up its counterpart, and is
        // titled as the from side when none is found.
        if (action.equals(Intent.ACTION_INSERT)) 
		{
        	setTitle(Main.title + res.getString(R.string.newTransfer));
        	datItemTo = new DatItem();
		}
        else 
		{
        	String header = "";
        	if (datItem.type == DatItem.TYPE_INCOME)
        	{
        		header = " (" + res.getString(R.string.to) + ")";
        	}	
        	else
        	{
        		// If the expense has no row yet (rowid < 0), the found counterpart's rowid is set
        		// to -1 so OK inserts both items instead of updating them.
        		datItemTo = Main.db.getItemTo(datItem);
        		if (datItemTo == null)
        			header = " (" + res.getString(R.string.from) + ")";
        		else if (datItem.rowid < 0)
        			datItemTo.rowid = -1;
        	}
        	setTitle(Main.title + res.getString(R.string.editTransfer) + header);
		}

		setContentView(R.layout.edit_transfer);
		
		cmdFrom = (Button) findViewById(R.id.textFrom);
		cmdFrom.setOnClickListener(this);

		cmdTo = (Button) findViewById(R.id.textTo);
		cmdTo.setOnClickListener(this);
		
		cmdReason = (Button) findViewById(R.id.textReason);
		cmdReason.setText(datItem.reason);
		cmdReason.setOnClickListener(this);
		
		// For an expense the account is the source and the subcategory the destination; for income
		// the roles swap. OK applies the same mapping in reverse.
		if (datItem.type == DatItem.TYPE_EXPENSE)
		{
			cmdFrom.setText(datItem.account);
			cmdTo.setText(datItem.subcategory);
		}	
		else
		{
			cmdTo.setText(datItem.account);
			cmdFrom.setText(datItem.subcategory);
		}			
		// Sets Main.datCurrencyAccount, whose symbol and scale the amount label and formatting
		// below use.
		Main.getCurrencyAccount(datItem.account);

		cmdDate = (Button) findViewById(R.id.textDate);
		cmdDate.setText(Format.formatDate(datItem.date));
		cmdDate.setOnClickListener(this);
		date = datItem.date;

		lblAmount = (TextView)findViewById(R.id.labelAmount);
		lblAmount.setText(Main.datCurrencyAccount.symbol);
		
		txtAmount = (EditText) findViewById(R.id.textAmount);
		// A zero amount is shown as an empty field rather than a formatted zero.
		txtAmount.setText(datItem.amountAccount == 0 ? "" : Format.formatDecimal(datItem.amountAccount, Main.datCurrencyAccount.scale));
		txtAmount.setKeyListener(InputDecimal.getInstance());

		txtNote = (EditText) findViewById(R.id.textNote);
		txtNote.setText(datItem.note);

		cmdOk = (Button) findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);

		cmdCancel = (Button) findViewById(R.id.buttonCancel);
		cmdCancel.setOnClickListener(this);

		txtAmount.requestFocus();
		
		// Saved values override what came from datItem, so picker choices and the date survive
		// recreation; amount and note are not in this bundle.
		if (savedInstanceState != null) 
		{
			cmdFrom.setText(savedInstanceState.getString("from"));
			cmdTo.setText(savedInstanceState.getString("to"));
		    date = savedInstanceState.getInt("date");	
			cmdDate.setText(Format.formatDate(date));
			cmdReason.setText(savedInstanceState.getString("reason"));
	        isFrom = savedInstanceState.getBoolean("isFrom");			
		}
	}

	/**
	 * Stores exactly the values onCreate would otherwise reset from datItem.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) 
	{	
		super.onSaveInstanceState(outState);
        outState.putString("from", cmdFrom.getText().toString());
        outState.putString("to", cmdTo.getText().toString());
        outState.putString("reason", cmdReason.getText().toString());
        outState.putInt("date", date);
        outState.putBoolean("isFrom", isFrom);
	}

	@Override public void onStart() 
	{
		super.onStart();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
	    menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1','h').setIcon(android.R.drawable.ic_menu_help);
		// Delete is offered only for an item already stored (rowid > 0).
		if (datItem.rowid > 0)
		    menu.add(0, MENU_DELETE, 0, R.string.delete).setShortcut('3', 's').setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case MENU_HELP:       Main.showHelp(this, "ActTransfer");
	            break;

	        case MENU_DELETE:
	        	final String confirm = res.getString(R.string.deleteConfirmationTitle) + " " + datItem.account;
	        	// Only the Yes button has a listener, so only Yes reaches
	        	// onClick(DialogInterface); No just closes the dialog.
	        	dlgDelete = new AlertDialog.Builder(this).setTitle(confirm).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationItem).setNegativeButton(R.string.noButton, null).setPositiveButton(R.string.yesButton, this).setCancelable(false).show();
                break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back runs the OK path, so leaving saves the form; the activity stays open if validation
		// or the save fails.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{		// Called when the user presses the back key
			onClick(cmdOk);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Deletes datItem and then its counterpart. The || stops at the first nonzero result, so a
     * failed first delete skips the second. Any failure shows an error and keeps the activity
     * open.
     */
    public void onClick(DialogInterface dialog, int which) 
    {
    	if (dialog == dlgDelete)
    	{
    		if (Main.db.deleteItem(datItem.rowid, null, true, false, false) != 0 ||
    			datItemTo != null && Main.db.deleteItem(datItemTo.rowid, datItemTo, true, false, false) != 0)
    		{
    			Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
    			return;
    		}
    		
    		setResult(Activity.RESULT_OK);
    		finish();
    	}
    }

    public void onClick(View view) 
	{
		if (view == cmdOk) 
		{
			final String from = cmdFrom.getText().toString();
			final String to = cmdTo.getText().toString();
			final String reason = cmdReason.getText().toString();
			
			// Loads the currency of the account side (to for income, from for expense) so the
			// amount is parsed with that account's scale.
			if (datItem.type == DatItem.TYPE_INCOME) 
				Main.getCurrencyAccount(to);
			else 
				Main.getCurrencyAccount(from);				
			
			final String amountText = txtAmount.getText().toString().trim();
			// An empty field counts as 0. Text that Format.parseDecimal cannot read throws, and
			// becomes Long.MAX_VALUE, which is rejected below as invalid.
			long amount;
			try
			{
				amount = amountText.length() > 0 ? Format.parseDecimal(amountText, Main.datCurrencyAccount.scale) : 0;
			}
			catch (NumberFormatException e)
			{
				amount = Long.MAX_VALUE;
			}
		
			final String note = txtNote.getText().toString().trim();

			// Checks run in this order: from, to, zero amount, unreadable amount, then whether
			// each account exists. The first failure shows a toast, focuses its field and stops
			// the save.
			if (from.length() == 0) 
			{
				Toast.makeText(this, R.string.msgFromAccount, Toast.LENGTH_LONG).show();
				cmdFrom.requestFocus();
				return;
			}
			
			else if (to.length() == 0) 
			{
				Toast.makeText(this, R.string.msgToAccount, Toast.LENGTH_LONG).show();
				cmdTo.requestFocus();
				return;
			}
			
        	else if (amount == 0) 
			{
				Toast.makeText(this, R.string.msgAmount, Toast.LENGTH_LONG).show();
				txtAmount.requestFocus();
				return;
			}
			else if (amount == Long.MAX_VALUE) 
			{
				Toast.makeText(this, R.string.msgAmountInvalid, Toast.LENGTH_LONG).show();
				txtAmount.requestFocus();
				return;
			}

			if (Main.db.getAccount(from) == null) 
			{
				Toast.makeText(this, R.string.msgAccountInv, Toast.LENGTH_LONG).show();
				cmdFrom.requestFocus();
				return;
			}
			if (Main.db.getAccount(to) == null) 
			{
				Toast.makeText(this, R.string.msgAccountInv, Toast.LENGTH_LONG).show();
				cmdTo.requestFocus();
				return;
			}
			
			// The form amount goes to amountExpense for an expense or to amountIncome for income,
			// while the other amount keeps its stored value. Example: an expense with stored
			// amountIncome 500 and form amount 1200 gives amountExpense 1200 and amountIncome 500.
			boolean sameAccounts = true;
			long amountIncome = 0;
			long amountExpense = 0;
			switch (datItem.type)
			{
				case DatItem.TYPE_EXPENSE:
					amountIncome = datItem.amountIncome;
					sameAccounts = datItem.account.equals(from) && datItem.subcategory.equals(to);
					datItem.account = from;
					datItem.subcategory = to;
					amountExpense = amount;				
					break;
				
				case DatItem.TYPE_INCOME:
					amountExpense = datItem.amountExpense;
					sameAccounts = datItem.account.equals(to) && datItem.subcategory.equals(from);
					datItem.account = to;
					datItem.subcategory = from;
					amountIncome = amount;
					break;
			}
				
			if (datItemTo != null) 
			{
				datItemTo.amountAccount = amount;

				final String currencyTo = Main.getCurrencyAccount(to);
				final String currencyFrom = Main.getCurrencyAccount(from);
				// When the two accounts use different currencies, checkCurrencyRate may open the
				// rate dialog and return true. OK then stops here and is run again from
				// onCurrencyRate once the dialog is confirmed.
				if (!currencyTo.equals(currencyFrom))
					if (checkCurrencyRate(currencyFrom, currencyTo))
						return;	
			}
				
			// Must be computed before datItem is overwritten below. It is true only when no
			// earlier save failed, the item is stored, and every compared field matches. Then the
			// update is skipped but the activity still finishes with RESULT_OK. Counterpart fields
			// are not compared.
			final boolean unchanged = !unsaved && sameAccounts && datItem.rowid >= 0 && datItem.note.equals(note) && datItem.reason.equals(reason) && 
					datItem.date == date && datItem.amountAccount == amount && datItem.amountIncome == amountIncome && datItem.amountExpense == amountExpense;
			
			// Both category and payee become the localized transfer string.
			datItem.category = res.getString(R.string.transfer);
			datItem.payee = datItem.category;
			datItem.reason = reason; 
			datItem.note = note;
			datItem.date = this.date;
			datItem.amountAccount = amount;
			datItem.amountIncome = amountIncome;
			datItem.amountExpense = amountExpense;
			// The counterpart is always income, with account = to and subcategory = from, and its
			// amountIncome equals the form amount stored in amountAccount above.
			if (datItemTo != null) 
			{
				datItemTo.type = DatItem.TYPE_INCOME;
				datItemTo.account = to;
				datItemTo.subcategory = from;
				datItemTo.reason = datItem.reason; 
				datItemTo.payee = datItem.payee;
				datItemTo.category = datItem.category;
				datItemTo.note = datItem.note;
				datItemTo.date = datItem.date;
				datItemTo.amountIncome = datItemTo.amountAccount;
			}

			// 0 means success; other codes choose the error message in the switch below.
			int rc = 0;
			int toasterText = 0;
			// New transfer: datItem is inserted first. Only if that succeeds are the recent from,
			// to and reason remembered, the transfer payee recorded, and the counterpart inserted.
			if (datItem.rowid < 0) 
			{
				if ( (rc = Main.db.insertItems(datItem, null)) == 0) 
				{
					Main.recentAccountFrom = datItem.account;
					Main.recentAccountTo = datItem.subcategory;
					Main.recentReasonTo = datItem.reason;
					Main.db.setPayeeTransfer(Main.recentAccountTo, Main.recentAccountFrom, Main.recentReasonTo);
					
					// A nonzero datItem.amountIncome replaces the form amount on the counterpart.
					// Example: form amount 1000 with datItem.amountIncome 900 gives the
					// counterpart amountAccount and amountIncome 900 and amountExpense 0.
					if (datItem.amountIncome != 0)
					{
						datItemTo.amountAccount = datItem.amountIncome;
						datItemTo.amountIncome = datItemTo.amountAccount;
						datItemTo.amountExpense = 0;
					}
						
					rc = Main.db.insertItems(datItemTo, null);
				}
				toasterText = R.string.msgItemInserted;
			} 
			else 
			{
				// The counterpart is updated only after datItem's update returns 0.
				if (!unchanged)
				{
					if ( (rc = Main.db.updateItems(datItem, null)) == 0)
					{
						toasterText = R.string.msgItemUpdated;
						
						if (datItemTo != null)
						{
							if (datItem.amountIncome != 0)
							{
								datItemTo.amountAccount = datItem.amountIncome;
								datItemTo.amountIncome = datItemTo.amountAccount;
								datItemTo.amountExpense = 0;
							}
							
							rc = Main.db.updateItems(datItemTo, null);
						}
					}
					// After a failure datItem already holds the new values, so the unchanged test
					// would pass on the next OK. This flag forces the update to be tried again.
					unsaved = rc != 0;
				}	
			}
			
			// 1 is a save error, 2 a full database, and any other nonzero code shows
			// Database.lastError. toasterText stays 0 on an unchanged edit, so no toast appears.
			switch (rc) 
			{
				case 0:
					if (toasterText > 0) 
			            Toast.makeText(this, toasterText, Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK);
					finish();
					break;

				case 1:
					Main.showMessage(this, R.string.errorDb, R.string.msgSaveItem);
					break;

				case 2:
					Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
					break;

				default:
					Main.showMessage(this, res.getString(R.string.errorDb), res.getString(R.string.msgDbError) + Database.lastError);
					break;
			}
		}
		
		else if (view == cmdCancel) 
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		else if (view == cmdFrom) 
		{
			isFrom = true;
			
			final Intent accounts = new Intent(Intent.ACTION_PICK);
			// Both account buttons use REQUEST_CODE_ACCOUNT. isFrom records which button receives the
			// result and survives recreation through the saved state.
			accounts.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActAccounts");
			accounts.putExtra("account", cmdFrom.getText());
			startActivityForResult(accounts, Main.REQUEST_CODE_ACCOUNT);
		}
		
		else if (view == cmdTo) 
		{
			isFrom = false;
			
			final Intent accounts = new Intent(Intent.ACTION_PICK);
			accounts.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActAccounts");
			accounts.putExtra("account", cmdTo.getText());
			startActivityForResult(accounts, Main.REQUEST_CODE_ACCOUNT);
		}
		else if (view == cmdReason) 
		{
			final Intent reasons = new Intent(Intent.ACTION_PICK);
			reasons.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReasons");

			// Records the transfer payee (to account, from account, reason) before the reason
			// picker opens. The picker receives the to account as payee, TYPE_TRANSFER and the
			// current reason.
			Main.db.setPayeeTransfer(cmdTo.getText().toString(), cmdFrom.getText().toString(), cmdReason.getText().toString());
			
			reasons.putExtra("payee", cmdTo.getText());
			reasons.putExtra("type", DatPayee.TYPE_TRANSFER);
			reasons.putExtra("reason", cmdReason.getText());
			startActivityForResult(reasons, Main.REQUEST_CODE_REASON);
		}
 
		else if (view == cmdDate) 
		{
			// Splits the encoded date; the dialog gets month - 1 because DatePicker months count
			// from 0.
			int year = date / 10000;
			int month = (date / 100) % 100;
			int day = date % 100;
			new DlgDatePicker(this, this, year, month - 1, day).show();
		}
	}
	
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) 
		{
			// REQUEST_CODE_ACCOUNT is the account picker and REQUEST_CODE_REASON the reason picker.
			if (requestCode == Main.REQUEST_CODE_ACCOUNT) 
			{
				final DatAccount datAccount = (DatAccount) data.getSerializableExtra("datAccount");
				if (datAccount != null) 
				{
					 // Picking the from account also refreshes the currency symbol beside the
					 // amount.
					 if (isFrom)
					 {
						 cmdFrom.setText(datAccount.account);
						 Main.getCurrencyAccount(datAccount.account);						 
						 lblAmount.setText(Main.datCurrencyAccount.symbol);
					 }	 
					 else
					 {
						cmdTo.setText(datAccount.account);
					 	// For a new transfer, picking a destination fills in the reason last used
					 	// with that destination, if one is stored.
					 	if (datItem.rowid < 0)
					 	{
						 	final DatPayee datPayeeTransfer = Main.db.getPayeeTransfer(datAccount.account);
						 	if (datPayeeTransfer != null)
						 		cmdReason.setText(datPayeeTransfer.recentReason);
					 	}
					 }	
				}
			} 
			else if (requestCode == Main.REQUEST_CODE_REASON) 
			{
				final DatReason datReason = (DatReason) data.getSerializableExtra("datReason");
				if (datReason != null)
					cmdReason.setText(datReason.reason);
			}
		}	
		else if (resultCode == RESULT_CANCELED && requestCode == Main.REQUEST_CODE_REASON)
			cmdReason.setText("");
	}

    public void onDateSet(DatePicker view, int dateYear, int dateMonth, int dateDay) 
    {
      // DatePicker months count from 0, so they are shifted to 1-based before encoding into date.
      dateMonth += 1;
	  cmdDate.setText(Format.formatDate(dateYear, dateMonth, dateDay));
	  date = dateYear * 10000 + dateMonth * 100 + dateDay;
    }

    // Currency Rate Dialog.

	private final static int DIALOG_CURRENCY_RATE = 1;
	/**
	 * Rate handed to the dialog: the stored one for this pair and date, or a blank one holding
	 * only the pair.
	 */
	private DatCurrencyRate datCurrencyRate;

	/**
	 * Returns true only when it has opened the rate dialog, telling the caller to stop. Returns
	 * false for equal currencies, or when Main.listCurrencyRates already holds this pair for the
	 * current date. The shared list is created on first use.
	 */
	public boolean checkCurrencyRate(String fromCurrency, String toCurrency)
	{
		if (fromCurrency.equals(toCurrency))
			return false;
		
		if (Main.listCurrencyRates == null)
			Main.listCurrencyRates = new Vector<DatCurrencyRate>();
		
		for (DatCurrencyRate rate : Main.listCurrencyRates)
		{
			if (rate.fromCurrency.equals(fromCurrency) && rate.toCurrency.equals(toCurrency) && rate.fromDate == date)
				return false;
		}	
			
		datCurrencyRate = Main.db.getCurrencyRate(fromCurrency, toCurrency, date);
		if (datCurrencyRate == null)
		{
			datCurrencyRate = new DatCurrencyRate();	
			datCurrencyRate.fromCurrency = fromCurrency;
			datCurrencyRate.toCurrency = toCurrency;
		}		
		
		// onCurrencyRate calls removeDialog, so each showDialog runs onCreateDialog again with the
		// current datCurrencyRate and date.
		showDialog(DIALOG_CURRENCY_RATE);		
		
		return true;
	}	
	
	@Override protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
			case DIALOG_CURRENCY_RATE:	
				final DlgCurrencyRate dlg = new DlgCurrencyRate(this, this, datCurrencyRate, date); 
				dlg.setCancelable(true);
				return dlg;
	    }
		
		return null;
	}

	/**
	 * Called when the rate dialog closes. It removes the dialog so it is rebuilt next time; on
	 * confirmation it runs the whole OK path again.
	 */
	public void onCurrencyRate(boolean ok)
	{
		removeDialog(DIALOG_CURRENCY_RATE);
		if (ok)
		{
			onClick(cmdOk);
			return;
		}
	}
}

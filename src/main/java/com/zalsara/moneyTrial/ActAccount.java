/*
 * Edits a single account, new or existing, received as a serialized object in the launching
 * intent. onCreate fills the form from that record and from Main.datCurrencyAccount, whose scale
 * is used both to show and to parse the balance. Picking a currency in ActCurrencies replaces that
 * shared value. OK and the Back key check the form, write it through Main.db with an insert or an
 * update, and return the record in the launching intent. The options menu deletes the record after
 * a confirmation dialog.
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

/**
 * Edits one account passed in the "datAccount" extra. Results: RESULT_OK with the edited account,
 * RESULT_CANCELED after a delete, Main.RESULT_NOTFOUND when the extra is missing, and
 * Main.RESULT_NOREFRESH on Cancel. A delete therefore reads as a cancel to the caller.
 */
public class ActAccount extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{
    private static final int MENU_HELP		= Menu.FIRST;
    private static final int MENU_DELETE	= Menu.FIRST + 1;

    private Button			cmdCurrency, cmdOk, cmdCancel;
    private EditText		txtAccount, txtBalance, txtNote;
    private CheckBox		chkObsolete, chkInclude;
    private DatAccount		datAccount;
    // Set while the fields of datAccount hold an update that failed, so OK tries it again.
    private boolean			unsaved;
    private Intent			intent;
    /**
     * Kept so onClick(DialogInterface, int) can tell the delete confirmation apart from any other
     * dialog.
     */
    private DialogInterface	dlgDelete;
    private Resources		res;
    
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate (savedInstanceState);

    	// Applied right after super.onCreate so the theme is in place before setContentView
    	// inflates the layout.
    	Main.setTheme (this);

   		intent = getIntent ();
   		res = getResources ();
   		
		String action = intent.getAction ();
    	
		// Without the extra, the activity ends with Main.RESULT_NOTFOUND before any layout is set.
		datAccount = (DatAccount) intent.getSerializableExtra ("datAccount");
		if (datAccount == null) {
			setResult (Main.RESULT_NOTFOUND);
			finish ();
			return;
		}
    	
		// ACTION_INSERT gives the new-account title; any other action, including ACTION_EDIT from
		// the list, gives the edit title.
		if (action.equals (Intent.ACTION_INSERT))
			setTitle (Main.title + res.getString (R.string.newAccount));
    	else
    		setTitle (Main.title + res.getString (R.string.editAccount));

    	setContentView (R.layout.edit_account);
    	
    	// Called before the balance is formatted below, which reads the scale from
    	// Main.datCurrencyAccount.
    	Main.getCurrencyAccount (datAccount.account);

    	txtAccount = (EditText) findViewById (R.id.textAccount);
    	txtAccount.setText (datAccount.account);
    	
    	cmdCurrency = (Button) findViewById (R.id.textCurrency);
    	cmdCurrency.setText (datAccount.currency);
    	cmdCurrency.setOnClickListener (this);

    	txtBalance = (EditText) findViewById (R.id.textBalance);
    	// The balance is held as a long and turned into text with the currency's scale; OK parses
    	// it back with the same shared scale.
    	txtBalance.setText (Format.formatDecimal (datAccount.balance, Main.datCurrencyAccount.scale));
    	txtBalance.setKeyListener (InputDecimal.getInstance ());
    	
    	txtNote = (EditText) findViewById (R.id.textNote);
    	txtNote.setText (datAccount.note);
    	
    	// state: 0 = included, 1 = obsolete, 2 = excluded
    	chkObsolete = (CheckBox) findViewById (R.id.checkObsolete);
    	// State 1 checks only the obsolete box, state 0 only the include box, and state 2 leaves
    	// both clear.
    	chkObsolete.setChecked (datAccount.state == 1);

    	chkInclude = (CheckBox) findViewById (R.id.checkInclude);
    	chkInclude.setChecked (datAccount.state == 0);

    	cmdOk = (Button) findViewById (R.id.buttonOk);
    	cmdOk.setOnClickListener (this);
    	cmdCancel = (Button) findViewById (R.id.buttonCancel);
    	cmdCancel.setOnClickListener (this);

    	// The currency is shown on a button, so it is kept in the bundle under "currency", and the
    	// balance is saved with its scale.
    	if (savedInstanceState != null) {
    		cmdCurrency.setText (savedInstanceState.getString ("currency"));
    		// If the saved code is not found, the currency set up before the layout stays in
    		// Main.datCurrencyAccount while the button still shows the saved code.
    		DatCurrency datCurrency = Main.db.getCurrency (savedInstanceState.getString ("currency"));
    		if (datCurrency != null)
    			Main.datCurrencyAccount = datCurrency;
    	}
    }

    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
    	// EditText contents are restored by the framework, but a Button's text is not by default,
    	// so the picked code is stored here and read back in onCreate.
    	outState.putString ("currency", cmdCurrency.getText ().toString ());
    	super.onSaveInstanceState (outState);
    }
    
    public boolean onCreateOptionsMenu (Menu menu)
    {
        super.onCreateOptionsMenu (menu);
        
    	MenuItem mi;
    	mi = menu.add (0, MENU_HELP, 0, R.string.help);
    		mi.setShortcut ('1', 'h');
    		mi.setIcon (android.R.drawable.ic_menu_help);
    	mi = menu.add (0, MENU_DELETE, 0, R.string.removeAccount);
			mi.setShortcut ('2', 's');
    		mi.setIcon (android.R.drawable.ic_menu_delete);

    	return true;
    }
    
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId ()) {
	        case MENU_HELP:
	        	Main.showHelp (this, "ActAccount");
	        	break;
	        case MENU_DELETE:
	    		// Only the positive button has a listener, and setCancelable(false) keeps Back
	    		// from dismissing the dialog, so it ends either with No, doing nothing, or with
	    		// Yes, calling onClick(DialogInterface, int).
	    		dlgDelete = new AlertDialog.Builder (this)
    		        .setTitle (res.getString (R.string.deleteConfirmationTitle) + " " + datAccount.account)
    		        .setIcon (android.R.drawable.ic_dialog_alert)
    		        .setMessage (R.string.deleteConfirmationAccount)
    		        .setNegativeButton (R.string.noButton, null)
    		        .setPositiveButton (R.string.yesButton, this)
    		        .setCancelable (false)
    		        .show ();
	        	break;
	            
        }
        return super.onOptionsItemSelected (item);
    }
   	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		// Back works like OK: a valid entry is saved, and the screen stays open when checking or
		// saving fails, since onClick only finishes on success. Returning true stops the default
		// Back handling from also closing the activity.
		case KeyEvent.KEYCODE_BACK:
			onClick (cmdOk);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public void onClick (DialogInterface dialog, int which)
    {
    	if (dialog == dlgDelete) {
	   		// A nonzero status from deleteAccount keeps the screen open with an error; success
	   		// ends with RESULT_CANCELED, which the account list still answers with a refresh.
	   		if (Main.db.deleteAccount (datAccount) != 0) {
				Main.showMessage (this, R.string.errorDb, R.string.msgRemoveAccount);
	   		} else {
				setResult (RESULT_CANCELED);
				finish ();
	   		}
    	}
    }
    
    public void onClick (View v)
    {
    	if (v == cmdOk) {
    		String	currency = cmdCurrency.getText ().toString ().trim ();
    		String	account = txtAccount.getText ().toString ().trim ();
    		String	note = txtNote.getText ().toString ().trim ();
    		int		state;
    		// Obsolete wins over include: with both boxes checked the state is 1, with neither it
    		// is 2.
    		if (chkObsolete.isChecked ())
    			state = 1;
    		else if (chkInclude.isChecked ())
    			state = 0;
			else
				state = 2;
    			
    		long	balance;
    		String	s = txtBalance.getText ().toString ().trim ();
    		// An empty field saves a balance of 0; otherwise the text is parsed with the scale of
    		// the currency now picked.
    		if (s.length () > 0)
    			balance = Format.parseDecimal (s, Main.datCurrencyAccount.scale);
    		else
    			balance = 0;

    		String msg = null;
    		int status = 0;
			// An empty name stops here with a toast and focus on the name field, so nothing is
			// written and the screen stays open.
			if (account.length () == 0) {
				Toast.makeText (this, R.string.msgAccount, Toast.LENGTH_LONG).show ();
				txtAccount.requestFocus ();
				return;
			}

    		// A negative rowid marks a record that is not yet in the database.
    		if (datAccount.rowid < 0) {
    			// Add a new account
		   		datAccount.account = account;
		   		datAccount.currency = currency;
		   		datAccount.balance = balance;
    			datAccount.note = note;
		   		datAccount.state = state;
	    		status = Main.db.insertAccount (datAccount);
	    		msg = res.getString (R.string.msgAccountInserted);
    		} else if (unsaved || ! datAccount.account.equals (account) || ! datAccount.currency.equals (currency)
    					|| ! datAccount.note.equals (note) || datAccount.balance != balance || datAccount.state != state) {
				// Update account
		   		datAccount.account = account;
		   		datAccount.currency = currency;
		   		datAccount.balance = balance;
    			datAccount.note = note;
		   		datAccount.state = state;
				status = Main.db.updateAccount (datAccount);
				// The fields already hold the new values, so without this flag a second OK on an
				// unchanged form would compare equal and skip the retry.
				unsaved = status != 0;
	    		msg = res.getString (R.string.msgAccountUpdated);
    		}
    		
    		// DB_ERROR_CONSTRAINT is a failed save and DB_ERROR_FULL a full database. Any other
    		// nonzero status shows Database.lastError.
    		switch (status) {
    		case 0:
    			if (msg != null)
    				Toast.makeText (this, msg, Toast.LENGTH_SHORT).show ();
    			// The launching intent is reused as the result, now carrying the edited record.
    			intent.putExtra ("datAccount", datAccount);
    			setResult (RESULT_OK, intent);
    			finish ();
    			break;
			case Database.DB_ERROR_CONSTRAINT:
				Main.showMessage (this, R.string.errorDb, R.string.msgSaveAccount);
				break;
			case Database.DB_ERROR_FULL:
				Main.showMessage (this, R.string.errorDb, R.string.msgDbFull);
				break;
    		default:
    			Main.showMessage (this, res.getString (R.string.errorDb), res.getString (R.string.msgDbError) + Database.lastError);
    			break;
    		}
    	} else if (v == cmdCancel) {
			// The list only reacts to RESULT_OK or RESULT_CANCELED, so RESULT_NOREFRESH leaves it unrefreshed.
			setResult (Main.RESULT_NOREFRESH);
   			finish ();
    	} else if (v == cmdCurrency) {
			// Main.REQUEST_CODE_CURRENCY is matched in onActivityResult.
			Intent intent = new Intent (Intent.ACTION_PICK);
			intent.setClassName (this.getBaseContext(), "com.zalsara.moneyTrial.ActCurrencies");
			intent.putExtra ("currency", cmdCurrency.getText ());
	        startActivityForResult (intent, Main.REQUEST_CODE_CURRENCY);
    	}
    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);

		DatCurrency	datCurrency;
		
		// A canceled pick leaves the button and the shared currency as they were.
		if (resultCode != RESULT_OK)
			return;
	
		if (requestCode == Main.REQUEST_CODE_CURRENCY) {
			// A result without a "datCurrency" extra is ignored.
			datCurrency = (DatCurrency) data.getSerializableExtra ("datCurrency");
			if (datCurrency != null) {
				cmdCurrency.setText (datCurrency.currency);
				// The balance is saved with the scale of the picked currency.
				Main.datCurrencyAccount = datCurrency;
			}
		}
	}
}

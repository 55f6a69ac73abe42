/*
 * Edits or creates one currency passed in as the serializable extra datCurrency, and reports the
 * outcome to the caller through the result code. The OK button, which the Back key also triggers,
 * validates the form and then inserts, skips or updates through Main.db; on success it returns the
 * saved currency with RESULT_OK. When an update changes the scale, updateScale asks whether to
 * convert existing data before finishing. The options menu can delete the currency after a
 * confirmation, which finishes with RESULT_CANCELED.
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
import android.widget.EditText;
import android.widget.Toast;

public class ActCurrency extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{
    /**
     * The launching intent, reused as the result intent that carries the saved currency back.
     */
    private Intent intent;

    private EditText txtCurrency;
    private EditText txtSymbol;
    private EditText txtScale;
    private EditText txtNote;
    
    private Button cmdOk;
    private Button cmdCancel;

    /**
     * Working copy from the caller; its fields are overwritten before each insert or update, and
     * the next OK compares the form against them.
     */
    private DatCurrency datCurrency;
    // The stored scale while the fields of datCurrency hold an update that failed, else -1.
    private int unsavedScale = -1;
    private DialogInterface dlgDelete;
    private Resources res;

    
    private static final int MENU_HELP		= Menu.FIRST;
    private static final int MENU_DELETE	= Menu.FIRST + 1;

    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Main.setTheme(this);
        intent 	= getIntent();
        res 	= getResources();
        
     	String action = intent.getAction();
     	datCurrency = (DatCurrency) intent.getSerializableExtra("datCurrency");
     	if (datCurrency == null) {
     		// With no currency there is nothing to edit; the return stops the setup below, which
     		// would dereference it. ActCurrencies neither forwards nor reloads on this result
     		// code.
     		setResult(RESULT_FIRST_USER + 1);
            finish();
            return;
     	}

     	// The action only picks the title; insert versus update is decided by rowid in onClick.
     	if (action.equals(Intent.ACTION_INSERT)) {
            setTitle(Main.title + res.getString(R.string.newCurrency));
     	} else {
            setTitle(Main.title + res.getString(R.string.editCurrency));
    	}
        
        setContentView(R.layout.edit_currency);

        txtCurrency = (EditText)findViewById(R.id.textCurrency);
        txtCurrency.setText(datCurrency.currency);

        txtSymbol = (EditText)findViewById(R.id.textSymbol);
        txtSymbol.setText(datCurrency.symbol);

        txtScale = (EditText)findViewById(R.id.textScale);
        // Scale is an int, so it is shown as text and parsed back with Format.parseInt on OK.
        txtScale.setText(String.valueOf(datCurrency.scale));

        txtNote = (EditText)findViewById(R.id.textNote);
        txtNote.setText(datCurrency.note);

        cmdOk = (Button)findViewById(R.id.buttonOk);
        cmdOk.setOnClickListener(this);

        cmdCancel = (Button)findViewById(R.id.buttonCancel);
        cmdCancel.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);

    	menu.add(0, MENU_HELP,		0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
    	menu.add(0, MENU_DELETE,	0, R.string.removeCurrency).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId()) {
    	case MENU_HELP:
    		Main.showHelp(this, "ActCurrency");
    		break;
    		
    	case MENU_DELETE:
			dlgDelete = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datCurrency.currency)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.deleteConfirmationCurrency)
					.setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this)
					.setCancelable(false)
					.show();
			break;
    	}
    	return super.onOptionsItemSelected(item);
    }


    /**
     * Back saves like OK instead of leaving: an unchanged form finishes with RESULT_OK, while an
     * empty currency name only shows the warning and keeps the screen open.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
	    if (keyCode != KeyEvent.KEYCODE_BACK) {
	        return super.onKeyDown(keyCode, event);
	    }
	    onClick(cmdOk);
	    return true;
    }
	
    
    /**
     * A zero return from deleteCurrency is success; RESULT_CANCELED makes ActCurrencies reload its
     * list.
     */
    public void onClick(DialogInterface dialog, int which)
    {
        if (dialog == dlgDelete) {
    		if (Main.db.deleteCurrency(datCurrency) != 0) {
     			Main.showMessage(this, R.string.errorDb, R.string.msgRemoveCurrency);
    		} else {
                setResult(RESULT_CANCELED);
                finish();
    		}
        }
    }
    
    
    public void onClick(View v) 
    {
        if (v == cmdOk) {
        	int rc = -1;
        	int msgText = 0;
        	int oldScale = -1;
        	
        	// Fields are trimmed before they are compared and saved, so added surrounding spaces
        	// alone never count as a change.
        	String currency = txtCurrency.getText().toString().trim();
        	String symbol = txtSymbol.getText().toString().trim();
        	String note = txtNote.getText().toString().trim();
        	int scale = Format.parseInt(txtScale.getText().toString());
        	
        	if (currency.length() == 0) {
	            Toast.makeText(ActCurrency.this, R.string.msgCurrency, Toast.LENGTH_LONG).show();
	            txtCurrency.requestFocus();
	            return;
        	}

        	// A negative rowid marks a currency not yet stored. If the insert fails the fields
        	// stay assigned, and the next OK tries the insert again.
        	if (datCurrency.rowid < 0) {
        		datCurrency.currency = currency;
        		datCurrency.symbol = symbol;
        		datCurrency.note = note;
        		datCurrency.scale = scale;
        		rc = Main.db.insertCurrency(datCurrency);
        		msgText = R.string.msgCurrencyInserted;
        		
        	} else if (unsavedScale < 0 && datCurrency.currency.equals(currency) 
        			&& datCurrency.symbol.equals(symbol)
        			&& datCurrency.note.equals(note)
        			&& datCurrency.scale == scale) {
        		// no changes
        		rc = 0;
        		
        	} else {
        		// oldScale is only set on update. On insert or no change it stays -1, so no scale
        		// prompt appears. A retried update keeps the scale that is still stored.
        		oldScale = unsavedScale < 0 ? datCurrency.scale : unsavedScale;
        		
        		datCurrency.currency = currency;
        		datCurrency.symbol = symbol;
        		datCurrency.note = note;
        		datCurrency.scale = scale;
        		rc = Main.db.updateCurrency(datCurrency);
        		// Worked case: the stored scale is 2, the user enters 4 and the update fails, so
        		// unsavedScale becomes 2 while datCurrency.scale is 4. On the next OK the
        		// no-change test is skipped and oldScale is 2. A successful update then resets
        		// unsavedScale to -1 and offers to rescale from 2 to 4.
        		unsavedScale = rc == 0 ? -1 : oldScale;
        		msgText = R.string.msgCurrencyUpdated;
        	}
        	
        	// The database returns 0 for success, DB_ERROR_FULL for a full database, and
        	// DB_ERROR_CONSTRAINT for a save failure. Anything else shows Database.lastError.
        	switch (rc) {
        	case 0:
        		// The no-change path leaves msgText at 0, so it closes without a toast.
        		if (msgText > 0) {
            		Toast.makeText(this, msgText, Toast.LENGTH_SHORT).show();
        		}
        		
        		// Runs after every successful save, the no-change case included.
        		Main.resetCurrencies();
        		intent.putExtra("datCurrency", datCurrency);
	            // The result is set before the scale prompt, so either answer there finishes with
	            // RESULT_OK and this currency.
	            setResult(RESULT_OK, intent);

	            // Only an update that changes the scale prompts; inserts and unchanged saves keep
	            // oldScale at -1 and close at once.
	            if (oldScale >= 0 && oldScale != datCurrency.scale) {
	            	updateScale(datCurrency, oldScale);
	            } else {
	            	finish();
	            }
	            break;

        	// On every failure the activity stays open with the form as typed, so OK can be
        	// pressed again.
        	case Database.DB_ERROR_FULL:
    			Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
    			break;
    			
        	case Database.DB_ERROR_CONSTRAINT:
    			Main.showMessage(this, R.string.errorDb, R.string.msgSaveCurrency);
    			break;
    			
        	default:
    			Main.showMessage(this, res.getString(R.string.errorDb), 
    					res.getString(R.string.msgDbError) + Database.lastError);
        		break;
        	}
        	
        } else if (v == cmdCancel) {
            // RESULT_FIRST_USER + 2 is neither OK nor canceled, so ActCurrencies neither forwards
            // nor reloads.
            setResult(RESULT_FIRST_USER + 2);
            finish();
        }
    }


    /**
     * datCurrency and oldScale are final so the anonymous listeners can capture them; this
     * datCurrency parameter shadows the field of the same name.
     */
    public void updateScale(final DatCurrency datCurrency, final int oldScale)
    {
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The prompt cannot be canceled, so the user must answer yes or no.
		builder.setMessage(res.getString(R.string.updateScale))
				.setCancelable(false)
				.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A negative return from Main.db.updateScale is a failure: the prompt
						// closes, the error is shown and the activity stays open. Otherwise the
						// activity finishes.
						if (Main.db.updateScale(datCurrency, oldScale) < 0) {
							dialog.cancel();
			                Main.showMessage(ActCurrency.this, res.getString(R.string.errorDb), 
			                		res.getString(R.string.msgDbError) + Database.lastError);
						} else {
				            finish();
						}
					}
				})
				.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// No keeps the new scale as saved without calling updateScale, then
						// finishes.
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();    	
    }

}

/*
 * Loads every setting from Main's static fields into the widgets in onCreate and copies them back
 * only when OK is pressed. onClick tells the three buttons apart by identity. OK assigns each
 * widget's value to Main, saves through setSettings and then resets the cached currencies, in that
 * order. The currency button opens ActCurrencies as a picker, and onActivityResult keeps its
 * choice in this activity's fields until OK.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Edits the user settings held in Main's static fields. OK stores them through Main.setSettings and
 * returns 4 when the database name changed (the new database opens at the next start), else 5 so
 * the caller re-applies the colours. Cancel returns RESULT_CANCELED and changes nothing.
 */
public class ActSettings extends Activity implements View.OnClickListener
{
    /**
     * The only options menu entry.
     */
    private static final int MENU_HELP		= Menu.FIRST;

    private Spinner			cboTheme, cboDecimalPoint;
    private Button			cmdCurrency, cmdOk, cmdCancel;
    private EditText		txtUnlockKey, txtDbName, txtExportDir, txtExportFile;
    private EditText		txtEmailTo, txtEmailCC, txtCameraDir, txtMaxDays;
    /**
     * Working copy of the default currency and symbol, changed by the picker result and copied to
     * Main only on OK.
     */
    private String			currency, symbol;
    private Resources		res;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate (savedInstanceState);

    	Main.setTheme (this);
    	res = getResources ();

    	setTitle (Main.title + res.getString (R.string.settings));
    	setContentView (R.layout.settings);

    	cboTheme = (Spinner) findViewById (R.id.spinnerTheme);
    	ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,
    			res.getStringArray (R.array.themes));
    	adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
    	cboTheme.setAdapter (adapter);
    	// Main.theme is used directly as the spinner row, so it indexes into the themes array.
    	cboTheme.setSelection (Main.theme);

    	cboDecimalPoint = (Spinner) findViewById (R.id.spinnerDecimalPoint);
    	// Main.tabDecimalPoint supplies both the choices shown and the values stored on OK.
    	adapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, Main.tabDecimalPoint);
    	adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
    	cboDecimalPoint.setAdapter (adapter);
    	// "." is index 0 and "," index 1.
    	cboDecimalPoint.setSelection (Main.decimalPoint.equals (Main.tabDecimalPoint[1]) ? 1 : 0);

    	// The picked currency is kept here and stored only on OK.
    	currency = Main.defaultCurrency;
    	symbol = Main.defaultSymbol;
    	cmdCurrency = (Button) findViewById (R.id.textCurrency);
    	cmdCurrency.setText (currency);
    	cmdCurrency.setOnClickListener (this);

    	txtUnlockKey = (EditText) findViewById (R.id.textUnlockKey);
    	txtUnlockKey.setText (Main.unlockKey);
    	txtDbName = (EditText) findViewById (R.id.textDbName);
    	txtDbName.setText (Main.dbName);
    	txtExportDir = (EditText) findViewById (R.id.textExportDir);
    	txtExportDir.setText (Main.exportDir);
    	txtExportFile = (EditText) findViewById (R.id.textExportFile);
    	txtExportFile.setText (Main.exportFile);
    	txtEmailTo = (EditText) findViewById (R.id.textEmailTo);
    	txtEmailTo.setText (Main.emailTo);
    	txtEmailCC = (EditText) findViewById (R.id.textEmailCC);
    	txtEmailCC.setText (Main.emailCC);
    	txtCameraDir = (EditText) findViewById (R.id.textCameraDir);
    	txtCameraDir.setText (Main.cameraDir);
    	txtMaxDays = (EditText) findViewById (R.id.textMaxDays);
    	txtMaxDays.setText (String.valueOf (Main.maxDays));

    	cmdOk = (Button) findViewById (R.id.buttonOk);
    	cmdOk.setOnClickListener (this);
    	cmdCancel = (Button) findViewById (R.id.buttonCancel);
    	cmdCancel.setOnClickListener (this);
    }

    public boolean onCreateOptionsMenu (Menu menu)
    {
        super.onCreateOptionsMenu (menu);
    	menu.add (0, MENU_HELP, 0, R.string.help).setShortcut ('1', 'h').setIcon (android.R.drawable.ic_menu_help);
    	return true;
    }

    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId () == MENU_HELP)
        	Main.showHelp (this, "ActSettings");
        return super.onOptionsItemSelected (item);
    }

    public void onClick (View v)
    {
    	if (v == cmdOk) {
    		// The trimmed name is compared with the stored name before Main.dbName is overwritten
    		// below, so the comparison still sees the old value.
    		String name = txtDbName.getText ().toString ().trim ();
    		// A changed database name takes effect at the next start: the caller ends the app on 4.
    		int result = name.equals (Main.dbName) ? Main.RESULT_REFRESH : Main.RESULT_EXIT;

    		// The selected spinner positions map back to the same arrays the spinners were filled
    		// from.
    		Main.theme = cboTheme.getSelectedItemPosition ();
    		Main.decimalPoint = Main.tabDecimalPoint[cboDecimalPoint.getSelectedItemPosition ()];
    		Main.defaultCurrency = currency;
    		Main.defaultSymbol = symbol;
    		// Every text field is trimmed before it is stored.
    		Main.unlockKey = txtUnlockKey.getText ().toString ().trim ();
    		Main.dbName = name;
    		Main.exportDir = txtExportDir.getText ().toString ().trim ();
    		Main.exportFile = txtExportFile.getText ().toString ().trim ();
    		Main.emailTo = txtEmailTo.getText ().toString ().trim ();
    		Main.emailCC = txtEmailCC.getText ().toString ().trim ();
    		Main.cameraDir = txtCameraDir.getText ().toString ().trim ();
    		Main.maxDays = Format.parseInt (txtMaxDays.getText ().toString ().trim ());
    		// setSettings runs after all assignments, so it stores the new values.
    		Main.main.setSettings ();
    		// The cached account and class currencies fall back to the default currency.
    		Main.resetCurrencies ();

    		// The result code chosen before the fields were overwritten tells the caller whether
    		// to end or refresh.
    		setResult (result);
    		finish ();
    	} else if (v == cmdCancel) {
    		// Cancel returns without touching Main, so the picked currency is dropped too.
    		setResult (RESULT_CANCELED);
    		finish ();
    	} else if (v == cmdCurrency) {
    		Intent intent = new Intent (Intent.ACTION_PICK);
    		intent.setClassName (this.getBaseContext (), "com.zalsara.moneyTrial.ActCurrencies");
    		// The picker receives the working currency, which may already differ from Main's
    		// default.
    		intent.putExtra ("currency", currency);
    		startActivityForResult (intent, Main.REQUEST_CODE_CURRENCY);
    	}
    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);

		// Only an OK result from the currency picker is handled; any other result keeps the
		// working currency.
		if (resultCode != RESULT_OK || requestCode != Main.REQUEST_CODE_CURRENCY)
			return;

		DatCurrency datCurrency = (DatCurrency) data.getSerializableExtra ("datCurrency");
		// Without a datCurrency extra the working currency and the button text stay as they were.
		if (datCurrency != null) {
			currency = datCurrency.currency;
			symbol = datCurrency.symbol;
			cmdCurrency.setText (currency);
		}
	}
}

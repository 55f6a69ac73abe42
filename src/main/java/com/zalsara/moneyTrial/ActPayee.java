/*
 * Edits a single payee or payer record and saves it through Main.db. rowid chooses between insert
 * and update. On success the updated object goes back in the result intent. The Back key runs the
 * same path as OK, so leaving the screen validates and saves. Deletion goes through a confirmation
 * dialog, and its Yes button calls back into this activity as its DialogInterface listener.
 * Spinner position 0 stands for type 1 (payee) and position 1 for type 2 (payer).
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for creating or editing one payee or payer, passed in as the serializable extra
 * "datPayee". Result codes: RESULT_OK for saved or unchanged, RESULT_CANCELED for deleted,
 * Main.RESULT_NOTFOUND for a missing extra, Main.RESULT_NOREFRESH for cancelled.
 */
public class ActPayee extends Activity implements View.OnClickListener,DialogInterface.OnClickListener
{
	/**
	 * This is a static array shared by every instance. onCreate overwrites its entries with
	 * localised labels before the spinner adapter is built.
	 */
	private static String tabTypes[]={ "Expense","Income" };
	private static final int MENU_HELP=1;
	private static final int MENU_DELETE=2;

	private EditText txtPayee;
	private EditText txtNote;
	private Spinner cboType;
	private Button cmdOk;
	private Button cmdCancel;
	private Intent intent;
	private Resources res;
	private DatPayee datPayee;
	// Set while the fields of datPayee hold an update that failed, so OK tries it again.
	private boolean unsaved;
	private DialogInterface dlgDelete;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Main.setTheme(this);

		intent=getIntent();
		res=getResources();

		String action=intent.getAction();
		
		tabTypes[0]=res.getString(R.string.payee);
		tabTypes[1]=res.getString(R.string.payer);
	
		datPayee=(DatPayee) intent.getSerializableExtra("datPayee");

		// Returning here, before setContentView, leaves every view field unset. Nothing else in
		// this activity may run afterwards.
		if(datPayee==null)
		{
			setResult(Main.RESULT_NOTFOUND);
			finish();
			return;
		}

		if(action.equals(Intent.ACTION_INSERT))
		{
			// For inserts the title depends on the type, and any type other than 1 or 2 keeps the
			// generic label. Edits use R.string.editPayer for both types.
			int id=R.string.newPayeePayer;
			// type 1 is a payee, type 2 a payer
			switch(datPayee.type)
			{
				case 1: id=R.string.newPayee; break;
				case 2: id=R.string.newPayer; break;
			}
			setTitle(Main.title+res.getString(id));
		}
		else
			setTitle(Main.title+res.getString(R.string.editPayer));

		setContentView(R.layout.edit_payee);
		
		if(datPayee.type==2)
		{
			TextView lbl=(TextView) findViewById(R.id.labelPayee);
			lbl.setText(res.getString(R.string.payer));
		}

		txtPayee=(EditText) findViewById(R.id.textPayee);
		txtPayee.setText(datPayee.payee);

		txtNote=(EditText) findViewById(R.id.textNote);
		txtNote.setText(datPayee.note);

		cboType=(Spinner) findViewById(R.id.spinnerType);
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,tabTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboType.setAdapter(adapter);
		// Type 2 selects position 1, and any other type falls back to position 0 (payee).
		if(datPayee.type==2) cboType.setSelection(1);
		else cboType.setSelection(0);
		
		cmdOk=(Button) findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);

		cmdCancel=(Button) findViewById(R.id.buttonCancel);
		cmdCancel.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0,MENU_HELP,0,R.string.help).setShortcut('1','h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0,MENU_DELETE,0,datPayee.type==2?R.string.removePayer:R.string.removePayee).setShortcut('2','s')
			.setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case MENU_HELP:
				Main.showHelp(this,"ActPayee");
				break;

			case MENU_DELETE:
				// The dialog is kept in a field so onClick(DialogInterface,int) can tell it apart.
				// It cannot be cancelled, so only Yes or No closes it, and No just dismisses it.
				dlgDelete=new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.deleteConfirmationTitle)+" "+datPayee.payee)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(datPayee.type==2?R.string.deleteConfirmationPayer:R.string.deleteConfirmationPayee)
					.setNegativeButton(R.string.noButton,null)
					.setPositiveButton(R.string.yesButton,this).setCancelable(false).show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int code,KeyEvent event)
	{
		// Back is routed to OK. An empty name shows a toast and keeps the screen open, and a
		// failed save shows an error instead of leaving.
		if(code!=KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(code,event);
		else
		{
			onClick(cmdOk);
			return true;
		}
	}

	@Override
	public void onClick(DialogInterface dlg,int button)
	{
		if(dlg==dlgDelete)
		{
			// A nonzero return from deletePayee is treated as failure, and the screen stays open.
			// On success RESULT_CANCELED tells the caller the record is gone.
			if(Main.db.deletePayee(datPayee)!=0) Main.showMessage(this,R.string.errorDb,datPayee.type==2?R.string.msgRemovePayer:R.string.msgRemovePayee);
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view==cmdOk)
		{
			int msgInfo=0;
			String payee=txtPayee.getText().toString().trim();
			String note=txtNote.getText().toString().trim();
			// Maps spinner position back to type: position 1 gives 2, anything else gives 1.
			int type=cboType.getSelectedItemPosition()==1?2:1;
			if(payee.length()==0)
			{
				Toast.makeText(this,R.string.msgPayee,Toast.LENGTH_LONG).show();
				txtPayee.requestFocus();
				return;
			}
			else
			{
				int result=1;
				// A negative rowid marks a record that has not been stored yet.
				if(datPayee.rowid<0) // Insert
				{
					datPayee.payee=payee;
					datPayee.note=note;
					datPayee.type=type;
					result=Main.db.insertPayee(datPayee);
					if(datPayee.type==2) msgInfo=R.string.msgPayerInserted;
					else msgInfo=R.string.msgPayeeInserted;
				}
				else if(unsaved || !datPayee.payee.equals(payee) || !datPayee.note.equals(note) || datPayee.type!=type) // Update if data has changed
				{
					datPayee.payee=payee;
					datPayee.note=note;
					datPayee.type=type;
					result=Main.db.updatePayee(datPayee);
					// After a failed update the fields of datPayee already hold the new values.
					// Without this flag, the next OK would see no difference and report success
					// without writing.
					unsaved=result!=0;
					if(datPayee.type==2) msgInfo=R.string.msgPayerUpdated;
					else msgInfo=R.string.msgPayeeUpdated;
				}
				else
					result=0; // No change
				// 0 means success, DB_ERROR_CONSTRAINT a save error, DB_ERROR_FULL a full database, and
				// anything else a generic error with Database.lastError. When nothing changed, msgInfo
				// stays 0, so no toast is shown but RESULT_OK is still returned.
				switch(result)
				{
					case 0: if(msgInfo>0) Toast.makeText(this,msgInfo,Toast.LENGTH_SHORT).show();
						// The launching intent is reused as the result, with the saved record put
						// back under "datPayee".
						intent.putExtra("datPayee",datPayee);
						setResult(RESULT_OK,intent);
						finish();
						break;
	
					case Database.DB_ERROR_CONSTRAINT: Main.showMessage(this,R.string.errorDb,datPayee.type==2?R.string.msgSavePayer:R.string.msgSavePayee);
						break;

					case Database.DB_ERROR_FULL: Main.showMessage(this,R.string.errorDb,R.string.msgDbFull);
						break;
					
					// For error codes not matched above, the text of Database.lastError is
					// appended to the generic database message.
					default: Main.showMessage(this,res.getString(R.string.errorDb),res.getString(R.string.msgDbError)+Database.lastError);
			   	}
			}
		}
		else if(view==cmdCancel)
		{
			setResult(Main.RESULT_NOREFRESH);
			finish();
		}
	}
}

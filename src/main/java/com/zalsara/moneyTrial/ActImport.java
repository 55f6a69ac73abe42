/*
 * Lets the user pick an import file, its type and the type's format options, then runs the import
 * on a background thread while a progress dialog is shown. Before an import, the chosen options
 * are copied into static fields of Main, and run reads the file type back from there to pick the
 * Files import method. The file-type button decides which option views are visible, through
 * setVisibilityViews and the type's index in Main.importFileTypes. If a delete checkbox is ticked,
 * the user must confirm and Main.db.deleteAll must return 0 before the thread starts. The worker
 * stores its return code in rc and posts an empty message to handler, which closes the progress
 * dialog and reports the result.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

//=== Activity to import data files
public class ActImport extends Activity implements View.OnClickListener,
	AdapterView.OnItemClickListener, Runnable, DialogInterface.OnClickListener {
	
	/**
	 * Id of the only options menu item, matched in onOptionsItemSelected.
	 */
	private static final int MENU_HELP = 1;
	
	private Activity context;			// This context
	private Resources res;					// Resources
	
	private Spinner cboCharset;			// Combo character sets
	private Spinner cboDecimalPoint;	// Combo Decimal point
	private Spinner cboDateFormat;		// Combo Date Format
	private EditText txtFileName;
	private Button cmdFileType;
	private Button cmdAccount;
	private Button cmdTarget;
	private Button cmdImport;
	
	//=== Checkbox delete
	private CheckBox chkDeleteAll;
	private CheckBox chkDeleteItems;
	//=== Checkbox adjust balance
	private CheckBox chkAdjustBalance;
	//=== Checkbox payee/description
	private CheckBox chkPayeeDescr;
	//=== Various views
	private View lblCharset;
	private View lblDecimalPoint;
	private View lblDateFormat;
	private View lblAccount;
	private View lblTarget;
	
	//=== Stored status
	private String fileName;
	/**
	 * Defaults for the three checkboxes. onCreate applies them, and onSaveInstanceState and the
	 * import click copy the checkbox states back here.
	 */
	private boolean deleteAll=false;
	private boolean deleteItems=false;
	private boolean adjustBalance=true;
	/**
	 * Set true only while run is executing the import call.
	 */
	private boolean busy=false;
	/**
	 * Return code of the last import, written on the worker thread and read by handler: -3 is a
	 * database error, -2 a full database, any other negative a file read failure, and zero or more
	 * success. If the file type matches none of the three known types, run leaves the previous
	 * value.
	 */
	private int rc;

	/**
	 * Kept so onClick(DialogInterface) can tell the delete confirmation apart from other dialogs.
	 */
	private DialogInterface dlgDelete;
	private ProgressDialog dlgProgress;
	
	
	// These are for dialog selection
	private Dialog selectionDialog; 	// Dialog Window
	/**
	 * The three selection dialogs share this one set of fields, so only the most recently opened
	 * dialog is valid when onItemClick runs.
	 */
	private Button selectionButton;		// Button to get/set value
	private ListView selectionList;		// ListView of selections
	private List<String> selectionValues;
	private ArrayAdapter<String> selectionAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);
		context=this;
		//=== Set basic defaults
		res = getResources();
		//=== Display layout
		setTitle(Main.title+res.getString(R.string.importItems));
		this.setContentView(R.layout.import1);
		//==== Setup Spinners
		cboCharset=(Spinner)this.findViewById(R.id.spinnerCharset);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,Main.listCharsets);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboCharset.setAdapter(adapter);
		// Main.importCharset holds an index into the same list, so the spinner reopens on the last
		// choice used.
		cboCharset.setSelection(Main.importCharset);
	      
		cboDateFormat=(Spinner)this.findViewById(R.id.spinnerDateFormat);
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,Main.tabDateFormat);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboDateFormat.setAdapter(adapter);
		cboDateFormat.setSelection(Main.importDateFormat);
	      
		cboDecimalPoint=(Spinner)this.findViewById(R.id.spinnerDecimalPoint);
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,Main.tabDecimalPoint);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboDecimalPoint.setAdapter(adapter);
		cboDecimalPoint.setSelection(Main.importDecimalPoint);
		//=== Setup Button
		cmdFileType=(Button)this.findViewById(R.id.textFileType);
		cmdFileType.setText(Main.importFileType);
		cmdFileType.setOnClickListener(this);
		cmdAccount=(Button)this.findViewById(R.id.textAccount);
		cmdAccount.setText(Main.importAccount);
		cmdAccount.setOnClickListener(this);
		cmdTarget=(Button)this.findViewById(R.id.textTarget);
		cmdTarget.setText(Main.importTarget);
		cmdTarget.setOnClickListener(this);
		//=== Fetch file name
		txtFileName=(EditText)this.findViewById(R.id.textFileName);
		// The file name is prefilled from Main.exportFile and is read again only when Import is
		// pressed.
		txtFileName.setText(Main.exportFile);
		//=== Delete flag
		chkDeleteAll=(CheckBox)this.findViewById(R.id.checkDeleteAll);
		// The delete checkboxes are set from the fields here, but the setVisibilityViews call at
		// the end of onCreate unchecks both again.
		chkDeleteAll.setChecked(deleteAll);
		chkDeleteItems=(CheckBox)this.findViewById(R.id.checkDeleteItems);
		chkDeleteItems.setChecked(deleteItems);
		//=== Checkbox for Adjust Balance
		chkAdjustBalance=(CheckBox)this.findViewById(R.id.checkAdjustBalance);
		chkAdjustBalance.setChecked(adjustBalance);
		//=== Checkbox for payee/description
		chkPayeeDescr=(CheckBox)this.findViewById(R.id.checkPayeeDescr);
		chkPayeeDescr.setChecked(Main.qifPayeeDescr);
		//=== Start button
		cmdImport=(Button)this.findViewById(R.id.buttonImport);
		cmdImport.setOnClickListener(this);
		//=== Remaining views
		lblCharset=findViewById(R.id.labelCharset);
		lblDecimalPoint=findViewById(R.id.labelDecimalPoint);
		lblDateFormat=findViewById(R.id.labelDateFormat);
		lblAccount=findViewById(R.id.labelAccount);
		lblTarget=findViewById(R.id.labelTarget);
		//=== Set initial context
		this.setVisibilityViews(Main.importFileTypes.indexOf(Main.importFileType));
	 }

	 //=== Save status if interrupted
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    //=== Save status
		Main.importCharset=cboCharset.getSelectedItemPosition();
	    Main.importFileType=cmdFileType.getText().toString();
	    Main.importDateFormat=cboDateFormat.getSelectedItemPosition();
	    Main.importDecimalPoint=cboDecimalPoint.getSelectedItemPosition();
	    Main.importAccount=cmdAccount.getText().toString();
	    Main.importTarget=cmdTarget.getText().toString();
	    Main.qifPayeeDescr=chkPayeeDescr.isChecked();
	    // The delete and balance flags are kept only in instance fields.
	    deleteAll=chkDeleteAll.isChecked();
	    deleteItems=chkDeleteItems.isChecked();
	    adjustBalance=chkAdjustBalance.isChecked();
	}
	//=== Menu section
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	//=== Handles item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HELP:
			Main.showHelp(this,"ActImport");
			break;
		default:
			break;
		}
		// The superclass result is returned even after help has been shown.
		return super.onOptionsItemSelected(item);
	}

	//=== Callback for dialog input
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//=== Delete confirmation
		if (dialog==dlgDelete) {
			// deleteAll is true when the "delete all" box was ticked and false when only the items
			// box was. A nonzero return shows Database.lastError and the import thread is not
			// started.
			if (Main.db.deleteAll(deleteAll)!=0)
				Main.showMessage(
						this,
						res.getString(R.string.errorDb),
						res.getString(R.string.msgDbError)+Database.lastError
						);
			else
				startThread();
		}
	}
	
	@Override
	public void onClick(View v) {
		//=== Import data
		if (v==cmdImport) {
			Main.importCharset=cboCharset.getSelectedItemPosition();
			Main.importDateFormat=cboDateFormat.getSelectedItemPosition();
			Main.importDecimalPoint=cboDecimalPoint.getSelectedItemPosition();
			// The name is trimmed, so a name made only of spaces counts as empty and focus returns
			// to the field.
			fileName=txtFileName.getText().toString().trim();
			Main.importFileType=cmdFileType.getText().toString();
			Main.importAccount=cmdAccount.getText().toString();
			Main.importTarget=cmdTarget.getText().toString();
			Main.qifPayeeDescr=chkPayeeDescr.isChecked();
	        if (fileName.length()==0) {
	        	txtFileName.requestFocus();
			    return;
	        }
	        // Applies only to the third file type (QIF in setVisibilityViews). An account and a
	        // target are required only if the database already has some, so with none defined,
	        // empty values pass.
	        if (Main.importFileType.equals(Main.importFileTypes.elementAt(2))) {
	        	if (Main.importAccount.length()==0&&Main.db.getAccountStrings(false).size()>0){
	        		Toast.makeText(this,R.string.msgAccountDef,Toast.LENGTH_LONG).show();
	        		cmdAccount.requestFocus();
				    return;
	        	}
	        	else if (Main.importTarget.length()==0&&Main.db.getTargetStrings(false).size()>0){
	        		Toast.makeText(this,R.string.msgTargetDef,Toast.LENGTH_LONG).show();
	        		cmdTarget.requestFocus();
				    return;
	        	}
	        }
	        //=== Confirm delete items if required
			deleteAll=chkDeleteAll.isChecked();
			deleteItems=chkDeleteItems.isChecked();
			adjustBalance=chkAdjustBalance.isChecked();
	        //=== If no delete is requested, start the Thread
	        if (!deleteAll&&!deleteItems) {
	        	Main.main.setSettings();
	        	startThread();
	        }
	        else {
	        	//=== Else ask for confirmation
	        	dlgDelete=new AlertDialog.Builder(this).setTitle(R.string.deleteConfirmationTitle)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setMessage(deleteAll?R.string.deleteConfirmationAll:R.string.deleteConfirmationItems)
			    .setNegativeButton(R.string.noButton, null)
			    .setPositiveButton(R.string.yesButton, this)
			    .setCancelable(false)
			    .show();
	        }
		}
	  //=== File Type selection
	  else if (v==cmdFileType) {
		// Each click builds a new ListView and dialog whose adapter is backed by selectionValues,
		// so onItemClick's position indexes this same list.
		selectionValues=Main.importFileTypes;
	    selectionButton=cmdFileType;
      	selectionList=new ListView(this);
		selectionAdapter=new ArrayAdapter<String>(this,R.layout.list_dialog,R.id.list_dialog_TextView,selectionValues);
      	selectionList.setAdapter(selectionAdapter);
      	selectionList.setOnItemClickListener(this);
		selectionDialog=new Dialog(this);
      	selectionDialog.setContentView(selectionList);
      	selectionDialog.setTitle(R.string.selectFileType);
      	selectionDialog.setCanceledOnTouchOutside(true);
      	selectionDialog.show();
	  }
	  //=== Account selection
	  else if (v==cmdAccount) {
		// The account list is fetched fresh from the database each time the dialog opens.
		selectionValues=Main.db.getAccountStrings(false);
	    selectionButton=cmdAccount;
	  	selectionList=new ListView(this);
	  	selectionAdapter=new ArrayAdapter<String>(this,R.layout.list_dialog,R.id.list_dialog_TextView,selectionValues);
	  	selectionList.setAdapter(selectionAdapter);
	  	selectionList.setOnItemClickListener(this);
	  	selectionDialog=new Dialog(this);
	  	selectionDialog.setContentView(selectionList);
	  	selectionDialog.setTitle(R.string.selectAccount);
	  	selectionDialog.setCanceledOnTouchOutside(true);
	  	selectionDialog.show();
	  }
	  //=== Target selection
	  else if (v==cmdTarget) {
		selectionValues=Main.db.getTargetStrings(false);
	    selectionButton=cmdTarget;
		selectionList=new ListView(this);
		selectionAdapter=new ArrayAdapter<String>(this,R.layout.list_dialog,R.id.list_dialog_TextView,selectionValues);
		selectionList.setAdapter(selectionAdapter);
		selectionList.setOnItemClickListener(this);
		selectionDialog=new Dialog(this);
		selectionDialog.setContentView(selectionList);
		selectionDialog.setTitle(R.string.selectTarget);
		selectionDialog.setCanceledOnTouchOutside(true);
		selectionDialog.show();
	  }
	}//=== End Click

	//=== onItemClick from ListViews
	public void onItemClick(AdapterView<?> parent,View v,int position,long id){
		// The position indexes selectionValues, the same list that backs the adapter. The button
		// text becomes the exact list entry.
		//=== Set Button value
		selectionButton.setText(selectionValues.get(position));
		//=== Remove dialog window
        selectionDialog.cancel();
        //=== If Filetype Set context of data
        if (selectionButton==cmdFileType) setVisibilityViews(position);
    }
	
	//=== Set the visibility of the views as per data type;
	public void setVisibilityViews(int type) {
		// Every option view is first reset to the base state (charset shown, everything else
		// hidden), then the switch shows what the given type needs. Both delete boxes are also
		// unchecked on every call, so a delete choice never carries over to a new file type.
		// Example: type 1 (CSV) ends with only charset and adjust balance visible.
		cboCharset.setVisibility(View.VISIBLE);
		lblCharset.setVisibility(View.VISIBLE);
	    cboDecimalPoint.setVisibility(View.GONE);
	    lblDecimalPoint.setVisibility(View.GONE);
	    cboDateFormat.setVisibility(View.GONE);
	    lblDateFormat.setVisibility(View.GONE);
	    cmdAccount.setVisibility(View.GONE);
	    lblAccount.setVisibility(View.GONE);
	    cmdTarget.setVisibility(View.GONE);
	    lblTarget.setVisibility(View.GONE);
		chkDeleteAll.setVisibility(View.GONE);
		chkDeleteItems.setVisibility(View.GONE);
		chkAdjustBalance.setVisibility(View.GONE);
		chkDeleteAll.setChecked(false);
		chkDeleteItems.setChecked(false);
		chkPayeeDescr.setVisibility(View.GONE);
	    switch (type) {
	    //=== DAT
	    case 0:
			chkDeleteAll.setVisibility(View.VISIBLE);
			chkDeleteItems.setVisibility(View.VISIBLE);
			chkAdjustBalance.setVisibility(View.GONE);
		    cboCharset.setVisibility(View.GONE);
		    lblCharset.setVisibility(View.GONE);
		    break;
		    //=== CSV
	    case 1:
			chkAdjustBalance.setVisibility(View.VISIBLE);
		    break;
		    //=== QIF
	    case 2:
			chkDeleteAll.setVisibility(View.VISIBLE);
			chkDeleteItems.setVisibility(View.VISIBLE);
		    cboDecimalPoint.setVisibility(View.VISIBLE);
		    lblDecimalPoint.setVisibility(View.VISIBLE);
		    cboDateFormat.setVisibility(View.VISIBLE);
		    lblDateFormat.setVisibility(View.VISIBLE);
		    cmdAccount.setVisibility(View.VISIBLE);
		    lblAccount.setVisibility(View.VISIBLE);
		    cmdTarget.setVisibility(View.VISIBLE);
		    lblTarget.setVisibility(View.VISIBLE);
			chkAdjustBalance.setVisibility(View.VISIBLE);
			chkPayeeDescr.setVisibility(View.VISIBLE);
		    break;
	    // An unknown index, including -1 from indexOf, keeps only the charset option.
	    default:
	    	break;
	    }
	}

	
	/**
	 * The progress dialog is shown before the thread starts and is dismissed only in handler,
	 * after run finishes.
	 */
	public void startThread() {
		dlgProgress=new ProgressDialog(this);
		dlgProgress.setTitle(R.string.importItems);
		dlgProgress.setMessage(res.getString(R.string.waitImport));
		dlgProgress.show();
		new Thread(this).start();
	}

	
	//=== Thread to start import
	public void run() {
		Main.resetError();
		busy=true;
		// The type is matched against the first three entries of Main.importFileTypes. DAT is
		// passed true, while CSV and QIF are passed the inverse of adjustBalance.
		if (Main.importFileType.equals(Main.importFileTypes.elementAt(0)))
			rc=Files.importDAT(this,fileName,true);
		else if (Main.importFileType.equals(Main.importFileTypes.elementAt(1)))
			rc=Files.importCSV(this, fileName, !adjustBalance);
		else if (Main.importFileType.equals(Main.importFileTypes.elementAt(2)))
			rc=Files.importQIF(this, fileName, !adjustBalance);
		busy=false;
		// Sent after rc is assigned, so handleMessage always sees this run's result.
		handler.sendEmptyMessage(0);
	}

	
	//=== Handler for Thread messages
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//=== Close the Progress Dialog
			try {
				// Any exception from dismissing the dialog is swallowed, so the result is still
				// reported.
				dlgProgress.dismiss();
			} catch (Throwable t) {
			}
			//	=== Check any errors
			String errorDetail="";
			// errorDetail gathers the error text and the throwable. Both are appended to any failure
			// message below.
			if (Main.errorMessage!=null)
				errorDetail="\n"+Main.errorMessage;
			// Both error parts are optional. With neither present, errorDetail stays empty and
			// adds nothing to the messages.
			if (Main.errorThrowable!=null)
				errorDetail=errorDetail+"\n"+Main.errorThrowable.toString()+"\n>>> Please check App Storage Permission";
			//=== Act depending on rc
			switch (rc) {
			// A database error reports the line reached and how many items were inserted before
			// it.
			case -3:
				Main.showMessage(
					context,
					res.getString(R.string.errorDb),
					res.getString(R.string.msgDbError)+
					"\nLine: "+Files.lines+
					"\nInserted: "+Files.count+
					errorDetail
				);
				break;
			// A full database reports only the line count, not the inserted count.
			case -2: // Database full
				Main.showMessage(
					context,
					res.getString(R.string.errorDb),
					res.getString(R.string.msgDbFull)+
					"\nLines: "+Files.lines+
					errorDetail
				);
				break;
			default:
				if (rc<0)
					Main.showMessage(
						context,
						res.getString(R.string.importItems),
						res.getString(R.string.msgFileRead)+
						"\nLine: "+Files.lines+
						"\nInserted: "+Files.count+
						errorDetail
					);
				else
					Main.showInfo(
						context,
						res.getString(R.string.importItems),
						String.valueOf(Files.count)+" "+res.getString(R.string.itemsImported)+
						(Files.duplicate>0?"\n"+Files.duplicate+" "+res.getString(R.string.itemsDuplicate):"")+
						"\n"+Files.lines+" "+res.getString(R.string.linesRead)
					);
				break;
			}//=== Result switch
        }//=== Handle Message
	};
}

/*
 * Collects export settings on one screen and runs one of three exports (Files.exportDAT, exportCSV
 * or exportQIF) on a background thread. onCreate fills the widgets from static fields in Main, and
 * the widgets are copied back into those fields on save and on export. The pick-list buttons share
 * one list dialog, whose choice onItemClick writes onto the button that opened it. The file-type
 * choice decides which option views setVisibilityViews shows. After startThread, run() stores the
 * export result in rc, and the handler reports it on the UI thread and can pass the file to a send
 * intent.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.List;

public class ActExport extends Activity
		      implements View.OnClickListener, AdapterView.OnItemClickListener, 
			 		     DatePickerDialog.OnDateSetListener, Runnable, DialogInterface.OnClickListener {

	private Activity 		context;
	private Resources		res;
	private Spinner cboCharset, cboDateFormat, cboDecimalPoint;
	private Button cmdFileType, cmdAccount, cmdTarget, cmdFromDate, cmdToDate, cmdExport;
	private CheckBox chkSendEmail, chkDelete, chkOnlyNew, chkAdjustBalance,
					 chkWithoutClass, chkPayeeDescr;
	private EditText txtClearedChar;
	private EditText txtFileName;
	private View viewPeriod, lblCharset, lblDecimalPoint, 
				 lblDateFormat, lblAccount, lblTarget, lblClearedChar;
	private String fileName;
	private List<String> 		  selectionValues;
	private Button				  selectionButton;
	private Dialog				  selectionDialog;
	private ListView			  selectionList;
	private ArrayAdapter<String>  selectionAdapter;
	private DialogInterface dlgDelete;
	/**
	 * Kept as yyyymmdd integers (year*10000 + month*100 + day). They are static, so the chosen
	 * period lives as long as the class, and onCreate keeps it across recreation.
	 */
	private static int fromDate, toDate;
	/**
	 * Records which date button opened the picker, because both buttons share the one onDateSet
	 * callback.
	 */
	private static boolean fromDatePicked;
	private ProgressDialog dlgProgress;
	/**
	 * Written by the worker thread in run() and read by the handler. A negative value selects the
	 * failure message.
	 */
	private int rc;
	private static final int MENU_HELP = 1;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        // set theme
		Main.setTheme(this);
		context = this;
        
		// get all strings from resource
		res = getResources();
		setTitle(Main.title + res.getString(R.string.exportItems));
		
		// display layout
		setContentView(R.layout.export);

		// combo box for char sets
		cboCharset = (Spinner)findViewById(R.id.spinnerCharset);
		ArrayAdapter<String> charsetAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, Main.listCharsets);
		charsetAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		cboCharset.setAdapter(charsetAdapter);
		cboCharset.setSelection(Main.importCharset);

		// combo box for date formats
		cboDateFormat = (Spinner)findViewById(R.id.spinnerDateFormat);
		ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, Main.tabDateFormat);
		dateFormatAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		cboDateFormat.setAdapter(dateFormatAdapter);
		cboDateFormat.setSelection(Main.importDateFormat);

		// combo box for decimal point
		cboDecimalPoint = (Spinner)findViewById(R.id.spinnerDecimalPoint);
		ArrayAdapter<String> decimalPointAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, Main.tabDecimalPoint);
		decimalPointAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		cboDecimalPoint.setAdapter(decimalPointAdapter);
		cboDecimalPoint.setSelection(Main.importDecimalPoint);

		// button for file type
		cmdFileType = (Button)findViewById(R.id.textFileType);
		cmdFileType.setText(Main.exportFileType);
		cmdFileType.setOnClickListener(this);
		
		// button for account
		cmdAccount = (Button)findViewById(R.id.textAccount);
		cmdAccount.setText(Main.exportAccount);
		cmdAccount.setOnClickListener(this);
		
		// button for target
		cmdTarget = (Button)findViewById(R.id.textTarget);
		cmdTarget.setText(Main.importTarget);
		cmdTarget.setOnClickListener(this);
		
		// edit file name
		txtFileName = (EditText)findViewById(R.id.textFileName);
		txtFileName.setText(Main.exportFile);
		
		// edit cleared char
		txtClearedChar = (EditText)findViewById(R.id.textClearedChar);
		txtClearedChar.setText(Main.clearedChar);
		
		// check box for eMail
		chkSendEmail = (CheckBox)findViewById(R.id.checkEmail);
		chkSendEmail.setChecked(Main.sendEmail);

		// check box for delete
		chkDelete = (CheckBox)findViewById(R.id.checkDelete);
		chkDelete.setChecked(Main.deleteItems);
		
		// check box for only new
		chkOnlyNew = (CheckBox)findViewById(R.id.checkOnlyNew);
		chkOnlyNew.setChecked(Main.onlyNew);
		
		// check box for adjust balance
		chkAdjustBalance = (CheckBox)findViewById(R.id.checkAdjustBalance);
		chkAdjustBalance.setChecked(Main.adjustBalance);

		// check box for withoutClass
		chkWithoutClass = (CheckBox)findViewById(R.id.checkClass);
		chkWithoutClass.setChecked(Main.withoutClass);

		// check box for payee and description
		chkPayeeDescr = (CheckBox)findViewById(R.id.checkPayeeDescr);
		chkPayeeDescr.setChecked(Main.qifPayeeDescr);

		// layout
		viewPeriod = findViewById(R.id.period);
		lblCharset =findViewById(R.id.labelCharset);
		lblDecimalPoint = findViewById(R.id.labelDecimalPoint); 
		lblDateFormat = findViewById(R.id.labelDateFormat);
		lblAccount = findViewById(R.id.labelAccount);
		lblTarget = findViewById(R.id.labelTarget);
		lblClearedChar = findViewById(R.id.labelClearedChar);
		
		// button for from date
		cmdFromDate = (Button)findViewById(R.id.textFrom);
		cmdFromDate.setOnClickListener(this);

		// button for to date
		cmdToDate = (Button)findViewById(R.id.textTo);
		cmdToDate.setOnClickListener(this);
		
		// initialize export
		cmdExport = (Button)findViewById(R.id.buttonExport);
		cmdExport.setOnClickListener(this);
		
		// dates
		if (fromDate == 0 || savedInstanceState == null) {
			
			// Latest item date from the database, with every filter left null or zero. A result of
			// 0 falls back to today.
			toDate = Main.db.getMaxDate(null, null, null, 0, null, null);
			if (toDate == 0)
				toDate = Format.getDateNow();
			// The first day of toDate's month: dividing by 100 drops the day digits, multiplying
			// by 100 restores the place, and adding 1 sets day 1. For example, 20231117 becomes
			// 202311 * 100 + 1 = 20231101.
			fromDate = (toDate / 100) * 100 + 1;
		}
		cmdFromDate.setText(Format.formatDate(fromDate));
		cmdToDate.setText(Format.formatDate(toDate));

		// visibility
		setVisibilityViews(Main.exportFileTypes.indexOf(Main.exportFileType));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

    	// Writes the current widget state into Main's statics, which onCreate reads when the
    	// activity is rebuilt.
    	Main.exportFileType = cmdFileType.getText().toString();
		Main.exportAccount = cmdAccount.getText().toString();
		Main.importTarget = cmdTarget.getText().toString();
		Main.importCharset = cboCharset.getSelectedItemPosition();
		Main.importDateFormat = cboDateFormat.getSelectedItemPosition();
		Main.importDecimalPoint = cboDecimalPoint.getSelectedItemPosition();
		Main.sendEmail = chkSendEmail.isChecked();
		Main.deleteItems = chkDelete.isChecked();
		Main.onlyNew = chkOnlyNew.isChecked();
		Main.adjustBalance = chkAdjustBalance.isChecked();
		Main.withoutClass = chkWithoutClass.isChecked();
		Main.qifPayeeDescr = chkPayeeDescr.isChecked();
	}
	
	@Override
    public void onStart() {
		super.onStart();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		// add help ...
		menu.add(0, MENU_HELP, 0, R.string.help)
		      .setShortcut('1', 'h')
		      .setIcon(android.R.drawable.ic_menu_help);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == MENU_HELP) {
			
			Main.showHelp(this, "ActExport");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(DialogInterface dlg, int button) {
		
		// confirm deletion ?
		if (dlg == dlgDelete) {
			
			// save first the new options
			Main.main.setSettings();
			startThread();
		}
	}

	@Override
	public void onClick(View v) {

		// to date
		if (v == cmdToDate) {
			
			// Splits the yyyymmdd value into parts. The month is passed minus one because the
			// platform date picker counts months from zero.
			int y = toDate / 10000;
			int m = (toDate / 100) % 100;
			int d = toDate % 100;
			
			fromDatePicked = false;
			(new DlgDatePicker(this, this, y, m - 1, d)).show();
		}
		
		// from date
		else if (v == cmdFromDate) {
			
			int y = fromDate / 10000;
			int m = (fromDate / 100) % 100;
			int d = fromDate % 100;
			
			fromDatePicked = true;
			(new DlgDatePicker(this, this, y, m - 1, d)).show();
		}
		
		// file type
		else if (v == cmdFileType) {
			
			// All three list branches set the shared selection fields. onItemClick reads them to
			// know which list was shown and which button gets the result.
			selectionValues = Main.exportFileTypes;
			selectionButton = cmdFileType;
			
			selectionList = new ListView(this);
			selectionAdapter = new ArrayAdapter<String>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
			selectionList.setAdapter(selectionAdapter);
			selectionList.setOnItemClickListener(this);
			
			selectionDialog = new Dialog(this);
			selectionDialog.setContentView(selectionList);
			selectionDialog.setTitle(R.string.selectFileType);
			selectionDialog.setCanceledOnTouchOutside(true);
			selectionDialog.show();
		}
		
		// account
		else if (v == cmdAccount) {
			
			// The account list comes from the database on each click, so it reflects the current
			// accounts.
			selectionValues = Main.db.getAccountStrings(true);
			selectionButton = cmdAccount;
			
			selectionList = new ListView(this);
			selectionAdapter = new ArrayAdapter<String>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
			selectionList.setAdapter(selectionAdapter);
			selectionList.setOnItemClickListener(this);
			
			selectionDialog = new Dialog(this);
			selectionDialog.setContentView(selectionList);
			selectionDialog.setTitle(R.string.selectAccount);
			selectionDialog.setCanceledOnTouchOutside(true);
			selectionDialog.show();
		}

		// target
		else if (v == cmdTarget) {
			
			selectionValues = Main.db.getTargetStrings(false);
			selectionButton = cmdTarget;
			
			selectionList = new ListView(this);
			selectionAdapter = new ArrayAdapter<String>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
			selectionList.setAdapter(selectionAdapter);
			selectionList.setOnItemClickListener(this);
			
			selectionDialog = new Dialog(this);
			selectionDialog.setContentView(selectionList);
			selectionDialog.setTitle(R.string.selectTarget);
			selectionDialog.setCanceledOnTouchOutside(true);
			selectionDialog.show();
		}

		// export
		else if (v == cmdExport) {
			
			// get data from field
			Main.importCharset = cboCharset.getSelectedItemPosition();
			Main.importDateFormat = cboDateFormat.getSelectedItemPosition();
			Main.importDecimalPoint = cboDecimalPoint.getSelectedItemPosition();
			Main.exportFileType = cmdFileType.getText().toString();
			Main.exportAccount = cmdAccount.getText().toString();
			Main.importTarget = cmdTarget.getText().toString();
			Main.sendEmail = chkSendEmail.isChecked();
			Main.clearedChar = txtClearedChar.getText().toString().trim();
			fileName = txtFileName.getText().toString().trim();
			Main.deleteItems = chkDelete.isChecked();
			Main.onlyNew = chkOnlyNew.isChecked();
			Main.adjustBalance = chkAdjustBalance.isChecked();
			Main.withoutClass = chkWithoutClass.isChecked();
			Main.qifPayeeDescr = chkPayeeDescr.isChecked();
			
			// enter a filename
			if (fileName.length() == 0) {
				
				txtFileName.requestFocus();
				return;
			}
			
			// ask for deletion
			if (Main.deleteItems) {
				
				dlgDelete = 
					new AlertDialog.Builder(this)
					    .setTitle(R.string.deleteConfirmationTitle)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setMessage(R.string.deleteConfirmationExport)
					    .setNegativeButton(R.string.noButton, null)
					    .setPositiveButton(R.string.yesButton, this)
					    .setCancelable(false)
					    .show();
					
				return;
			}
			
			// save first the new options
			Main.main.setSettings();
			
			startThread();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// position indexes selectionValues, the same list that backs the adapter, so the text
		// matches the tapped row.
		selectionButton.setText(selectionValues.get(position));
		
		selectionDialog.cancel();
		
		// visibility of views
		if (selectionButton == cmdFileType)
			
			setVisibilityViews(position);
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		
		// The picker reports months from zero, so one is added before building the yyyymmdd value.
		month += 1;
		
		if (fromDatePicked) {
		
			cmdFromDate.setText(Format.formatDate(year, month, day));
			// For example, year 2023, month 11 and day 5 give 20231105.
			fromDate = year * 10000 + month * 100 + day;
		}
		else {
			cmdToDate.setText(Format.formatDate(year, month, day));
			toDate = year * 10000 + month * 100 + day;
		}
	}

	/**
	 * First hides everything except the charset views, then shows the views the chosen type uses.
	 * Any position other than 0, 1 or 2 leaves just that default.
	 */
	public void setVisibilityViews(int position) {
		
		// default: only char set visible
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
		viewPeriod.setVisibility(View.GONE);
		chkDelete.setVisibility(View.GONE);
		chkOnlyNew.setVisibility(View.GONE);
		chkWithoutClass.setVisibility(View.GONE);
		chkPayeeDescr.setVisibility(View.GONE);
		chkAdjustBalance.setVisibility(View.GONE);
		lblClearedChar.setVisibility(View.GONE);
		txtClearedChar.setVisibility(View.GONE);
		
		switch (position) {
			// dat
			case 0:
				// The DAT type uses none of the options, so even the charset views are hidden.
				cboCharset.setVisibility(View.GONE);
				lblCharset.setVisibility(View.GONE);
				break;

			// csv
			case 1:
				cmdAccount.setVisibility(View.VISIBLE);
				lblAccount.setVisibility(View.VISIBLE);
				viewPeriod.setVisibility(View.VISIBLE);
				chkDelete.setVisibility(View.VISIBLE);
				chkOnlyNew.setVisibility(View.VISIBLE);
				chkAdjustBalance.setVisibility(View.VISIBLE);
				break;
				
			// qif
			case 2:
				cboDecimalPoint.setVisibility(View.VISIBLE);
				lblDecimalPoint.setVisibility(View.VISIBLE); 
				cboDateFormat.setVisibility(View.VISIBLE);
				lblDateFormat.setVisibility(View.VISIBLE);
				cmdAccount.setVisibility(View.VISIBLE);
				lblAccount.setVisibility(View.VISIBLE);
				cmdTarget.setVisibility(View.VISIBLE);
				lblTarget.setVisibility(View.VISIBLE);
				viewPeriod.setVisibility(View.VISIBLE);
				chkWithoutClass.setVisibility(View.VISIBLE);
				chkDelete.setVisibility(View.VISIBLE);
				chkOnlyNew.setVisibility(View.VISIBLE);
				chkAdjustBalance.setVisibility(View.VISIBLE);
				chkPayeeDescr.setVisibility(View.VISIBLE);
				lblClearedChar.setVisibility(View.VISIBLE);
				txtClearedChar.setVisibility(View.VISIBLE);
				break;
		}
	}
	/**
	 * The progress dialog is shown before the thread starts, so the handler always has a dialog to
	 * dismiss when the export finishes.
	 */
	public void startThread() {
		
		dlgProgress = new ProgressDialog(this);
		dlgProgress.setTitle(R.string.exportItems);
		dlgProgress.setMessage(res.getString(R.string.waitExport));
		dlgProgress.show();
		
		new Thread(this).start();
	}
	
	/**
	 * Created while the activity is built on the UI thread, so handleMessage runs there and can
	 * touch views and show dialogs.
	 */
	private Handler handler = new Handler() {
			
		@Override
		public void handleMessage(Message msg) {

			// Any failure while dismissing the progress dialog is ignored, so the result is still
			// reported.
			try {dlgProgress.dismiss(); } catch (Throwable e) {}
			
			// Builds an optional detail text from the error state that run() reset before the
			// export. It is appended only to the failure message.
			String sMsg = "";
			if (Main.errorMessage != null)
				sMsg = "\n" + Main.errorMessage;
			if (Main.errorThrowable != null)
				sMsg = sMsg + "\n" + Main.errorThrowable.toString() + "\n" + ">>> Please check App Storage Permission";
			
			if (rc < 0) {

				Main.showMessage(context, 
								 res.getString(R.string.exportItems),
								 res.getString(R.string.msgFileWrite) + sMsg);
			}
			else {
				
				// The success message shows the item count from Files.count next to the
				// exported-items text.
				Main.showInfo(context, 
							  res.getString(R.string.exportItems),
							  String.valueOf(Files.count) + " " + res.getString(R.string.itemsExported));
			
				if (Main.sendEmail) {
					
					// send the exported file
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/html");
					// Shares the file at Main.exportPath through a content URI from FileProvider
					// with this authority. The subject line is the file name that was entered.
					sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.zalsara.moneyTrial.provider", new File(Main.exportPath)));
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
					
					// The recipient lists are split on commas and added only when they are
					// non-empty.
					if (Main.emailTo.length() > 0)
					sendIntent.putExtra(Intent.EXTRA_EMAIL, Main.emailTo.split(","));

					if (Main.emailCC.length() > 0)
					sendIntent.putExtra(Intent.EXTRA_CC, Main.emailCC.split(","));
					
					startActivity(Intent.createChooser(sendIntent, res.getString(R.string.titleSendFile)));
				}
			}
		}
	};
	
	@Override
	public void run() {
		
		// Clears the shared error state first, so the handler reports only errors from this run.
		Main.resetError();
		
		// DAT
		if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(0)))
			rc = Files.exportDAT(this, fileName);
		
		// CSV
		else if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(1)))
			rc = Files.exportCSV(this, fileName, Main.exportAccount, fromDate, toDate, Main.onlyNew, Main.deleteItems, Main.adjustBalance);
		
		// QIF
		else if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(2)))
			rc = Files.exportQIF(this, fileName, Main.exportAccount, fromDate, toDate, Main.withoutClass, Main.onlyNew, Main.deleteItems, Main.adjustBalance);
		
		// send message
		handler.sendEmptyMessage(0);
	}
}

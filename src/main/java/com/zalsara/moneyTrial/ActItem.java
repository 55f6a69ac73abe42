/*
 * Edits one income or expense entry that arrives as a DatItem in the starting intent, either a new
 * one under ACTION_INSERT or a stored one. Picker buttons start other screens, and
 * onActivityResult copies their choices back into the buttons by request code: 5 to 10 for the
 * pickers, 12 for split lines and 15 for the camera. State is shared with those screens through
 * statics on Main, chiefly db, listSplitItem, totalSplit, changed, datCurrencyAccount and
 * listCurrencyRates. OK validates the form, may stop to ask for a currency rate and then retry
 * through onCurrencyRate, and finally inserts or updates through Main.db before finishing with
 * RESULT_OK.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

/**
 * The activity is its own listener for its buttons, the delete confirmation, the date picker and
 * the currency rate dialog, so every callback below reads and writes the same fields.
 */
public class ActItem extends Activity implements View.OnClickListener, DialogInterface.OnClickListener,
		DatePickerDialog.OnDateSetListener, DlgCurrencyRate.OnDialogListener {
	private Resources res;
	private Button cmdOk;
	private Button cmdCancel;
	private Button cmdSplit;
	private Button cmdAccount;
	private Button cmdTarget;
	private Button cmdPayee;
	private Button cmdReason;
	private Button cmdCategory;
	private Button cmdSubcategory;
	private Button cmdDate;
	private Button cmdCamera;
	/**
	 * The rate to ask for; checkCurrencyRate sets it just before showDialog, and onCreateDialog
	 * reads it.
	 */
	private DatCurrencyRate datCurrencyRate;
	private TextView lblAmount;
	private EditText txtAmount;
	private EditText txtNote;
	private CheckBox chkCleared;
	private Intent intent;
	/**
	 * Static, so the capture target is shared by every instance of this class in the process.
	 */
	private static Uri uriPicture;
	private DatItem datItem;
	/**
	 * Kept so the shared DialogInterface callback can tell that the delete confirmation was
	 * answered.
	 */
	private DialogInterface dlgDelete;
	private static final int MENU_HELP = Menu.FIRST;
	private static final int MENU_DELETE = Menu.FIRST + 1;
	/**
	 * The chosen date packed as yyyymmdd digits with a 1-based month: onDateSet builds it and the
	 * date button and rate checks take it apart.
	 */
	private int date;
	private String payee;
	private String reason;
	/**
	 * Static for the same reason as uriPicture: the camera branch sets it and request code 15
	 * reads it back when the capture returns.
	 */
	private static String imgName;
	private static final int DIALOG_CURRENCY_RATE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);
		int titleInss = 0;
		int titleEditt = 0;
		res = getResources();
		intent = getIntent();
		String action = intent.getAction();
		datItem = (DatItem) intent.getSerializableExtra("datItem");
		// Without an item there is nothing to edit, so the screen ends with result code 2 before
		// any view is built.
		if (datItem == null) {
			setResult(2);
			finish();
			return;
		}
		// Clearing the flag here lets the unchanged-save test in onClick skip writes for this
		// session until a failed update sets it again.
		Main.changed = false;
		// Loads Main.datCurrencyAccount for the item's account, and the amount label below reads
		// its symbol.
		Main.getCurrencyAccount(datItem.account);
		// type 1 = expense, type 2 = income
		switch (datItem.type) {
		case 1:
			titleInss = R.string.newExpense;
			titleEditt = R.string.editExpense;
			break;
		case 2:
			titleInss = R.string.newIncome;
			titleEditt = R.string.editIncome;
			break;
		}
		if (action.equals(Intent.ACTION_INSERT)) {
			setTitle(Main.title + res.getString(titleInss));
		} else {
			setTitle(Main.title + res.getString(titleEditt));
		}
		setContentView(R.layout.edit_item);
		cmdAccount = (Button) findViewById(R.id.textAccount);
		cmdAccount.setText(datItem.account);
		cmdAccount.setOnClickListener(this);
		cmdTarget = (Button) findViewById(R.id.textTarget);
		cmdTarget.setOnClickListener(this);
		// For income, the payee field is relabelled as the payer.
		if (datItem.type == 2) {
			TextView lblPayer = (TextView) findViewById(R.id.labelPayee);
			lblPayer.setText(res.getString(R.string.payer));
		}
		cmdPayee = (Button) findViewById(R.id.textPayee);
		cmdPayee.setText(datItem.payee);
		cmdPayee.setOnClickListener(this);
		cmdReason = (Button) findViewById(R.id.textReason);
		cmdReason.setText(datItem.reason);
		cmdReason.setOnClickListener(this);
		cmdCategory = (Button) findViewById(R.id.textCategory);
		cmdCategory.setOnClickListener(this);
		cmdSubcategory = (Button) findViewById(R.id.textSubcategory);
		cmdSubcategory.setOnClickListener(this);
		cmdDate = (Button) findViewById(R.id.textDate);
		cmdDate.setText(Format.formatDate(datItem.date));
		cmdDate.setOnClickListener(this);
		date = datItem.date;
		lblAmount = (TextView) findViewById(R.id.labelAmount);
		lblAmount.setText(Main.datCurrencyAccount.symbol);
		txtAmount = (EditText) findViewById(R.id.textAmount);
		txtAmount.setKeyListener(InputDecimal.getInstance());
		txtNote = (EditText) findViewById(R.id.textNote);
		txtNote.setText(datItem.note);
		chkCleared = (CheckBox) findViewById(R.id.checkCleared);
		chkCleared.setChecked(datItem.cleared);
		cmdOk = (Button) findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);
		cmdCancel = (Button) findViewById(R.id.buttonCancel);
		cmdCancel.setOnClickListener(this);
		cmdSplit = (Button) findViewById(R.id.buttonSplit);
		cmdSplit.setOnClickListener(this);
		cmdCamera = (Button) findViewById(R.id.buttonCamera);
		cmdCamera.setOnClickListener(this);
		txtAmount.requestFocus();
		// A re-created screen takes picker texts, the cleared flag and the date from the saved
		// bundle rather than from the intent's item.
		if (savedInstanceState != null) {
			cmdAccount.setText(savedInstanceState.getString("account"));
			cmdTarget.setText(savedInstanceState.getString("target"));
			cmdCategory.setText(savedInstanceState.getString("category"));
			cmdSubcategory.setText(savedInstanceState.getString("subcategory"));
			cmdPayee.setText(savedInstanceState.getString("payee"));
			cmdReason.setText(savedInstanceState.getString("reason"));
			chkCleared.setChecked(savedInstanceState.getBoolean("cleared"));
			date = savedInstanceState.getInt("date");
			cmdDate.setText(Format.formatDate(date));
		} else {
			// A rowid of -2 keeps whatever split list the caller left in Main.listSplitItem; every
			// other rowid starts with none.
			if (datItem.rowid != -2) {
				Main.listSplitItem = null;
			}
			// A new item that already has payee and reason loads that pair's split lines; if
			// Main.totalSplit is then nonzero, the amount becomes that total and the item's own
			// target and categories are cleared, because each split line carries its own.
			if (datItem.rowid == -1 && datItem.payee.length() > 0 && datItem.reason.length() > 0) {
				Main.listSplitItem = Main.db.getSplitItems(datItem.payee, datItem.type, datItem.reason);
				if (Main.totalSplit != 0) {
					datItem.amountAccount = Main.totalSplit;
					datItem.target = "";
					datItem.category = "";
					datItem.subcategory = "";
				}
			}
			cmdTarget.setText(datItem.target);
			cmdCategory.setText(datItem.category);
			cmdSubcategory.setText(datItem.subcategory);
			// A stored row whose expense and income are both zero and whose target is empty is
			// handled as a split parent, so its lines are loaded.
			if (datItem.rowid > 0 && datItem.amountExpense == 0 && datItem.amountIncome == 0 && datItem.target.length() == 0) {
				Main.listSplitItem = Main.db.getSplitItems(datItem);
			}
		}
		// Refreshes Main.datCurrencyAccount for the item's account right before its scale is used
		// to format the amount.
		Main.getCurrencyAccount(datItem.account);
		// A zero amount shows as an empty field rather than a formatted zero.
		txtAmount.setText((datItem.amountAccount == 0) ? "" : Format.formatDecimal(datItem.amountAccount, Main.datCurrencyAccount.scale));
		// Passing false only relabels the split button from the list loaded above; it does not
		// query again.
		setSplitButton(false);
		setCameraButton();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Mirrors the keys read back in onCreate; the amount and note fields are not written to
		// the bundle here.
		outState.putString("account", cmdAccount.getText().toString());
		outState.putString("target", cmdTarget.getText().toString());
		outState.putString("category", cmdCategory.getText().toString());
		outState.putString("subcategory", cmdSubcategory.getText().toString());
		outState.putString("payee", cmdPayee.getText().toString());
		outState.putString("reason", cmdReason.getText().toString());
		outState.putBoolean("cleared", chkCleared.isChecked());
		outState.putInt("date", date);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When Main.focusInput is set, the soft keyboard is forced open; onActivityResult also
		// calls this method on return from every picker.
		if (Main.focusInput) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		// Delete is offered only for rows already stored (rowid above zero).
		if (datItem.rowid > 0)
			menu.add(0, MENU_DELETE, 0, R.string.delete).setShortcut('3', 's').setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HELP:
			Main.showHelp(this, "ActItem");
			break;
		case MENU_DELETE:
			String title = res.getString(R.string.deleteConfirmationTitle) + " " + datItem.payee;
			// Yes routes to onClick(DialogInterface, int) through this listener; No has no
			// listener and just closes the dialog.
			dlgDelete = new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.deleteConfirmationItem).setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this).setCancelable(false).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back runs the same path as OK, so leaving saves the entry, and any failed validation
		// keeps the screen open.
		case KeyEvent.KEYCODE_BACK:
			onClick(cmdOk);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == dlgDelete) {
			// deleteItem returning nonzero counts as failure and keeps the screen; the fourth
			// argument tells it whether split lines exist.
			if (Main.db.deleteItem(datItem.rowid, null, true, (Main.listSplitItem != null && Main.listSplitItem.size() > 0), false) != 0) {
				Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
			} else {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onClick(View dialog) {
		if (dialog == cmdOk) {
			int msg = 0;
			String account = cmdAccount.getText().toString();
			String target = cmdTarget.getText().toString();
			String category = cmdCategory.getText().toString();
			String subcategory = cmdSubcategory.getText().toString();
			payee = cmdPayee.getText().toString();
			reason = cmdReason.getText().toString();
			boolean cleared = chkCleared.isChecked();
			// Validation runs in a fixed order: account text, payee, readable amount, then whether
			// the account exists; the currency is looked up again once the account is known to be
			// valid.
			String currencyAccount = Main.getCurrencyAccount(account);
			String amountEnter = txtAmount.getText().toString().trim();
			long amountAccount = 0;
			long amountIncome = 0;
			long amountExpense = 0;
			if (amountEnter.length() > 0) {
				// Format.parseDecimal throws on input it cannot read, such as "-". Long.MAX_VALUE
				// then marks it for the check below, which rejects it.
				try {
					amountAccount = Format.parseDecimal(amountEnter, Main.datCurrencyAccount.scale);
				} catch (NumberFormatException e) {
					amountAccount = Long.MAX_VALUE;
				}
			}
			String note = txtNote.getText().toString().trim();
			if (account.length() == 0) {
				Toast.makeText(this, R.string.msgAccount, Toast.LENGTH_LONG).show();
				cmdAccount.requestFocus();
				return;
			}
			if (payee.length() == 0) {
				Toast.makeText(this, ((datItem.type == 2) ? R.string.msgPayer : R.string.msgPayee), Toast.LENGTH_LONG).show();
				cmdPayee.requestFocus();
				return;
			}
			if (amountAccount == Long.MAX_VALUE) {
				Toast.makeText(this, R.string.msgAmountInvalid, Toast.LENGTH_LONG).show();
				txtAmount.requestFocus();
				return;
			}
			if (Main.db.getAccount(account) == null) {
				Toast.makeText(this, R.string.msgAccountInv, Toast.LENGTH_LONG).show();
				cmdAccount.requestFocus();
				return;
			}
			currencyAccount = Main.getCurrencyAccount(account);
			// With split lines, the parent keeps no target or category. An amount that differs
			// from totalSplit is rejected when there are several lines; with exactly one line,
			// that line takes the new amount, so a line worth 500 with 700 entered becomes 700. A
			// blank or equal amount takes the split total.
			if (Main.listSplitItem != null && Main.listSplitItem.size() > 0) {
				target = "";
				category = "";
				subcategory = "";
				if (amountAccount != 0 && amountAccount != Main.totalSplit) {
					if (Main.listSplitItem.size() > 1) {
						Toast.makeText(this, R.string.msgAmountSplit, Toast.LENGTH_LONG).show();
						txtAmount.requestFocus();
						return;
					}
					DatSplitItem dsi = Main.listSplitItem.firstElement();
					dsi.amount = amountAccount;
				} else {
					amountAccount = Main.totalSplit;
				}
				// Each line with a rowid of zero or more is checked, using its target's currency
				// or, when the target is empty, its subcategory's; the first missing rate opens
				// the dialog and stops this save.
				for (DatSplitItem ds : Main.listSplitItem) {
					if (ds.rowid >= 0 && checkCurrencyRate(currencyAccount,
							Main.getCurrencyTarget((ds.target.length() == 0) ? ds.subcategory : ds.target))) {
						return;
					}
				}
			} else {
				// A plain item needs a target, a category and a nonzero amount; the subcategory
				// may stay empty.
				if (target.length() == 0) {
					Toast.makeText(this, R.string.msgTarget, Toast.LENGTH_LONG).show();
					cmdTarget.requestFocus();
					return;
				}
				if (category.length() == 0) {
					Toast.makeText(this, R.string.msgCategory, Toast.LENGTH_LONG).show();
					cmdCategory.requestFocus();
					return;
				}
				if (amountAccount == 0) {
					Toast.makeText(this, R.string.msgAmount, Toast.LENGTH_LONG).show();
					txtAmount.requestFocus();
					return;
				}
				if (checkCurrencyRate(currencyAccount, Main.getCurrencyTarget(target))) {
					return;
				}
			}
			// The amount goes into the expense or income column by type, and the other column
			// stays zero.
			switch (datItem.type) {
			case 1:
				amountExpense = amountAccount;
				break;
			case 2:
				amountIncome = amountAccount;
				break;
			}
			boolean same = false;
			// Only rows that already exist can count as unchanged; Main.changed forces a write
			// even when every field matches.
			if (datItem.rowid >= 0 && datItem.account.equals(account) && datItem.payee.equals(payee) && datItem.reason.equals(reason)
					&& datItem.target.equals(target) && datItem.category.equals(category) && datItem.subcategory.equals(subcategory)
					&& datItem.note.equals(note) && datItem.date == date && datItem.amountAccount == amountAccount & datItem.cleared == cleared
					&& !Main.changed) {
				same = true;
			}
			datItem.account = account;
			datItem.payee = payee;
			datItem.reason = reason;
			datItem.target = target;
			datItem.category = category;
			datItem.subcategory = subcategory;
			datItem.note = note;
			datItem.date = date;
			datItem.cleared = cleared;
			datItem.amountAccount = amountAccount;
			datItem.amountIncome = amountIncome;
			datItem.amountExpense = amountExpense;
			int result = 0;
			// Negative rowids insert. An existing row is written only when something changed;
			// otherwise result stays 0 and msg stays 0, so the screen closes with RESULT_OK and
			// shows no toast.
			if (datItem.rowid < 0) {
				result = Main.db.insertItems(datItem, Main.listSplitItem);
				msg = (Main.listSplitItem == null) ? R.string.msgItemInserted : R.string.msgSplitItemsInserted;
			} else if (!same) {
				result = Main.db.updateItems(datItem, Main.listSplitItem);
				// A failed update is written again on the next OK, though the fields now match.
				if (result != 0)
					Main.changed = true;
				msg = (Main.listSplitItem == null) ? R.string.msgItemUpdated : R.string.msgSplitItemsUpdated;
			}
			// A result of 0 means success, 1 a failed save and 2 a full database; any other code
			// shows Database.lastError.
			switch (result) {
			case 0:
				if (msg > 0) {
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
				setResult(RESULT_OK);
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
		} else if (dialog == cmdCancel) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		} else if (dialog == cmdAccount) {
			// Each picker receives the current button text as its starting choice, and its request
			// code from 5 to 10 picks the branch in onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActAccounts");
			intent.putExtra("account", cmdAccount.getText());
			startActivityForResult(intent, 5);
		} else if (dialog == cmdPayee) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActPayees");
			intent.putExtra("payee", cmdPayee.getText());
			intent.putExtra("type", datItem.type);
			startActivityForResult(intent, 6);
		} else if (dialog == cmdReason) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReasons");
			intent.putExtra("payee", cmdPayee.getText());
			intent.putExtra("type", datItem.type);
			intent.putExtra("reason", cmdReason.getText());
			startActivityForResult(intent, 7);
		} else if (dialog == cmdTarget) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActTargets");
			intent.putExtra("target", cmdTarget.getText());
			startActivityForResult(intent, 8);
		} else if (dialog == cmdCategory) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActCategories");
			intent.putExtra("category", cmdCategory.getText());
			intent.putExtra("type", datItem.type);
			startActivityForResult(intent, 9);
		} else if (dialog == cmdSubcategory) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActSubcategories");
			intent.putExtra("category", cmdCategory.getText());
			intent.putExtra("subcategory", cmdSubcategory.getText());
			startActivityForResult(intent, 10);
		} else if (dialog == cmdDate) {
			// The packed date is split by division: year is date / 10000, month is the middle two
			// digits, and day is the last two; the month is passed 0-based, as DatePicker expects.
			int year = date / 10000;
			int month = (date / 100) % 100;
			int day = date % 100;
			new DlgDatePicker(this, this, year, month - 1, day).show();
		} else if (dialog == cmdSplit) {
			payee = cmdPayee.getText().toString();
			reason = cmdReason.getText().toString();
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActSplitItems");
			// A new item with payee and reason hands over just that pair so the split screen works
			// on that pair's lines; otherwise the whole item goes.
			if (datItem.rowid < 0 && payee.length() > 0 && reason.length() > 0) {
				intent.putExtra("payee", payee);
				intent.putExtra("reason", reason);
			} else {
				intent.putExtra("datItem", datItem);
			}
			intent.putExtra("type", datItem.type);
			startActivityForResult(intent, 12);
		}
		// The note's "Photo: " marker decides the action: with it, the file named after the
		// 7-character marker is opened for viewing; without it, a capture starts into a file named
		// from the payee with spaces turned to underscores, a dash, a timestamp and ".jpg", such
		// as "Corner_Shop-<timestamp>.jpg".
		if (dialog == cmdCamera) {
			String note = txtNote.getText().toString().trim();
			int p = note.indexOf("Photo: ");
			if (p >= 0) {
				imgName = note.substring(p + 7);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(Files.getExportFile(imgName)), "image/jpg");
				startActivity(intent);
			} else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				imgName = cmdPayee.getText().toString().replaceAll(" ", "_") + "-" + Format.getTimestampNow() + ".jpg";
				uriPicture = Uri.fromFile(Files.getExportFile(imgName));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPicture);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(intent, 15);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Re-applies the keyboard rule after any returning screen.
		onResume();
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 5) {
				DatAccount datAccount = (DatAccount) intent.getSerializableExtra("datAccount");
				if (datAccount != null) {
					cmdAccount.setText(datAccount.account);
					Main.getCurrencyAccount(datAccount.account);
					lblAmount.setText(Main.datCurrencyAccount.symbol);
					// For new items, choosing an account fills the payee from the account's recent
					// payee and the rest from that payee's recent choices.
					if (datItem.rowid < 0) {
						cmdPayee.setText(datAccount.recentPayee);
						DatPayee datPayee = Main.db.getPayee(datAccount.recentPayee, datItem.type);
						if (datPayee != null) {
							cmdReason.setText(datPayee.recentReason);
							cmdTarget.setText(datPayee.recentTarget);
							cmdCategory.setText(datPayee.recentCategory);
							cmdSubcategory.setText(datPayee.recentSubcategory);
						}
					}
				}
				// New items reload split lines for the payee and reason now shown; stored items
				// only relabel the button.
				setSplitButton((datItem.rowid < 0));
			} else if (requestCode == 6) {
				DatPayee datPayee = (DatPayee) intent.getSerializableExtra("datPayee");
				if (datPayee != null) {
					cmdPayee.setText(datPayee.payee);
					// For new items, the amount is filled from the split total of the payee's
					// recent reason and left empty when that total is zero; stored items instead
					// lose their reason, since it may not belong to the new payee.
					if (datItem.rowid < 0) {
						cmdReason.setText(datPayee.recentReason);
						cmdTarget.setText(datPayee.recentTarget);
						cmdCategory.setText(datPayee.recentCategory);
						cmdSubcategory.setText(datPayee.recentSubcategory);
						long total = 0;
						if (datPayee.recentReason.length() > 0) {
							total = Main.db.getSplitItemsTotal(datPayee.payee, datPayee.type, datPayee.recentReason);
						}
						txtAmount.setText((total == 0 ? "" : Format.formatDecimal(total, Main.datCurrencyAccount.scale)));
					} else {
						cmdReason.setText("");
					}
				}
				setSplitButton((datItem.rowid < 0));
			} else if (requestCode == 7) {
				DatReason datReason = (DatReason) intent.getSerializableExtra("datReason");
				if (datReason != null) {
					cmdReason.setText(datReason.reason);
					// A reason with a nonzero split total clears the item's own target and
					// categories and shows that total as the amount.
					if (datReason.reason.length() > 0 && datReason.total != 0) {
						cmdTarget.setText("");
						cmdCategory.setText("");
						cmdSubcategory.setText("");
						txtAmount.setText(Format.formatDecimal(datReason.total, Main.datCurrencyAccount.scale));
					}
				}
				setSplitButton((datItem.rowid < 0));
			} else if (requestCode == 8) {
				DatTarget datTarget = (DatTarget) intent.getSerializableExtra("datTarget");
				if (datTarget != null) {
					cmdTarget.setText(datTarget.target);
					// For new items, the target's recent category is filled in, with that
					// category's recent subcategory, or an empty one if the category is not found.
					if (datItem.rowid < 0) {
						cmdCategory.setText(datTarget.recentCategory);
						DatCategory datCategory = Main.db.getCategory(datTarget.recentCategory);
						if (datCategory != null) {
							cmdSubcategory.setText(datCategory.recentSubcategory);
						} else {
							cmdSubcategory.setText("");
						}
					}
				}
			} else if (requestCode == 9) {
				DatCategory datCategory = (DatCategory) intent.getSerializableExtra("datCategory");
				if (datCategory != null) {
					cmdCategory.setText(datCategory.category);
					if (datItem.rowid < 0) {
						cmdSubcategory.setText(datCategory.recentSubcategory);
					}
				}
			} else if (requestCode == 10) {
				DatSubcategory datSubcategory = (DatSubcategory) intent.getSerializableExtra("datSubcategory");
				if (datSubcategory != null) {
					cmdSubcategory.setText(datSubcategory.subcategory);
				}
			} else if (requestCode == 15) {
				// A good image replaces any earlier marker: text from the old "Photo: " onward is
				// dropped before the new marker line is added.
				if (Files.isImageOk(imgName)) {
					String note = txtNote.getText().toString().trim();
					int p = note.indexOf("Photo: ");
					if (p >= 0) {
						note = note.substring(0, p);
					}
					note += "\nPhoto: " + imgName;
					txtNote.setText(note);
					setCameraButton();
				} else {
					Toast.makeText(this, R.string.msgImage, Toast.LENGTH_LONG).show();
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Cancelling the subcategory picker clears the subcategory; cancelling the reason
			// picker clears the reason and reloads the split lines.
			if (requestCode == 10) {
				cmdSubcategory.setText("");
			} else if (requestCode == 7) {
				cmdReason.setText("");
				setSplitButton((datItem.rowid < 0));
			}
		}
		if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
			// Whatever the split screen returns, the button is relabelled, and if a split list
			// exists its total becomes the amount.
			if (requestCode == 12) {
				setSplitButton(false);
				if (Main.listSplitItem != null) {
					txtAmount.setText(Format.formatDecimal(Main.totalSplit, Main.datCurrencyAccount.scale));
				}
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		cmdDate.setText(Format.formatDate(year, monthOfYear + 1, dayOfMonth));
		// monthOfYear arrives 0-based, so 1 is added before packing it as yyyymmdd.
		date = year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth;
	}

	/**
	 * Returns true only when it has opened the rate dialog, and the caller must then stop its
	 * save. Matching currencies, or a rate in Main.listCurrencyRates with the same pair and
	 * exactly this date, return false. Otherwise the dialog opens, filled from the database's rate
	 * or from a blank rate for the pair.
	 */
	public boolean checkCurrencyRate(String currencyAccount, String currencyTarget) {
		if (currencyAccount.equals(currencyTarget))
			return false;
		if (Main.listCurrencyRates == null) {
			Main.listCurrencyRates = new Vector<DatCurrencyRate>();
		}
		boolean found = false;
		for (DatCurrencyRate dcr : Main.listCurrencyRates) {
			if (dcr.fromCurrency.equals(currencyAccount) && dcr.toCurrency.equals(currencyTarget) && dcr.fromDate == date) {
				found = true;
				break;
			}
		}
		if (!found) {
			datCurrencyRate = Main.db.getCurrencyRate(currencyAccount, currencyTarget, date);
			if (datCurrencyRate == null) {
				datCurrencyRate = new DatCurrencyRate();
				datCurrencyRate.fromCurrency = currencyAccount;
				datCurrencyRate.toCurrency = currencyTarget;
			}
			showDialog(DIALOG_CURRENCY_RATE);
			return true;
		}
		return false;
	}

	/**
	 * The framework keeps a built dialog per id; onCurrencyRate removes it so the next showDialog
	 * builds a fresh one from the current datCurrencyRate and date.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CURRENCY_RATE:
			dialog = new DlgCurrencyRate(this, this, datCurrencyRate, date);
			dialog.setCancelable(true);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	public void onCurrencyRate(boolean ok) {
		removeDialog(DIALOG_CURRENCY_RATE);
		if (ok) {
			onClick(cmdOk);
		}
	}

	/**
	 * With reload, the split list is queried for the current payee, type and reason; the label
	 * then shows only whether a list is present, so an empty non-null list still reads as split
	 * items.
	 */
	public void setSplitButton(boolean reload) {
		if (reload) {
			Main.listSplitItem = Main.db.getSplitItems(cmdPayee.getText().toString(), datItem.type, cmdReason.getText().toString());
		}
		if (Main.listSplitItem == null) {
			cmdSplit.setText(R.string.split);
		} else {
			cmdSplit.setText(R.string.splitItems);
		}
	}

	/**
	 * The label follows whether the note holds the "Photo: " marker, matching the view-or-capture
	 * choice in onClick.
	 */
	public void setCameraButton() {
		int p = txtNote.getText().toString().indexOf("Photo: ");
		if (p >= 0) {
			cmdCamera.setText(R.string.image);
		} else {
			cmdCamera.setText(R.string.camera);
		}
	}
}

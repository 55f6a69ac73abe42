/*
 * Edits one budget passed in the "datBudget" extra, either new (ACTION_INSERT) or existing, and
 * returns it to the caller with RESULT_OK once saved. onCreate fills the buttons and fields from
 * that object and then, on re-creation, from the saved bundle. The month and year pickers are
 * dialogs whose choice comes back through onItemClick. The target, category and subcategory
 * pickers are separate activities whose choice comes back through onActivityResult. OK and Back
 * both run the save path in onClick, which inserts or updates through Main.db and keeps the
 * activity open on any error, while the amount is formatted and parsed with the scale of
 * Main.datCurrencyTarget, refreshed by Main.getCurrencyTarget at each change of target.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/**
 * Serves as click listener for its own buttons, the delete confirmation dialog and the picker
 * lists, telling each source apart by comparing references with the stored fields.
 */
public class ActBudget extends Activity
    implements View.OnClickListener, DialogInterface.OnClickListener,
    AdapterView.OnItemClickListener {

  private final static int MENU_HELP = Menu.FIRST;
  private final static int MENU_DELETE = Menu.FIRST + 1;

  private DatBudget datBudget;
  // Set while the fields of datBudget hold an update that failed, so OK tries it again.
  private boolean unsaved;
  /**
   * Holds the delete confirmation so onClick(DialogInterface, int) can tell its Yes button from
   * any other dialog.
   */
  private DialogInterface dlgDelete;
  private Resources res;
  private Intent intent;

  private EditText txtAmount;
  private EditText txtNote;

  private Button cmdOk;
  private Button cmdCancel;
  private Button cmdTarget;
  private Button cmdCategory;
  private Button cmdSubcategory;
  private Button cmdYear;
  private Button cmdMonth;

  /**
   * State of the month or year picker that is open; selectionButton records whether cmdMonth or
   * cmdYear opened it, and onItemClick reads all of these.
   */
  private Dialog selectionDialog;
  private Button selectionButton;
  private ListView selectionList;
  private List<String> selectionValues;
  private ArrayAdapter<String> selectionAdapter;

  //When the date is unknown these values are 0
  private int month;
  private int year;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Main.setTheme(this);

    intent = this.getIntent();
    res = this.getResources();

    String action = intent.getAction();
    datBudget = (DatBudget)intent.getSerializableExtra("datBudget");
    if(datBudget == null) {
      // The result codes here are Main.RESULT_NOTFOUND for a missing budget, Main.RESULT_NOREFRESH
      // for Cancel and RESULT_CANCELED after a delete. RESULT_CANCELED makes ActBudgets reload its
      // list, while the other two do not.
      setResult(Main.RESULT_NOTFOUND);
      finish();
      return;
    }
    // Any action other than ACTION_INSERT is titled as an edit; the save path chooses insert or
    // update by rowid, not by action.
    if (action.equals(Intent.ACTION_INSERT))
      setTitle(Main.title + res.getString(R.string.newBudget));
    else
      setTitle(Main.title + res.getString(R.string.editBudget));

    setContentView(R.layout.edit_budget);

    //Retrieve the currency target for the budget
    Main.getCurrencyTarget(datBudget.target);

    //Restore the values of the data object
    cmdTarget = (Button)findViewById(R.id.textTarget);
    cmdTarget.setText(datBudget.target);
    cmdTarget.setOnClickListener(this);
    cmdCategory = (Button)findViewById(R.id.textCategory);
    cmdCategory.setText(datBudget.category);
    cmdCategory.setOnClickListener(this);
    cmdSubcategory = (Button)findViewById(R.id.textSubcategory);
    cmdSubcategory.setText(datBudget.subcategory);
    cmdSubcategory.setOnClickListener(this);
    txtAmount = (EditText)findViewById(R.id.textAmount);
    // An amount of 0 shows an empty field, and an empty field is read back as 0 on OK, so the two
    // map to each other.
    txtAmount.setText((datBudget.amount==0 ? "" :
        Format.formatDecimal(datBudget.amount, Main.datCurrencyTarget.scale)));
    txtAmount.setKeyListener(InputDecimal.getInstance());

    // fromDate packs year*10000 + month*100, so dividing by 10000 gives the year and
    // (fromDate/100)%100 the month; a fromDate of 0 yields year 0 and month 0, the unknown date.
    year = datBudget.fromDate / 10000;
    month = (datBudget.fromDate / 100) % 100;

    cmdYear = (Button)findViewById(R.id.textYear);
    cmdYear.setOnClickListener(this);
    cmdYear.setText(String.valueOf(year));
    cmdMonth = (Button)findViewById(R.id.textMonth);
    cmdMonth.setOnClickListener(this);
    // Main.listMonths is indexed one past the month: entry 0 is not a choice (onItemClick ignores
    // it) and entry 1 stands for month 0, so month m is shown from entry m+1.
    cmdMonth.setText(Main.listMonths.elementAt(month+1));
    txtNote = (EditText)findViewById(R.id.textNote);
    txtNote.setText(datBudget.note);

    cmdOk = (Button)findViewById(R.id.buttonOk);
    cmdOk.setOnClickListener(this);
    cmdCancel = (Button)findViewById(R.id.buttonCancel);
    cmdCancel.setOnClickListener(this);

    //Recover the text fields
    if(savedInstanceState != null) {
      // The bundle values override those just read from datBudget; amount and note are not in the
      // bundle, so this block leaves them as set above.
      cmdTarget.setText(savedInstanceState.getString("target"));
      cmdCategory.setText(savedInstanceState.getString("category"));
      cmdSubcategory.setText(savedInstanceState.getString("subcategory"));
      // The amount is saved with the scale of the restored target.
      Main.getCurrencyTarget(cmdTarget.getText().toString());
      year = savedInstanceState.getInt("year");
      month = savedInstanceState.getInt("month");
      cmdYear.setText(String.valueOf(year));
      cmdMonth.setText(Main.listMonths.elementAt(month+1));
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the picker results and the date are saved, under the same keys onCreate reads back.
    outState.putString("target", cmdTarget.getText().toString());
    outState.putString("category", cmdCategory.getText().toString());
    outState.putString("subcategory", cmdSubcategory.getText().toString());
    outState.putInt("year", year);
    outState.putInt("month", month);
  }

  /** Called when the activity must show the menu. */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, MENU_HELP, 0, R.string.help)
    .setShortcut('1','h')
    .setIcon(android.R.drawable.ic_menu_help);
    menu.add(0, MENU_DELETE, 0, R.string.removeBudget)
    .setShortcut('2','s')
    .setIcon(android.R.drawable.ic_menu_delete);
    return true;
  }

  /** Called when an option menu item has been selected by the user. */
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
    case MENU_DELETE:
      // Yes calls back into onClick(DialogInterface, int), which compares the dialog with
      // dlgDelete; No just closes it.
      dlgDelete = new AlertDialog.Builder(this)
      .setTitle(
          res.getString(R.string.deleteConfirmationTitle) + " " +
          datBudget.toString()
      )
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setMessage(R.string.deleteConfirmationBudget)
      .setNegativeButton(R.string.noButton, null)
      .setPositiveButton(R.string.yesButton, this)
      .setCancelable(false)
      .show();
      break;
    case MENU_HELP:
      Main.showHelp(this, "ActBudget");
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Called when a key of the keyboard is pressed. */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch(keyCode) {
    case KeyEvent.KEYCODE_BACK:
      // Back runs the OK path, so leaving this way saves changes, or keeps the activity open when
      // the target is empty or the database reports an error.
      onClick(cmdOk);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /** Called when the selection of month or year has been done. */
  @Override public void onItemClick(AdapterView<?> parent, View view,
      int position, long id) {
    String selected = selectionValues.get(position);
    // Entry 0 of both lists is not a value, so tapping it leaves the dialog open and changes
    // nothing.
    if(position == 0) return;
    selectionButton.setText(selected);
    selectionDialog.cancel();

    // Month entries map to position-1, so position 1 gives month 0, the unknown month.
    if(selectionButton == cmdMonth)
      month = position-1;
    else if(selectionButton == cmdYear) {
      selected = Main.listYears.elementAt(position);
      cmdYear.setText(selected);
      // Position 1 is the unknown year, stored as 0; any other entry is parsed as the year number.
      if(position == 1)
        year = 0;
      else
        year = Integer.parseInt(selected);
      // Picking a year resets the month to unknown, shown as entry 1 of listMonths.
      month = 0;
      cmdMonth.setText(Main.listMonths.elementAt(1));
    }
  }

  /** Manage the pressing of Yes button in the confirmation dialog. */
  public void onClick(DialogInterface dialog, int which) {
    // deleteBudget returns 0 on success; on any other status an error is shown and the activity
    // stays open.
    if(dialog == dlgDelete) {
      //Delete the budget
      if(Main.db.deleteBudget(datBudget) != 0)
        Main.showMessage(this, R.string.errorDb, R.string.msgRemoveBudget);
      else {
        setResult(RESULT_CANCELED);
        finish();
      }
    }
  }

  /** Called when a button is clicked. */
  public void onClick(View view) {
    //Edit month
    if(view == cmdMonth) {
      // Month and year pickers are built alike, with a new ListView, adapter and Dialog on each
      // click; selectionButton tells onItemClick which picker answered.
      selectionValues = Main.listMonths;
      selectionButton = cmdMonth;
      selectionList = new ListView(this);
      selectionAdapter = new ArrayAdapter<String>
        (this, R.layout.list_dialog, R.id.list_dialog_TextView,
            selectionValues);
      selectionList.setAdapter(selectionAdapter);
      selectionList.setOnItemClickListener(this);
      selectionDialog = new Dialog(this);
      selectionDialog.setContentView(selectionList);
      selectionDialog.setTitle(R.string.selectMonth);
      selectionDialog.setCanceledOnTouchOutside(true);
      selectionDialog.show();
    }
    //Edit year
    else if(view == cmdYear) {
      selectionValues = Main.listYears;
      selectionButton = cmdYear;
      selectionList = new ListView(this);
      selectionAdapter = new ArrayAdapter<String>
        (this, R.layout.list_dialog, R.id.list_dialog_TextView,
            selectionValues);
      selectionList.setAdapter(selectionAdapter);
      selectionList.setOnItemClickListener(this);
      selectionDialog = new Dialog(this);
      selectionDialog.setContentView(selectionList);
      selectionDialog.setTitle(R.string.selectYear);
      selectionDialog.setCanceledOnTouchOutside(true);
      selectionDialog.show();
    }
    //Confirm budget
    else if(view == cmdOk) {
      // All text is trimmed, so values made only of spaces count as empty.
      String target = cmdTarget.getText().toString().trim();
      String category = cmdCategory.getText().toString().trim();
      String subcategory = cmdSubcategory.getText().toString().trim();
      String sAmount = txtAmount.getText().toString().trim();
      String note = txtNote.getText().toString().trim();
      long amount = 0;
      // The amount is parsed with the scale of the currency target loaded last, the same one used
      // to format it; an empty field gives 0.
      if(sAmount.length() > 0)
        amount = Format.parseDecimal(sAmount, Main.datCurrencyTarget.scale);

      // A target is required; without one the activity stays open with focus on the target button
      // and nothing is written to datBudget.
      if(target.length() == 0) {
        Toast.makeText(this, R.string.msgTarget, Toast.LENGTH_LONG).show();
        cmdTarget.requestFocus();
        return;
      }

      // Packs the date as onCreate unpacks it: month 5 of year Y gives Y*10000 + 500, and the
      // unknown year and month give 0.
      int fromDate = year*10000 + month*100;
      int error = 0;
      int msgId = 0;
      // rowid < 0 marks a budget not yet in the database, so it is inserted. An existing budget is
      // updated only when a field differs. Otherwise error and msgId stay 0, so no toast is shown
      // but RESULT_OK is still returned. After a failed update the same values are written again.
      if(datBudget.rowid < 0) {
        datBudget.target = target;
        datBudget.category = category;
        datBudget.subcategory = subcategory;
        datBudget.amount = amount;
        datBudget.fromDate = fromDate;
        datBudget.note = note;
        error = Main.db.insertBudget(datBudget);
        msgId = R.string.msgBudgetInserted;
      }
      else if(unsaved || !datBudget.target.equals(target) ||
          !datBudget.category.equals(category) ||
          !datBudget.subcategory.equals(subcategory) ||
          !datBudget.note.equals(note) ||
          datBudget.amount != amount ||
          datBudget.fromDate != fromDate) {
        datBudget.target = target;
        datBudget.category = category;
        datBudget.subcategory = subcategory;
        datBudget.amount = amount;
        datBudget.fromDate = fromDate;
        datBudget.note = note;
        error = Main.db.updateBudget(datBudget);
        unsaved = error != 0;
        msgId = R.string.msgBudgetUpdated;
      }
      // error is the status from insertBudget or updateBudget: 0 is success, DB_ERROR_CONSTRAINT is
      // a save failure, DB_ERROR_FULL is a full database, and any other value appends
      // Database.lastError. On any failure the activity stays open with the user's input.
      switch(error) {
      case 0:
        if(msgId > 0)
          Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
        // The launching intent is reused as the result, carrying the object with its fields now
        // updated.
        intent.putExtra("datBudget", datBudget);
        setResult(RESULT_OK, intent);
        finish();
        break;
      case Database.DB_ERROR_CONSTRAINT:
        Main.showMessage(this, R.string.errorDb, R.string.msgSaveBudget);
        break;
      case Database.DB_ERROR_FULL:
        Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
        break;
      default:
        Main.showMessage(this, res.getString(R.string.errorDb),
            res.getString(R.string.msgDbError) + Database.lastError);
      break;
      }
    }
    //Cancel
    else if(view == cmdCancel) {
      setResult(Main.RESULT_NOREFRESH);
      finish();
    }
    //Edit target
    else if(view == cmdTarget) {
      // The current text goes along as the "target" extra; the choice comes back in
      // onActivityResult as a DatTarget.
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setClassName(getBaseContext(),
          "com.zalsara.moneyTrial.ActTargets");
      intent.putExtra("target", cmdTarget.getText());
      // The request codes must match the checks in onActivityResult.
      startActivityForResult(intent, Main.REQUEST_CODE_TARGET);
    }
    else if(view == cmdCategory) {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setClassName(getBaseContext(),
          "com.zalsara.moneyTrial.ActCategories");
      intent.putExtra("category", cmdCategory.getText());
      startActivityForResult(intent, Main.REQUEST_CODE_CATEGORY);
    }
    else if(view == cmdSubcategory) {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setClassName(getBaseContext(),
          "com.zalsara.moneyTrial.ActSubcategories");
      // The subcategory picker also gets the current category.
      intent.putExtra("category", cmdCategory.getText());
      intent.putExtra("subcategory", cmdSubcategory.getText());
      startActivityForResult(intent, Main.REQUEST_CODE_SUBCATEGORY);
    }
  }

  @Override protected
      void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if(resultCode == RESULT_OK) {
      if(requestCode == Main.REQUEST_CODE_TARGET) {
        DatTarget target = (DatTarget)data.getSerializableExtra("datTarget");
        if(target != null) {
          cmdTarget.setText(target.target);
          // Loads the currency of the new target so the amount is parsed with its scale on OK.
          Main.getCurrencyTarget(target.target);
          // For a new budget, a new target clears category and subcategory, and a new category
          // clears subcategory; an existing budget keeps them.
          if(datBudget.rowid < 0) {
            cmdCategory.setText("");
            cmdSubcategory.setText("");
          }
        }
      }
      else if(requestCode == Main.REQUEST_CODE_CATEGORY) {
        DatCategory category = (DatCategory)data.getSerializableExtra("datCategory");
        if(category != null) {
          cmdCategory.setText(category.category);
          if(datBudget.rowid < 0) {
            cmdSubcategory.setText("");
          }
        }
      }
      else if(requestCode == Main.REQUEST_CODE_SUBCATEGORY) {
        DatSubcategory subcategory = (DatSubcategory)data.getSerializableExtra("datSubcategory");
        if(subcategory != null) {
          cmdSubcategory.setText(subcategory.subcategory);
        }
      }
    }
    else if(resultCode == RESULT_CANCELED) {
      // A canceled category or subcategory pick clears that field, while a canceled target pick
      // leaves the target unchanged.
      if(requestCode == Main.REQUEST_CODE_CATEGORY)
          cmdCategory.setText("");
      else if(requestCode == Main.REQUEST_CODE_SUBCATEGORY)
          cmdSubcategory.setText("");
    }
  }
}

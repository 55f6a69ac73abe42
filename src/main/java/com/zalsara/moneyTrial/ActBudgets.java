/*
 * Lists the budgets matching the target, category and subcategory passed as extras, each missing
 * extra taken as empty, with one extra row at the end for adding a budget. Tapping a row or using
 * the context menu opens ActBudget to insert or edit, and the delete option removes a budget after
 * confirmation. A return from ActBudget with RESULT_OK or RESULT_CANCELED, and each successful
 * delete, calls refresh, which reloads itemList from Main.db and rebuilds the adapter. The rows
 * are drawn by the inner ItemListAdapter, which reads itemList directly.
 */
package com.zalsara.moneyTrial;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class ActBudgets extends ListActivity
  implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {

  private final static int MENU_ITEM_EDIT = Menu.FIRST;
  private final static int MENU_ITEM_DELETE = Menu.FIRST + 1;
  /**
   * The options menu IDs reuse the context menu values. This causes no clash because the two menus
   * are handled in separate callbacks.
   */
  private final static int MENU_HELP = Menu.FIRST;
  private final static int MENU_NEW = Menu.FIRST + 1;

  /**
   * The activity tracks its own instance of the currently selected Item to
   * make it easier to deal with the context menu interaction.
   */
  private DatBudget datBudget;
  /**
   * Row last opened for editing or picked by the context menu; refresh selects it again while it
   * is still in range.
   */
  private int position;

  private String action;
  /**
   * Filter values from the intent, never null after onCreate; they also prefill new budgets.
   */
  private String target;
  private String category;
  private String subcategory;
  private Vector<DatBudget> itemList;
  private ListView mList;
  private LayoutInflater mInflater;
  private ItemListAdapter mAdapter;
  private DialogInterface dlgDelete;
  private Intent intent;
  private Resources res;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Main.setTheme(this);

    intent = this.getIntent();
    action = intent.getAction();
    res = this.getResources();

    target = intent.getStringExtra("target");
    category = intent.getStringExtra("category");
    subcategory = intent.getStringExtra("subcategory");
    if(target == null) target = "";
    if(category == null) category = "";
    if(subcategory == null) subcategory = "";

    setTitle(Main.title + res.getString(R.string.budgets));
    // Without a target the plain list layout is used; with one, a title shows the target, then
    // ":category" and "/subcategory" when present, such as T:C/S.
    if(target.length() == 0)
      setContentView(R.layout.list_simple);
    else {
      //Activity layout
      setContentView(R.layout.list_title);
      String title = target;
      if(category.length() > 0) {
        title += ":" + category;
        if(subcategory.length() > 0)
          title += "/" + subcategory;
      }
      ((TextView)findViewById(R.id.title)).setText(title);
    }

    mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mList = (ListView)findViewById(android.R.id.list);
    mList.setFocusable(true);
    mList.setOnCreateContextMenuListener(this);
    refresh();
  }

  public void refresh() {
    //Fill the list of budgets and add to set the last row to set new budget
    itemList = Main.db.getBudgets(target, category, subcategory);
    DatBudget budget = new DatBudget();
    budget.category = res.getString(R.string.newBudget2);
    itemList.add(budget);

    // The adapter is rebuilt because it was given the list object that was just replaced.
    mAdapter = new ItemListAdapter(this);
    mList.setAdapter(mAdapter);

    if(position >= 0 && position < itemList.size())
      mList.setSelection(position);
  }

  @Override public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
    try {
      AdapterView.AdapterContextMenuInfo info;
      // A menuInfo of another type throws ClassCastException, and then no menu is shown.
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      datBudget = mAdapter.getItem(info.position);

      //Check if is an actual budget not the Insert Budget string
      if(datBudget == null) return;
      // Rows with rowid <= 0 get no menu, and position is updated only for real budgets.
      if(datBudget.rowid <= 0) return;
      position = info.position;
    }
    catch (ClassCastException e) {
      return;
    }
    menu.setHeaderTitle(datBudget.toString());
    menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editBudget);
    menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteBudget);
  }

  @Override public boolean onContextItemSelected(MenuItem aItem) {
    switch (aItem.getItemId()) {
    case MENU_ITEM_EDIT:
      // Edits the budget that onCreateContextMenu stored in datBudget.
      Intent intent = new Intent(Intent.ACTION_EDIT);
      intent.putExtra("datBudget", datBudget);
      intent.setClassName(getBaseContext(),
          "com.zalsara.moneyTrial.ActBudget");
      startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
      break;
    case MENU_ITEM_DELETE:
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
      return true;
    }
    return super.onContextItemSelected(aItem);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, MENU_HELP, 0, R.string.help)
    .setShortcut('1','h')
    .setIcon(android.R.drawable.ic_menu_help);
    menu.add(0, MENU_NEW, 0, R.string.newBudget)
    .setShortcut('2','n')
    .setIcon(android.R.drawable.ic_menu_add);
    return true;
  }

  /** Called when an option menu item has been selected by the user. */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
    case MENU_NEW:
      Intent intent = new Intent(Intent.ACTION_INSERT);
      // A new budget is prefilled with this list's filter values.
      datBudget = new DatBudget();
      datBudget.target = target;
      datBudget.category = category;
      datBudget.subcategory = subcategory;
      intent.putExtra("datBudget", datBudget);
      intent.setClassName(getBaseContext(),
          "com.zalsara.moneyTrial.ActBudget");
      startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
      break;
    case MENU_HELP:
      Main.showHelp(this, "ActBudgets");
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onListItemClick(ListView l, View v, int position, long id) {
    datBudget = mAdapter.getItem(position);

    //Check if is an actual budget not the Insert Budget string
    if(datBudget == null) return;

    // The placeholder row starts an insert like the New menu item; a real budget is opened for
    // editing and its row remembered for reselection.
    if(datBudget.rowid <= 0) {
      intent = new Intent(Intent.ACTION_INSERT);
      datBudget = new DatBudget();
      datBudget.target = target;
      datBudget.category = category;
      datBudget.subcategory = subcategory;
      intent.putExtra("datBudget", datBudget);
      intent.setClassName(getBaseContext(),
          "com.zalsara.moneyTrial.ActBudget");
      startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
    }
    else {
      this.position = position;
      Intent intent = new Intent(Intent.ACTION_EDIT);
      intent.putExtra("datBudget", datBudget);
      intent.setClassName(getBaseContext(),
          "com.zalsara.moneyTrial.ActBudget");
      startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
    }
  }

  public void onClick(DialogInterface dialog, int which) {
    // A delete status of 0 reloads the list; any other status shows an error and leaves the list
    // as it is.
    if(dialog == dlgDelete) {
      //Delete the budget
      if(Main.db.deleteBudget(datBudget) != 0)
        Main.showMessage(this, R.string.errorDb, R.string.msgRemoveBudget);
      else
        refresh();
    }
  }

  @Override protected
       void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // ActBudget returns RESULT_CANCELED (0) after a delete, so both codes reload the list. Its
    // Cancel result Main.RESULT_NOREFRESH leaves the list unchanged.
    switch(resultCode) {
    case RESULT_OK:
    case RESULT_CANCELED:
      refresh();
      break;
    }
  }

  /** Called when the key pressed matches a letter. */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // getMatch returns the character of Main.keyChars that this key produces, or 0 when none
    // matches.
    char c = event.getMatch(Main.keyChars);
    if (c != 0) {
      int i = 0;
      // Selects the first row whose category starts with that character, with the category's first
      // letter lowercased: a category Food matches when c is 'f'. The placeholder row is searched
      // too.
      for(DatBudget i_budget : itemList) {
        if(i_budget.category.length() > 0 &&
            i_budget.category.substring(0,1).toLowerCase().charAt(0) == c) {
          mList.setSelection(i);
          return true;
        }
        i++;
      }
    }
    else if(keyCode == KeyEvent.KEYCODE_DEL) {
      // Delete jumps to the last row, the add-budget placeholder.
      mList.setSelection(itemList.size()-1);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Backed by itemList, one row per budget plus the placeholder.
   */
  private final class ItemListAdapter extends ArrayAdapter<DatBudget> {
    public ItemListAdapter(Context context) {
      super(context, 0, itemList);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // A new row view is inflated on every call; convertView is not reused.
      DatBudget item = itemList.elementAt(position);
      String category = item.category;
      // The date shows the year, followed by a dash and Format.formatNumber(month, 2) when the
      // month is known; a fromDate of 0 shows nothing.
      String date = String.valueOf(item.fromDate/10000);
      int month = (item.fromDate/100) % 100;
      if(month != 0) date += "-" + Format.formatNumber(month, 2);
      // Loads the currency of this row's target before its symbol and scale are read for the
      // amount; a zero amount shows blank.
      Main.getCurrencyTarget(item.target);

      //Using a layout inflater, declare the view for the item
      convertView = mInflater.inflate(R.layout.item_budget, parent, false);

      if(item.subcategory.length() > 0)
        category = category + "/" + item.subcategory;

      ((TextView)convertView.findViewById(R.id.target)).setText(item.target);
      ((TextView)convertView.findViewById(R.id.category)).setText(category);
      ((TextView)convertView.findViewById(R.id.amount)).setText(
          ((item.amount == 0) ? "" :
            Main.datCurrencyTarget.symbol + " " +
            Format.formatDecimal(item.amount, Main.datCurrencyTarget.scale)
          )
      );
      ((TextView)convertView.findViewById(R.id.date)).setText(
          (item.fromDate == 0 ? "" : date)
      );
      return convertView;
    }
  }
}

/*
 * Activity that lists reminders grouped by date and currency, with header rows that carry running
 * balances per currency. It has two modes held in the static forecast flag. In the normal mode
 * refresh reloads itemList from the database. In forecast mode doForecast first expands repeating
 * reminders into dated occurrences up to a horizon, and refresh then reuses that list without
 * reloading. refresh rebuilds the balance header views and a new adapter over the static itemList,
 * and the adapter reads the running balances refresh computed. The list click, context menu and
 * option menu launch edit, post and split activities, and onActivityResult calls refresh
 * afterwards.
 */
package com.zalsara.moneyTrial;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class ActReminders extends ListActivity implements View.OnClickListener,
View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
    
    /**
     * Option menu ids. They start at 1 like the context menu ids below, which is harmless because
     * the two menus are dispatched by different callbacks.
     */
    private static final int MENU_HELP = 1;
    private static final int MENU_POST = MENU_HELP + 1;
    private static final int MENU_VIEW = MENU_POST + 1;
    private static final int MENU_ITEM_EDIT = 1;
    private static final int MENU_ITEM_DELETE = MENU_ITEM_EDIT + 1;
    private static final int MENU_ITEM_VIEW = MENU_ITEM_DELETE + 1;
    private static final int MENU_ITEM_COPY = MENU_ITEM_VIEW + 1;
    private static final int MENU_ITEM_POST = MENU_ITEM_COPY + 1;
    /**
     * Caps the peak lines and final balance lines that forecast mode adds to the header, counted
     * together.
     */
    private static final int MAX_PEAKS = 5;
    
    /**
     * Static so that the adapter, refresh and doForecast all see the same list, and so it survives
     * a recreated activity along with forecast. doForecast replaces the reference, which is why
     * refresh builds a new adapter each time.
     */
    private static Vector<DatReminder> itemList;
    private static Vector<DatAccount> currencyList;
    /**
     * When true, refresh leaves itemList as doForecast built it instead of reloading from the
     * database.
     */
    private static boolean forecast;
    private static boolean showBalances = true;
    /**
     * Row to select after refresh. It is set to -1 before an insert so that refresh's bounds check
     * skips the selection.
     */
    private int position;
    private LinearLayout header = null;
    private DatReminder datReminder;
    private Button cmdExpense;
    private Button cmdIncome;
    private Button cmdForecast;
    private Resources res;
    /**
     * Cache for getView, reused while consecutive rows share a currency.
     */
    private DatCurrency datCurrency = null;
    private long total = 0;
    private LayoutInflater mInflater;
    /**
     * Kept so that onClick(DialogInterface) can tell the delete confirmation apart by identity.
     */
    private DialogInterface dlgDelete;
    private ListView mList;
    private ItemListAdapter mAdapter;
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.setTheme(this);
        res = getResources();
        setContentView(R.layout.list_reminder);
        header = (LinearLayout) findViewById(R.id.header);
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mList = (ListView) findViewById (android.R.id.list);
        mList.setFocusable(true);
        mList.setOnCreateContextMenuListener(this);
        cmdIncome = (Button) findViewById(R.id.income);
        cmdIncome.setOnClickListener(this);
        cmdExpense = (Button) findViewById(R.id.expense);
        cmdExpense.setOnClickListener(this);
        cmdForecast = (Button) findViewById(R.id.transfer);
        cmdForecast.setOnClickListener(this);

        // On a fresh start the static mode flags are reset. After recreation they keep their
        // previous values, so forecast mode and the balance visibility persist.
        if (savedInstanceState == null) {
            forecast = false;
            showBalances = true;
        }
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop () {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void refresh() {
        setTitle(Main.title + res.getString(forecast ? R.string.forecast : R.string.reminders) + Main.searchTitle);
        header.removeAllViews();
        // Fetched again on every refresh because the peak loop below overwrites each account's
        // date and balance with running values.
        currencyList = Main.db.getTotalBalances();

        // add balance headers
        if (showBalances) {
            header.setVisibility(View.VISIBLE);
            for (DatAccount account : currencyList) {
                LinearLayout line = new LinearLayout(this);
                header.addView(line);
                View itemView = mInflater.inflate(R.layout.item_name1, line, true);
                TextView txtName = (TextView) itemView.findViewById(R.id.name);
                TextView txtTotal = (TextView) itemView.findViewById(R.id.total);
                DatCurrency datCurrency = Main.db.getCurrency(account.currency);
                txtName.setText (res.getString(R.string.currentBalance) + " " + account.currency);
                txtTotal.setText(datCurrency.symbol + " " + 
                        Format.formatDecimal(account.balance, datCurrency.scale));
                txtTotal.setTextColor(account.balance < 0 ? Main.colorExpense : Main.colorIncome);
            }
        }
        else {
            header.setVisibility(View.GONE);
        }
        
        // add peak balance headers
        if (!forecast) {
            // In forecast mode itemList is left as doForecast produced it. Reloading here would
            // discard the generated occurrences.
            itemList = Main.db.getReminders(false);
        }
        // Only rows with titlePriority of 0 or more are group headers. Each header's balance is
        // the previous running balance of its currency plus the group's income totals minus its
        // expense totals. account.balance and account.date then become the running values for the
        // next group.
        int peaks = 0;
        for (DatReminder r : itemList) {
            if (r.titlePriority < 0) {
                continue;   // no header for this row
            }
            for (DatAccount account : currencyList) {
                if (account.currency.equals(r.currency)) {
                    // running balance after this date
                    r.balance = account.balance + r.totalIncome - r.totalExpense;
                    if (forecast && showBalances && peaks < MAX_PEAKS && account.date > 0) {
                        if (r.balance < account.balance && account.balance > 0 ||
                            r.balance > account.balance && account.balance < 0) {
                            peaks ++;
                            DatCurrency datCurrency = Main.db.getCurrency(account.currency);
                            LinearLayout line = new LinearLayout(this);
                            header.addView(line);
                            View itemView = mInflater.inflate(R.layout.item_name1, line, true);
                            TextView txtName = (TextView) itemView.findViewById(R.id.name);
                            TextView txtTotal = (TextView) itemView.findViewById(R.id.total);
                            txtName.setText (res.getString(R.string.peak) + " " + account.currency + 
                                    " " + Format.formatDate(account.date));
                            txtTotal.setText(datCurrency.symbol + " " + 
                                    Format.formatDecimal(account.balance, datCurrency.scale));
                            txtTotal.setTextColor(account.balance < 0 ? Main.colorExpense : Main.colorIncome);
                        }
                    }
                    account.date = r.date;
                    account.balance = r.balance;
                    break;
                }
            }
        }
        
        // show final balances
        if (forecast && showBalances) {
            for (DatAccount account : currencyList) {
                if (account.date > 0 && peaks < MAX_PEAKS) {
                    peaks ++;
                    LinearLayout line = new LinearLayout(this);
                    header.addView(line);
                    View itemView = mInflater.inflate(R.layout.item_name1, line, true);
                    TextView txtName = (TextView) itemView.findViewById(R.id.name);
                    TextView txtTotal = (TextView) itemView.findViewById(R.id.total);
                    DatCurrency datCurrency = Main.db.getCurrency(account.currency);
                    txtName.setText (res.getString(R.string.balance) + " " + account.currency + 
                            " " + Format.formatDate(account.date));
                    txtTotal.setText(datCurrency.symbol + " " + 
                            Format.formatDecimal(account.balance, datCurrency.scale));
                    txtTotal.setTextColor(account.balance < 0 ? Main.colorExpense : Main.colorIncome);
                }
            }
        }
        
        // A new adapter is required because ArrayAdapter was constructed over the itemList
        // reference of that moment, and doForecast may have replaced it.
        mAdapter = new ItemListAdapter (this);
        mList.setAdapter(mAdapter);
        if (position >= 0 && position < itemList.size()) {
            mList.setSelection(position);
        }
        cmdForecast.setText(forecast ? R.string.current : R.string.forecast);
    }
    
    /**
     * Only called when switching into forecast, on the itemList loaded by the preceding refresh.
     * The original reminders are changed in place (rowid, repCount), and refresh reloads fresh
     * copies once forecast is switched off.
     */
    public void doForecast() {
        int horizonDate = Format.getDateNow() + 10000; // about a year ahead
        position = 0;
        Vector<DatReminder> tempList = new Vector<DatReminder>();
        for (DatReminder r : itemList) {
            // The negative rowid makes the list click and the context menu ignore these rows,
            // since both return early when rowid is below zero.
            r.rowid = -3;
            insertItem(tempList, r);
            int nextDate = r.date;
            // Each pass advances nextDate by the reminder's repeat unit and period. A date within
            // the horizon adds one occurrence and uses up one repeat. The first date past the
            // horizon zeroes repCount, which ends the loop. The original therefore always ends
            // with repCount 0, so getView hides its repeat text in forecast.
            while (r.repCount > 0) {
                nextDate = Format.getNextDate(nextDate, r.getRepUnit(), r.getRepPeriod());
                if (nextDate <= horizonDate) {
                    r.repCount --;
                    DatReminder occurrence = new DatReminder();
                    occurrence.date = nextDate;
                    occurrence.currency = r.currency;
                    occurrence.account = r.account;
                    occurrence.target = r.target;
                    occurrence.category = r.category;
                    occurrence.subcategory = r.subcategory;
                    occurrence.payee = r.payee;
                    occurrence.reason = r.reason;
                    occurrence.note = r.note;
                    occurrence.amountAccount = r.amountAccount;
                    occurrence.amountExpense = r.amountExpense;
                    occurrence.amountIncome = r.amountIncome;
                    occurrence.type = r.type;
                    // STATUS_TEMPORARY hides the status bar for generated occurrences in getView.
                    occurrence.rowid = -4;
                    occurrence.status = DatReminder.STATUS_TEMPORARY;
                    insertItem(tempList, occurrence);
                }
                else {
                    r.repCount = 0;
                }
            }
        }
        itemList = tempList;
    }

    /**
     * Inserts r into tempList, which is kept ordered by date, then account, payee and reason. r
     * goes after every row that sorts equal or lower. It also maintains group header flags and
     * totals. Every row passes through here in forecast, so each row ends with titlePriority -1 or
     * 0, and getView never applies the title colour in that mode.
     */
    public void insertItem(Vector<DatReminder> tempList,DatReminder r) {
        r.totalExpense = 0;
        r.totalIncome = 0;
        r.totalAccount = 0;
        r.titlePriority = -1;
        int listPosition = 0;
        DatReminder groupHeader = null;
        for (DatReminder existing : tempList) {
            // Ties on all four keys do not break, so an equal row already in the list stays ahead
            // of r.
            if (existing.date > r.date ||
                    existing.date == r.date && (existing.account.compareTo(r.account) > 0 || 
                            existing.account.compareTo(r.account) == 0 && (existing.payee.compareTo(r.payee) > 0 ||
                                    existing.payee.compareTo(r.payee) == 0 && existing.reason.compareTo(r.reason) > 0))) {
                break;
            }
            else {
                // groupHeader tracks the first row of each run of equal date and currency among the
                // rows ahead of the insertion point.
                if (groupHeader == null || existing.date != groupHeader.date || !existing.currency.equals(groupHeader.currency)) {
                    if (existing.titlePriority < 0) {
                        existing.titlePriority = 0;	// low priority if a header doesn't already exist
                    }
                    groupHeader = existing;
                }
                listPosition++;
            }
        }
        // r starts a new group when no row precedes it or the row before it belongs to another
        // date or currency. Example: the list holds rows for D1 and D2 in one currency, and r is
        // dated D2 and sorts after them. The scan ends with listPosition 2 and groupHeader on the
        // D2 row, so r stays -1 and its amount is added to the D2 row's totals.
        if (groupHeader == null || r.date != groupHeader.date || !r.currency.equals(groupHeader.currency)) {
            r.titlePriority = 0;		// low priority, dynamically created headers
            groupHeader = r;
        }
        // TYPE_INCOME counts as income and every other type as expense, both taken from
        // amountAccount. The amount goes to the header of its group, or to the row itself if it
        // starts a new group.
        if (r.type == DatItem.TYPE_INCOME) {
            groupHeader.totalIncome += r.amountAccount;
        }
        else {
            groupHeader.totalExpense += r.amountAccount;
        }
        
        tempList.insertElementAt(r, listPosition);
    }
    
    
    // posts the leading reminders and advances or deletes them
    public void doPost() {
        // Posting changes the list, so the selection goes back to the top.
        position = 0;
        DatItem item;
        int priority = 0;
        for (DatReminder r : itemList) {
            // priority carries over from the last header with a positive titlePriority, so rows
            // with priority 0 or -1 inherit their group's value. Posting stops at the first group
            // below PRIORITY_URGENT.
            if(r.titlePriority > 0) priority = r.titlePriority;
            if (priority < DatReminder.PRIORITY_URGENT) {
                break;
            }
            // Stays 0 unless the reminder is a split header, and is passed to updateReminder
            // alongside the advanced reminder.
            int oldDate = 0;
            if (r.status == DatReminder.STATUS_POSTABLE) {
                item = new DatItem(r);
                // Split headers post together with the split items loaded for them. Other
                // reminders clear Main.listSplitItem so that a stale list is not posted with them.
                if (r.isSplitItemsHeader()) {
                    oldDate = r.date;
                    Main.listSplitItem = Main.db.getSplitItems(r);
                } else {
                    Main.listSplitItem = null;
                }
                // A failed insert skips the date advance and the delete below, so the reminder
                // stays as it was.
                if(Main.db.insertItems(item, Main.listSplitItem) != 0) continue; // error, don't allow posting
            }
            // STATUS_POSTABLE posts an item first, STATUS_ONLY_PLANNING only advances or removes the
            // reminder. A reminder with repeats left moves to its next date, and the last occurrence
            // is deleted.
            if (r.status == DatReminder.STATUS_ONLY_PLANNING || r.status == DatReminder.STATUS_POSTABLE) {
                if (r.repCount > 0) {
                    r.repCount --;
                    r.date = Format.getNextDate(r.date, r.getRepUnit(), r.getRepPeriod());
                    Main.db.updateReminder(r , oldDate);
                }
                else {
                    Main.db.deleteReminder(r.rowid, r);
                }
            }
        }
    }
    
    @Override
    public void onCreateContextMenu (ContextMenu cMenu, View cView, ContextMenu.ContextMenuInfo cMenuInfo) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        // Only adapter-backed views supply AdapterContextMenuInfo. Any other kind is logged and no
        // menu is built.
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) cMenuInfo;
        } catch (ClassCastException e) {
            Log.e(Main.LOG, "bad menuInfo", e);
            return;
        }
        
        datReminder = mAdapter.getItem(menuInfo.position);
        // Forecast rows carry negative rowids, so no context menu opens for them.
        if (datReminder == null || datReminder.rowid < 0) {
            return;
        }
        
        // Remembered so that refresh reselects this row after an edit activity returns.
        position = menuInfo.position;
        cMenu.setHeaderTitle(datReminder.payee + "   " +
                datReminder.reason);
        // The view entry is offered only when split items load. Main.listSplitItem keeps them for
        // the split activity.
        if (datReminder.isSplitItemsHeader()) {
            Main.listSplitItem = Main.db.getSplitItems(datReminder);
            if(Main.listSplitItem != null) {
                cMenu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewSplitItems);
            }
        }
        cMenu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editReminder);
        cMenu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteReminder);
        cMenu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copyReminder);
        // Posting by hand is offered only for postable reminders, matching the status doPost
        // itself posts.
        if (datReminder.status == DatReminder.STATUS_POSTABLE) {
            cMenu.add(0, MENU_ITEM_POST, 0, R.string.postItem);         
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        Intent intent;
        // datReminder here is the row that onCreateContextMenu stored.
        switch (item.getItemId()) {
        case MENU_ITEM_VIEW:
            intent = new Intent (Intent.ACTION_VIEW);
            intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActSplitItems");
            intent.putExtra("datItem", new DatItem(datReminder));
            startActivityForResult(intent, Main.REQUEST_CODE_SPLIT);
            break;
        case MENU_ITEM_EDIT:
            intent = new Intent (Intent.ACTION_EDIT);
            intent.putExtra("datReminder", datReminder);
            intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReminder");
            startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
            break;
        case MENU_ITEM_DELETE:
            dlgDelete = new AlertDialog.Builder(this)
            .setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datReminder.payee)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.deleteConfirmationReminder)
            .setNegativeButton(R.string.noButton, null)
            .setPositiveButton(R.string.yesButton, this)
            .setCancelable(false)
            .show();
            // Returns at once. The deletion itself happens in onClick(DialogInterface) when the
            // positive button is pressed.
            return true;
        case MENU_ITEM_COPY:
            intent = new Intent (Intent.ACTION_EDIT);
            // Passes a new DatReminder built from the selected one under the same edit request, so
            // the selected row object is not the one handed over.
            intent.putExtra("datReminder", new DatReminder(datReminder));
            intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReminder");
            startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
            break;
        case MENU_ITEM_POST:
            DatItem datItem = new DatItem(datReminder);
            if (datReminder.isSplitItemsHeader()) {
                Main.listSplitItem = Main.db.getSplitItems(datReminder);
                datItem.rowid = -2;    // flag to indicate that item was a split
            }
            intent = new Intent (Intent.ACTION_EDIT);
            intent.putExtra("datItem", datItem);
            intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActItem");
            // REQUEST_CODE_POST makes onActivityResult mark datReminder as posted once the item is
            // saved.
            startActivityForResult(intent, Main.REQUEST_CODE_POST);
            break;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_HELP, 0, R.string.help)
        .setShortcut('1', 'h')
        .setIcon(android.R.drawable.ic_menu_help);
        // Posting is offered only when the menu is first built outside forecast mode.
        if (!forecast) {
            menu.add(0, MENU_POST, 0, R.string.postItems)
            .setShortcut('2', 'p')
            .setIcon(android.R.drawable.ic_menu_add);
        }
        menu.add(0, MENU_VIEW, 0, showBalances ? R.string.hideBalances : R.string.showBalances)
        .setShortcut('3', 'v')
        .setIcon(android.R.drawable.ic_menu_crop);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps the toggle's title in line with showBalances each time the menu opens, since
        // onCreateOptionsMenu set it only once.
        menu.findItem(MENU_VIEW).setTitle(showBalances ? R.string.hideBalances : R.string.showBalances);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
        case MENU_HELP:
            Main.showHelp(this, "ActReminders");
            break;
        case MENU_POST:
            // refresh follows so that the list reloads with posted reminders advanced or removed.
            doPost();
            refresh();
            break;
        case MENU_VIEW:
            showBalances = !showBalances;
            refresh();
            break;
        }
       return super.onOptionsItemSelected(item);
    }    

    @Override
    protected void onListItemClick (ListView l, View v, int pos, long id) {
        datReminder = mAdapter.getItem(pos);
        // Rejects the generated forecast rows, as the context menu does.
        if (datReminder == null || datReminder.rowid < 0) {
            return;
        }
        position = pos;
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra("datReminder", datReminder);
        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReminder");
        startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dlgDelete) {
            // A non-zero result is treated as a failure. The list is only refreshed on success.
            if (Main.db.deleteReminder(datReminder.rowid, datReminder) != 0) {
                Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
            }
            else {
                refresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == cmdExpense || v == cmdIncome) {
            // New reminders have no list position yet, so refresh selects nothing.
            position = -1;
            Intent intent = new Intent (Intent.ACTION_INSERT);
            datReminder = new DatReminder();
            // Main.recentDate is seeded from the current time only while it is 0. After that, new
            // reminders take whatever value it holds.
            if (Main.recentDate == 0) Main.recentDate = (int)(Format.getDateTimeNow()/100000000);
            datReminder.date = Main.recentDate;
            // Expense and income reminders are prefilled from separate sets of recent values in
            // Main.
            if (v == cmdExpense) {
                datReminder.target = Main.recentTarget;
                datReminder.category = Main.recentCategory;
                datReminder.subcategory = Main.recentSubcategory;
                datReminder.payee = Main.recentPayee;
                datReminder.reason = Main.recentReason;
                datReminder.type = DatItem.TYPE_EXPENSE;
            }
            else if (v == cmdIncome) {
                datReminder.target = Main.recentTarget2;
                datReminder.category = Main.recentCategory2;
                datReminder.subcategory = Main.recentSubcategory2;
                datReminder.payee = Main.recentPayee2;
                datReminder.reason = Main.recentReason2;
                datReminder.type = DatItem.TYPE_INCOME;
            }
            intent.putExtra("datReminder", datReminder);
            intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReminder");
            startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
        }
        else if (v == cmdForecast) {
            // Turning forecast off needs no other step because refresh reloads from the database
            // when forecast is false. Turning it on needs doForecast before refresh.
            if(forecast) {
                forecast = false;
            }
            else {
                forecast = true;
                doForecast();   // modifies itemList
            }
            refresh();
        }
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // datReminder is still the row picked in the context menu, so it is flagged only when the
        // item activity reports a save.
        if(requestCode == Main.REQUEST_CODE_POST && resultCode == RESULT_OK) {
            // item was saved from the reminder, flag it as posted
            Main.db.setPosted(datReminder);
        }
        // Any other result code leaves the list as it is.
        if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
            refresh();
        }
    }

    /**
     * Adapter over the static itemList. Each row shows the reminder and, on group header rows, the
     * date and running balance.
     */
    private final class ItemListAdapter extends ArrayAdapter<DatReminder> {
        public ItemListAdapter (Context context) {
            // Resource id 0 is never inflated by the base class because getView inflates its own
            // layout.
            super (context, 0, itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           DatReminder r = itemList.elementAt(position);
           // convertView is not reused. Each call inflates a fresh row, because header rows remove
           // their title view.
           ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.item_reminder, parent, false);
           ViewGroup viewHeader = (ViewGroup)view.findViewById(R.id.title);
           View viewBar = (View)view.findViewById(R.id.bar);
           // Negative statuses hide the bar. Other statuses index Main.colorBar.
           if (r.status < 0) {
               viewBar.setVisibility(View.INVISIBLE);
           }
           else {
               viewBar.setBackgroundColor(Main.colorBar[r.status]);
           }
           if (datCurrency == null || !datCurrency.currency.equals(r.currency)) {
               datCurrency = Main.db.getCurrency(r.currency);
           }
           // If no currency record is found, the currency of the reminder's account is used
           // instead.
           if (datCurrency == null) {
               Main.getCurrencyAccount(r.account);
               datCurrency = Main.datCurrencyAccount;
           }
           // Non-header rows drop the title section completely.
           if (r.titlePriority < 0) {
                view.removeView(viewHeader);
           }
           else {
               TextView txtTotal = (TextView) view.findViewById(R.id.total);
               TextView txtDate = (TextView) view.findViewById(R.id.date);
               // Priority 0 headers keep the layout's default look. Positive priorities index
               // Main.colorTitle.
               if (r.titlePriority > 0) {
                   txtDate.setTextColor(Color.BLACK);
                   viewHeader.setBackgroundColor(Main.colorTitle[r.titlePriority]);
               }
               // r.balance is the running balance refresh computed for this header.
               txtTotal.setText(datCurrency.symbol + " " + 
                   Format.formatDecimal(r.balance, datCurrency.scale));
               txtTotal.setTextColor(r.balance < 0 ? Main.colorExpense2 : Main.colorIncome2);
               txtDate.setText(Format.formatDateLong(r.date));
           }
           TextView txtTitle = (TextView) view.findViewById(R.id.payee);
           TextView txtAmount = (TextView) view.findViewById(R.id.amount);
           TextView txtAccount = (TextView) view.findViewById(R.id.account);
           TextView txtReason = (TextView) view.findViewById(R.id.reason);
           TextView txtRepeat = (TextView) view.findViewById(R.id.repeat);
           
           // The second amount, in the target's currency, appears only when income plus expense is
           // non-zero, differs from amountAccount and a target is set.
           long amount = r.amountIncome + r.amountExpense;
           txtAmount.setText(datCurrency.symbol + " " + 
                   Format.formatDecimal(r.amountAccount, datCurrency.scale));
           if (amount != 0 && r.amountAccount != amount && r.target.length() > 0) {
               Main.getCurrencyTarget(r.target);
               TextView txtAmount2 = (TextView)view.findViewById(R.id.amount2);
               txtAmount2.setText(Main.datCurrencyTarget.symbol + " " + 
                   Format.formatDecimal(amount, Main.datCurrencyTarget.scale));
           }
           
           if (r.type == DatItem.TYPE_INCOME) {
               txtAmount.setTextColor(Main.colorIncome);
           }
           // The remainder of repCycle divided by 10000 gives the period count, and the quotient
           // indexes the unit name. Example: repCycle 20003 shows 3 and Main.strRepUnit[2].
           if (r.repCount > 0) {
               txtRepeat.setText(res.getString(R.string.repeat) + " " + String.valueOf(r.repCount) +
                       " \u00D7 " + String.valueOf(r.repCycle % 10000) + " " + Main.strRepUnit[r.repCycle/10000]);
           }
           else {
               txtRepeat.setVisibility(View.GONE);
           }
           txtAccount.setText(r.account);
           if (r.type == DatItem.TYPE_INCOME) {
               txtAccount.setTextColor(Main.colorIncome);
           }

           // Reason and note are joined with a newline only when both are non-empty.
           String reason = r.reason;
           if (reason.length() > 0 && r.note.length() > 0) {
               reason += "\n";
           }
           reason += r.note;
           String category = r.category;
           if (r.subcategory.length() > 0) {
               category += "/" + r.subcategory;
           }
           
           // The title falls back from payee to target to category. The second line shows reason
           // and note, or the category when they are empty.
           if (r.payee.length() > 0) {
               txtTitle.setText(r.payee);
               if (reason.length() > 0) {
                   txtReason.setText(reason);
               }
               else {
                   txtReason.setText(category);
               }
           }
           else if (r.target.length() > 0) {
               txtTitle.setText(r.target);
               if (reason.length() > 0) {
                   txtReason.setText(reason);
               }
               else {
                   txtReason.setText(category);
               }
           }
           else {
               txtTitle.setText(category);
               txtReason.setText(reason);
           }
           return view;
        }
    }
}

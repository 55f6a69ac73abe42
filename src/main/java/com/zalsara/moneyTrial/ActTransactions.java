/*
 * Lists the transactions of one account, or of all accounts when the launching intent carries no
 * account name, under balance headers and beside buttons that start new expense, income or
 * transfer entries. refresh() loads items from Main.db into itemList and fills both header lines.
 * For the combined view it converts each account's balance into the default currency. It then
 * builds a new ItemListAdapter over that list. Taps and context-menu choices store the chosen row
 * in datItem and position, then launch edit, copy, split, reminder or image screens for a result.
 * onActivityResult and the delete confirmation call refresh() again so the list shows the changes.
 */
package com.zalsara.moneyTrial;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

/**
 * Serves as click listener for the three buttons, context-menu creator for the list and button
 * listener for the delete dialog, so the two onClick overloads below are told apart by parameter
 * type.
 */
public class ActTransactions extends ListActivity implements View.OnClickListener, View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
    /**
     * Options-menu ids reuse the same values as the context-menu ids below, which works because
     * each set is only matched inside its own menu's selection handler.
     */
    private static final int MENU_HELP = Menu.FIRST;
    private static final int MENU_ACCOUNTS = Menu.FIRST + 1;
    private static final int MENU_VIEW = Menu.FIRST + 2;

    private static final int MENU_ITEM_EDIT = Menu.FIRST;
    private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;
    private static final int MENU_ITEM_VIEW = Menu.FIRST + 2;
    private static final int MENU_ITEM_COPY = Menu.FIRST + 3;
    private static final int MENU_ITEM_REMINDER = Menu.FIRST + 4;
    private static final int MENU_ITEM_IMAGE = Menu.FIRST + 5;
    private static final int MENU_ITEM_STATUS = Menu.FIRST + 6;

    /**
     * Intent action this screen was started with; the options menu offers the accounts entry only
     * when it is ACTION_MAIN.
     */
    private String action;
    private ListView mList;
    private TextView txtTitle, txtTotal, txtTitle2, txtTotal2;
    private LayoutInflater mInflater;
    private ItemListAdapter mAdapter;
    private Button cmdExpense, cmdIncome, cmdTransfer;
    private Intent intent;
    /**
     * Item the last list tap or context menu acted on, or a freshly built item for an insert; the
     * menu handlers and the delete confirmation read it later, so it must be set before they run.
     */
    private DatItem datItem;
    /**
     * Static, so the selected account name is shared by every instance; onCreate overwrites it
     * from the intent extra and the accounts screen result overwrites it again. Null means the
     * combined view of all accounts.
     */
    private static String account = null;
    private Resources res;
    private DatAccount datAccount = null;
    /**
     * Sum of all account balances in the default currency, reset to zero in refresh before each
     * recalculation.
     */
    private long total = 0;
    /**
     * Backing list for ItemListAdapter; it is replaced on each refresh, which is why a new adapter
     * is created there too.
     */
    private Vector<DatItem> itemList;
    /**
     * Row to scroll to after refresh; a negative value asks refresh to pick the first row dated on
     * or before Main.recentDate.
     */
    private int position;
    /**
     * Kept so the shared DialogInterface onClick can recognise the delete confirmation.
     */
    private DialogInterface dlgDelete;

    /**
     * Called when the activity is first created. This function will initialize
     * the interface.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The theme is applied before setContentView so the inflated layout picks it up.
        Main.setTheme(this);

        // Get the intent that called us
        res = getResources();
        intent = getIntent();
        action = intent.getAction();

        this.setContentView(R.layout.list_main);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        account = intent.getStringExtra("account");

        mList = findViewById(android.R.id.list);

        mList.setFocusable(true);
        // Registering this activity makes onCreateContextMenu run on a long press of a row.
        mList.setOnCreateContextMenuListener(this);

        cmdIncome = findViewById(R.id.income);
        cmdIncome.setOnClickListener(this);
        cmdExpense = findViewById(R.id.expense);
        cmdExpense.setOnClickListener(this);
        cmdTransfer = findViewById(R.id.transfer);
        cmdTransfer.setOnClickListener(this);

        // get totals
        txtTitle = findViewById(R.id.title);
        txtTotal = findViewById(R.id.total);
        txtTitle2 = findViewById(R.id.title2);
        txtTotal2 = findViewById(R.id.total2);

        // Runs last because it writes to the title and total views looked up above.
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Main.main.setSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Main.main.setSettings();
    }

    /**
     * Reloads the items for account, or for all accounts when it is null, limited by Main.maxDays,
     * then updates both header lines, rebuilds the adapter and restores the scroll position.
     */
    public void refresh() {
        itemList = Main.db.getItemsAccount(account, null, Main.maxDays, -1);

        // The combined-total line is hidden first and only shown again by the all-accounts branch
        // when a default currency and a balance list both exist.
        txtTitle2.setVisibility(View.GONE);
        txtTotal2.setVisibility(View.GONE);
        // set titles
        if (account != null) {
            this.setTitle(Main.title + account + Main.searchTitle);

            datAccount = Main.db.getAccount(account);
            Main.getCurrencyAccount(account);
            }
        else {
            this.setTitle(Main.title + res.getString(R.string.main) + Main.searchTitle);

            // With no remembered account, the header uses the account of the first listed item; an
            // empty list skips that lookup.
            if (Main.datAccount == null) {
                if (itemList.size() > 0) {
                    datAccount = Main.db.getAccount(itemList.firstElement().account);
                    }
                }
            else
                datAccount = Main.db.getAccount(Main.datAccount.account);

            if (datAccount != null) {
                // calculate combined total
                total = 0;

                // Each account balance is added to total, converted first when its currency
                // differs from the default one.
                DatCurrency datCurrencyDefault = Main.db.getCurrency(Main.defaultCurrency);
                Vector<DatAccount> accountList = Main.db.getTotalBalances();
                String msg = "";
                if (datCurrencyDefault != null && accountList != null) {
                    for (DatAccount a : accountList) {
                        if (a.currency.equals(datCurrencyDefault.currency)) {
                            total += a.balance;
                            continue;
                            }

                        // get exchange rate
                        DatCurrencyRate datCurrencyRate = Main.db.getCurrencyRate(a.currency, datCurrencyDefault.currency, 99999999);
                        DatCurrency datCurrencyAccount = Main.db.getCurrency(a.currency);
                        // Accounts without a stored rate are left out of the total. With a rate,
                        // the balance is multiplied by it, then shifted by one decimal digit per
                        // step of scale difference, dividing when the default currency has fewer
                        // decimals; for an account at scale 2 and a default at scale 0 the product
                        // is divided by 10 twice.
                        if (datCurrencyRate != null) {
                            // calculate amount in par value
                            long convertedBalance = a.balance * datCurrencyRate.rate;

                            // calculate amount in current currency scale
                            if (datCurrencyDefault.scale < datCurrencyAccount.scale)
                                for (int i = datCurrencyDefault.scale; i < datCurrencyAccount.scale; i++)
                                    convertedBalance = convertedBalance / 10L;
                            else if (datCurrencyDefault.scale > datCurrencyAccount.scale)
                                for (int i = datCurrencyAccount.scale; i < datCurrencyDefault.scale; i++)
                                    convertedBalance = convertedBalance * 10L;

                            // convert to current currency
                            if (datCurrencyRate.scaleFactor > 0) {
                                // Division by scaleFactor rounds half away from zero: with
                                // scaleFactor 100, 250 becomes (250 + 50) / 100 = 3 and -250
                                // becomes (-250 - 50) / 100 = -3, because Java integer division
                                // truncates toward zero.
                                if (convertedBalance < 0)
                                    convertedBalance = (convertedBalance - datCurrencyRate.scaleFactor / 2) / datCurrencyRate.scaleFactor;
                                else
                                    convertedBalance = (convertedBalance + datCurrencyRate.scaleFactor / 2) / datCurrencyRate.scaleFactor;
                                }
                            total += convertedBalance;

                            // The title gets the converted marker as soon as any single account
                            // was converted.
                            msg = " (" + res.getString(R.string.converted) + ")";
                            }
                        }
                    txtTotal2.setTextColor(total < 0 ? Main.colorExpense : Main.colorIncome2);
                    // Negative totals use the expense colour; the value is formatted at the
                    // default currency's scale.
                    txtTotal2.setText(datCurrencyDefault.symbol + " " + Format.formatDecimal(total, datCurrencyDefault.scale));
                    txtTitle2.setText(res.getString(R.string.totalBalance) + msg);
                    txtTitle2.setVisibility(View.VISIBLE);
                    txtTotal2.setVisibility(View.VISIBLE);
                    }
                }
            }

        // When no account was found the first header line is blanked; otherwise it shows that
        // account's name and balance in its own currency.
        if (datAccount == null) {
            // clear account title
            txtTitle.setText("");
            txtTotal.setText("");
            }
        else {
            // set account title
            DatCurrency datCurrency = Main.db.getCurrency(datAccount.currency);
            txtTotal.setTextColor(datAccount.balance < 0 ? Main.colorExpense : Main.colorIncome2);
            txtTotal.setText(datCurrency.symbol + " " + Format.formatDecimal(datAccount.balance, datCurrency.scale));
            txtTitle.setText(datAccount.account);
            }

        int i = 0;
        // Scans from the top for the first item dated on or before Main.recentDate; for item dates
        // 30, 20, 10 and a recentDate of 20 the position becomes 1. If none qualifies, position
        // stays negative and no selection is made below.
        if (position < 0) {
            // set position
            for (DatItem item : itemList) {
                if (item.date <= Main.recentDate) {
                    position = i;
                    break;
                    }
                i++;
                }
            }

        // set item list adapter
        mAdapter = new ItemListAdapter(this);
        mList.setAdapter(mAdapter);

        // The bounds check skips a position left over from a longer list.
        if (position >= 0 && position < itemList.size()) {
            mList.setSelection(position);
            }
        }

    /**
     * Builds the long-press menu for one row and records that row in datItem and position for
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // create context menu
        AdapterView.AdapterContextMenuInfo info;
        // Menu info that is not adapter menu info is logged and the menu gets no items.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            }
        catch (ClassCastException e) {
            Log.e(Main.LOG, "bad menuInfo", e);
            return;
            }

        datItem = mAdapter.getItem(info.position);

        if (datItem == null) return;
        position = info.position;

        menu.setHeaderTitle(datItem.payee + "   " + datItem.reason);
        // Split items are loaded into the shared Main.listSplitItem here, and the view option is
        // only offered when that load returns a list.
        if (datItem.isSplitItemsHeader()) {
            // get split items
            Main.listSplitItem = Main.db.getSplitItems(datItem);
            if (Main.listSplitItem != null) {
                menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewSplitItems);
                }
            }
        menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editItem);
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteItem);
        menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copyItem);
        menu.add(0, MENU_ITEM_REMINDER, 0, R.string.menu_reminder);

        // The image option is offered only when the note contains Main.IMAGE_LBL, the same test
        // the image handler repeats.
        if (datItem.note.indexOf(Main.IMAGE_LBL) >= 0) {
            menu.add(0, MENU_ITEM_IMAGE, 0, R.string.menu_image);
            }

        // Clearing is one-way here: already cleared items get no status entry.
        if (!datItem.cleared) menu.add(0, MENU_ITEM_STATUS, 0, R.string.setCleared);
        }

    /**
     * Acts on datItem as stored by onCreateContextMenu; the screens started for a result report
     * back through onActivityResult, which refreshes the list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String path;

        switch (item.getItemId()) {
            case MENU_ITEM_EDIT:
                intent = new Intent(Intent.ACTION_EDIT);

                intent.putExtra("datItem", datItem);

                String className = "com.zalsara.moneyTrial.ActItem";
                // Rows with no target but a nonzero amount open in the transfer screen, all others
                // in the item screen.
                if (datItem.target.length() == 0 && (datItem.amountExpense != 0 || datItem.amountIncome != 0)) className = "com.zalsara.moneyTrial.ActTransfer";

                intent.setClassName(getBaseContext(), className);

                startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
                break;

            case MENU_ITEM_DELETE:
                // show delete confirmation
                dlgDelete = new AlertDialog.Builder(this).setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datItem.payee).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationItem).setNegativeButton(R.string.noButton, null).setPositiveButton(R.string.yesButton, this).setCancelable(false).show();
                // Returns at once; the deletion happens in onClick(DialogInterface, int) when the
                // positive button is pressed, while the negative button only closes the dialog.
                return true;

            case MENU_ITEM_VIEW:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActSplitItems");
                intent.putExtra("datItem", datItem);
                startActivityForResult(intent, Main.REQUEST_CODE_SPLIT);
                break;

            case MENU_ITEM_COPY:
                intent = new Intent(Intent.ACTION_EDIT);
                // The edit screen receives a new DatItem built from the selected one rather than
                // the selected object itself.
                intent.putExtra("datItem", new DatItem(datItem));

                // A copy picks the transfer screen by TYPE_EXPENSE with no target, not by its amounts.
                if (datItem.target.length() == 0 && datItem.type == DatItem.TYPE_EXPENSE) intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActTransfer");
                else
                    intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActItem");

                this.startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
                break;

            case MENU_ITEM_REMINDER:
                // The reminder is built from the selected item and opened in the reminder editor.
                DatReminder datReminder = new DatReminder(datItem);

                // show edit dialog screen
                intent = new Intent(Intent.ACTION_EDIT);
                intent.putExtra("datReminder", datReminder);
                intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReminder");
                startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
                break;

            case MENU_ITEM_IMAGE:
                // view image
                int index = datItem.note.indexOf(Main.IMAGE_LBL);
                if (index >= 0) {
                    // The file path is the note text starting seven characters after the label's
                    // position; the export file for that path is opened with an image/jpg view
                    // intent.
                    path = datItem.note.substring(index + 7);

                    // view file
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(Files.getExportFile(path)), "image/jpg");
                    startActivity(intent);
                    }
                break;

            case MENU_ITEM_STATUS:
                // mark item as cleared
                datItem.cleared = true;
                // The status is stored before refresh so that the reloaded list shows the item as
                // cleared.
                Main.db.updateItemStatus(datItem);
                refresh();
                break;
            }
        // Choices handled above still return the superclass result; only delete returns true
        // directly.
        return super.onContextItemSelected(item);
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // create option menu
        menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);

        // if started from home screen
        if (action.equals(Intent.ACTION_MAIN)) menu.add(0, MENU_ACCOUNTS, 0, R.string.accounts).setShortcut('2', 'a').setIcon(android.R.drawable.ic_menu_agenda);

        // The title names the view the toggle will switch to; onPrepareOptionsMenu renews it each
        // time the menu opens, since the flag can change after creation.
        menu.add(0, MENU_VIEW, 0, Main.smallView ? R.string.normalView : R.string.smallView).setShortcut('3', 'v').setIcon(android.R.drawable.ic_menu_crop);

        return true;
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(MENU_VIEW).setTitle(Main.smallView ? R.string.normalView : R.string.smallView);
        return true;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HELP:
                // show help
                Main.showHelp(this, "ActTransactions");
                break;

            case MENU_ACCOUNTS:
                // show accounts
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActAccounts");
                startActivityForResult(intent, Main.REQUEST_CODE_ACCOUNT);
                break;

            case MENU_VIEW:
                // Toggling goes through refresh, which rebuilds the adapter, because getView picks
                // the row layout from Main.smallView.
                Main.smallView = !Main.smallView;
                Main.main.setSettings();
                refresh();
                break;
            }
        return super.onOptionsItemSelected(item);
        }

    /**
     * Tapping a row opens it for editing. The transfer screen is chosen only when there is no
     * target, category equals payee and is nonempty, and some amount is nonzero, a narrower test
     * than the context menu's edit choice.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        datItem = mAdapter.getItem(position);

        if (datItem == null) return;
        // this.position is needed because the parameter shadows the field; refresh later scrolls
        // back to this row.
        this.position = position;

        // show edit dialog screen
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra("datItem", datItem);

        String className = "com.zalsara.moneyTrial.ActItem";
        if (datItem.target.length() == 0 && datItem.category.equals(datItem.payee) && datItem.category.length() > 0 && (datItem.amountExpense != 0 || datItem.amountIncome != 0)) className = "com.zalsara.moneyTrial.ActTransfer";

        intent.setClassName(getBaseContext(), className);

        startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
        }

    /**
     * Acts only on the delete confirmation's positive button, the only dialog button this activity
     * listens to.
     */
    public void onClick(DialogInterface dialog, int which) {
        DatItem datItemTo;

        // handle item delete confirmation clicks
        if (dialog == dlgDelete) {
            // get transfer target item
            if (datItem.target.length() == 0 && datItem.type == DatItem.TYPE_EXPENSE) {
                datItemTo = Main.db.getItemTo(datItem);
                }
            else
                datItemTo = null;

            // Deletion stops at the first nonzero return: if the item's own delete fails the
            // paired one is not tried, and any failure shows an error instead of refreshing.
            if (Main.db.deleteItem(datItem.rowid, null, true, false, false) != 0 || (datItemTo != null && Main.db.deleteItem(datItemTo.rowid, datItemTo, true, false, false) != 0)) {
                // show error
                Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
                }
            else
                refresh();
            }
        }

    /**
     * Handles the three new-entry buttons. Each sets position to -1 so that refresh scrolls to the
     * remembered date on return, and seeds a new DatItem from the recently used values kept in
     * Main.
     */
    public void onClick(View v) {
        if (v == cmdTransfer) {
            // new transfer
            position = -1;
            Intent intent = new Intent(Intent.ACTION_INSERT);
            datItem = new DatItem();

            // A zero recentDate is first filled from the current date-time divided by 100000000
            // and then kept for later entries.
            if (Main.recentDate == 0) Main.recentDate = (int) (Format.getDateTimeNow() / 100000000L);
            datItem.date = Main.recentDate;

            // In a single-account view the transfer leaves that account; otherwise the last source
            // account is used. The other account goes into subcategory, left empty when it equals
            // the source.
            datItem.account = account == null ? Main.recentAccountFrom : account;
            datItem.subcategory = Main.recentAccountTo.equals(datItem.account) ? "" : Main.recentAccountTo;
            datItem.reason = Main.recentReasonTo;
            datItem.type = DatItem.TYPE_EXPENSE;

            intent.putExtra("datItem", datItem);
            intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActTransfer");

            startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
            return;
            }

        // Transfers returned above, so only the expense and income buttons go on.
        if (v != cmdExpense && v != cmdIncome) return;

        // Once the stored item count reaches 100, the trial screen opens instead of a new entry.
        if (Main.db.getCountItems() >= 100) {
            Intent myIntent = new Intent();
            myIntent.setClassName(this, "com.zalsara.moneyTrial.ActTrial");
            startActivityForResult(myIntent, 0);
            return;
            }

        position = -1;
        Intent intent = new Intent(Intent.ACTION_INSERT);
        datItem = new DatItem();

        // set new item
        if (Main.recentDate == 0) Main.recentDate = (int) (Format.getDateTimeNow() / 100000000L);
        datItem.date = Main.recentDate;

        // Expense and income keep separate sets of recent values in Main.
        if (v == cmdExpense) {
            datItem.account = Main.recentAccount;
            datItem.target = Main.recentTarget;
            datItem.category = Main.recentCategory;
            datItem.subcategory = Main.recentSubcategory;
            datItem.payee = Main.recentPayee;
            datItem.reason = Main.recentReason;
            datItem.type = DatItem.TYPE_EXPENSE;
            }
        else if (v == cmdIncome) {
            datItem.account = Main.recentAccount2;
            datItem.target = Main.recentTarget2;
            datItem.category = Main.recentCategory2;
            datItem.subcategory = Main.recentSubcategory2;
            datItem.payee = Main.recentPayee2;
            datItem.reason = Main.recentReason2;
            datItem.type = DatItem.TYPE_INCOME;
            }

        // override account
        if (account != null && datAccount != null) {
            // When one account is viewed and the remembered expense account is a different one,
            // the payee defaults come from the viewed account's recent payee if it can be found;
            // either way the new item is then bound to the viewed account.
            if (datItem.type == DatItem.TYPE_EXPENSE && !datItem.account.equals(account)) {
                // get payee
                DatPayee payee = Main.db.getPayee(datAccount.recentPayee, datItem.type);
                if (payee != null) {
                    datItem.target = payee.recentTarget;
                    datItem.category = payee.recentCategory;
                    datItem.subcategory = payee.recentSubcategory;
                    datItem.payee = payee.payee;
                    datItem.reason = payee.recentReason;
                    }
                }

            datItem.account = account;
            }
        intent.putExtra("datItem", datItem);
        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActItem");

        startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any OK or cancelled result reloads the list below, not only results that report a
        // change.
        super.onActivityResult(requestCode, resultCode, intent);

        // update view when child activity returns
        if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
            // From the accounts screen, OK selects the returned account and cancel clears the
            // selection to show all accounts; both scroll back to the top row.
            if (requestCode == Main.REQUEST_CODE_ACCOUNT) {
                // status from account select
                if (resultCode == RESULT_OK) {
                    // set account
                    account = intent.getStringExtra("account");
                    }
                else { // clear account
                    account = null;
                    datAccount = null;
                    Main.datAccount = null;
                    }
                position = 0;
                }
            refresh();
            }
        // exit requested by child activity
        if (resultCode == Main.RESULT_EXIT) {
            // A child returning Main.RESULT_EXIT closes this screen and ends the process.
            this.finish();
            System.exit(0);
            }
        }

    /**
     * Row adapter that represents an item.
     */
    private final class ItemListAdapter extends ArrayAdapter<DatItem> {
        public ItemListAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own rows; the adapter is backed
            // by the activity's itemList, and getView reads rows from that list by position.
            super(context, 0, itemList);
            }

        /**
         * This function provides the view of each item for the
         * <code>ListView</code>.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // get summary line and totals
            String s;
            // A new row is inflated on every call; convertView is never reused.
            DatItem item = itemList.elementAt(position);

            int layoutId = R.layout.item_item;

            // set currencies
            Main.getCurrencyAccount(item.account);
            Main.getCurrencyTarget(item.target);

            // choose layout depending on reason and note
            String reason = item.reason;
            // The note is appended to the reason on its own line; when both are empty the compact
            // item_item2 layout is used, and the small view overrides either choice with
            // item_item1.
            if (item.note.length() > 0) {
                if (reason.length() > 0)
                    reason += "\n";
                reason += item.note;
                }
            else if (reason.length() == 0) layoutId = R.layout.item_item2;

            // inflate the row
            if (Main.smallView) layoutId = R.layout.item_item1;
            ViewGroup view = (ViewGroup) mInflater.inflate(layoutId, parent, false);

            ViewGroup titleLayout = view.findViewById(R.id.title);
            // Rows marked noTotalItem drop the whole date and balance title.
            if (item.noTotalItem) {
                // remove titles
                view.removeView(titleLayout);
                }
            else {
                TextView txtTotal = view.findViewById(R.id.total);
                // set the date
                TextView txtDate = view.findViewById(R.id.date);
                s = Format.formatDateLong(item.date);
                txtDate.setText(s);

                // With one account shown, the running balance is the account balance plus the
                // item's balance value; for all accounts the item's totalAccount is shown without
                // a currency symbol.
                if (account != null && datAccount != null) {
                    // set main account
                    txtTotal.setText(Main.datCurrencyAccount.symbol + " " + Format.formatDecimal(datAccount.balance + item.balance, Main.datCurrencyAccount.scale));
                    txtTotal.setTextColor(datAccount.balance + item.balance < 0 ? Main.colorExpense : Main.colorIncome2);
                    }
                else {
                    // set total
                    txtTotal.setText(Format.formatDecimal(item.totalAccount, Main.datCurrencyAccount.scale));
                    }
                }

            // set the payee or category
            TextView txtPayee = view.findViewById(R.id.payee);

            // set amount
            TextView txtAmount = view.findViewById(R.id.amount);
            // amount is the item's own amount, compared with amountAccount to detect that the
            // target uses another currency.
            long amount = item.amountIncome + item.amountExpense;

            // format amount
            s = Main.datCurrencyAccount.symbol + " " + Format.formatDecimal(item.amountAccount, Main.datCurrencyAccount.scale);
            txtAmount.setText(s);

            // The second amount appears only for a row with a target whose amount differs from the
            // account amount, formatted in the target's currency.
            if (amount != 0 && item.amountAccount != amount && item.target.length() > 0) {
                Main.getCurrencyTarget(item.target);
                s = Main.datCurrencyTarget.symbol + " " + Format.formatDecimal(amount, Main.datCurrencyTarget.scale);

                // format main currency
                TextView txtAmount2 = view.findViewById(R.id.amount2);
                txtAmount2.setText(s);
                }

            // For an item with no target, subcategory holds the other account. The amount shown
            // for it is amountIncome for TYPE_EXPENSE and amountExpense otherwise.
            if (item.target.length() == 0) {
                // set transfer amount in currency of the other account
                long amt = item.type == DatItem.TYPE_EXPENSE ? item.amountIncome : item.amountExpense;
                if (amt != 0) {
                    Main.getCurrencyAccount(item.subcategory);
                    s = Main.datCurrencyAccount.symbol + " " + Format.formatDecimal(amt, Main.datCurrencyAccount.scale);

                    // format main currency
                    TextView txtAmount2 = view.findViewById(R.id.amount2);
                    txtAmount2.setText(s);
                    }
                }

            // set color
            if (item.type == DatItem.TYPE_INCOME) txtAmount.setTextColor(Main.colorIncome);

            // len == 0 with a nonzero amount marks a transfer row, and len == 0 with both amounts
            // zero marks a split header.
            int len = item.target.length();

            if (Main.smallView) {
                // small view
                if (len == 0 && (item.amountExpense != 0 || item.amountIncome != 0)) {
                    // Small transfer rows show the category in the payee field; all others show
                    // the payee.
                    txtPayee.setText(item.category);
                    }
                else {
                    // set payee
                    txtPayee.setText(item.payee);
                    }
                }
            else {
                // set category
                TextView txtCategory = view.findViewById(R.id.category);
                TextView txtTarget = view.findViewById(R.id.target);
                TextView txtAccount = view.findViewById(R.id.account);
                TextView txtStatus = view.findViewById(R.id.status);

                // set account
                txtAccount.setText(item.account);
                if (item.type == DatItem.TYPE_INCOME) txtAccount.setTextColor(Main.colorIncome);

                if (reason.length() > 0) {
                    TextView txtReason = view.findViewById(R.id.reason);
                    txtReason.setText(reason);
                    }

                // An asterisk marks cleared items.
                if (item.cleared) txtStatus.setText("*");
                else
                    txtStatus.setText("");

                // Transfer rows show the other account, held in subcategory, in the category
                // field, the category in the payee field, and no target.
                if (len == 0 && (item.amountExpense != 0 || item.amountIncome != 0)) {
                    txtCategory.setText(item.subcategory);
                    txtPayee.setText(item.category);
                    txtTarget.setText("");
                    }
                else {
                    if (len == 0 && item.amountExpense == 0 && item.amountIncome == 0) {
                        // set split transaction target
                        txtCategory.setText(res.getString(R.string.split));
                        txtTarget.setText("");
                        }
                    else {
                        // set category
                        s = item.category + (item.subcategory.length() == 0 ? "" : "/" + item.subcategory);
                        // The subcategory is joined with a slash only when present, so Food and
                        // Lunch show as Food/Lunch.
                        txtCategory.setText(s);
                        // set target
                        txtTarget.setText(item.target);
                        }
                    // set payee
                    txtPayee.setText(item.payee);
                    }
                }
            return view;
            }
        }
    }

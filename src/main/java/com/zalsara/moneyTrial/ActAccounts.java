/*
 * Shows the accounts from Main.db as a list with one extra trailing row that creates a new account
 * and, outside pick mode, a header with the total balance for each currency. The launching action
 * decides what a row click does: ACTION_PICK returns the chosen record, ACTION_MAIN opens its
 * transactions, and any other action returns just the account name. The context and options menus
 * start ActAccount to edit or add, start ActItems to view, or delete after confirmation. refresh
 * rebuilds the list, adapter and header, and runs again whenever a child activity returns
 * RESULT_OK or RESULT_CANCELED.
 */
package com.zalsara.moneyTrial;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class ActAccounts extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener
{
    /**
     * Tag for the log entry written when the context menu info has an unexpected type.
     */
    static final  private String		LOG = "ActAccounts";
    
    /**
     * Context menu ids and options menu ids share values, which works because each set is matched
     * only in its own callback.
     */
    static final private int			MENU_ITEM_VIEW		= Menu.FIRST;
    static final private int			MENU_ITEM_EDIT		= Menu.FIRST + 1;
    static final private int			MENU_ITEM_DELETE	= Menu.FIRST + 2;
    static final private int			MENU_HELP			= Menu.FIRST;
    static final private int			MENU_NEW			= Menu.FIRST + 1;
    static final private int			MENU_ALL			= Menu.FIRST + 2;

	private ListView					mList;
    private LayoutInflater				mInflater;
    private ItemListAdapter				mAdapter;
    /**
     * The rows from getAccounts plus the trailing placeholder; the adapter reads this same vector
     * by position.
     */
    private Vector<DatAccount>			itemList;
    /**
     * The row last clicked or opened by the context menu; the delete confirmation, edit and view
     * actions all act on it.
     */
    private DatAccount					datAccount = null;
    /**
     * Row to select again after refresh; it starts at 0 and is updated on a row click or a context
     * menu.
     */
    private int							position;
    private DialogInterface				dlgDelete;
    private String						action;
    private Intent						intent;
    /**
     * Stays null in pick mode, whose layout has no header, and refresh then skips the totals.
     */
    private LinearLayout				header = null;
    private Resources					res;
    /**
     * Passed to getAccounts to choose which accounts are listed; toggled from the options menu.
     */
    private boolean						all = false;
    
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate (savedInstanceState);

    	Main.setTheme (this);

        intent = getIntent ();
        action = intent.getAction ();
        res = getResources ();
        
    	// Pick mode uses the simple layout without the totals header.
    	if (action.equals (Intent.ACTION_PICK)) {
    		setTitle (Main.title + res.getString (R.string.selectAccount));
    		setContentView (R.layout.list_simple);
    	} else {
    		setTitle (Main.title + res.getString (R.string.accounts));
    		setContentView (R.layout.list_accounts);
    		header = (LinearLayout) findViewById (R.id.header);
    	}
   		
        mInflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        mList = (ListView) findViewById (android.R.id.list);
    	mList.setFocusable (true);
    	mList.setOnCreateContextMenuListener (this);

        refresh ();
    }
    
    /**
     * Reloads the accounts, appends the placeholder, sets a new adapter and rebuilds the header,
     * so it can follow any change to the database.
     */
    public void refresh ()
    {
        itemList = Main.db.getAccounts (all);

        // trailing entry used to create a new account
        DatAccount newAccount = new DatAccount ();
        // The placeholder carries only a label; the click handlers and context menu treat a row
        // with rowid <= 0 as this entry.
        newAccount.account = res.getString (R.string.newAccount2);
        itemList.add (newAccount);
        
	    mAdapter = new ItemListAdapter (this);
        mList.setAdapter (mAdapter);
        
   		// The saved position is checked against the new size, since a delete or the all toggle can
   		// shorten the list.
   		if (position >= 0 && position < itemList.size ()) {
   				mList.setSelection (position);
   		}
        
   		// With no accounts listed, the header is emptied too.
   		if (header != null) {
   			// Clears the previous totals so header rows don't pile up across refreshes.
   			header.removeAllViews ();
   			View v;
   			TextView txtName, txtTotal;
   			LinearLayout layout;
   			// Each entry carries a currency code and the total balance for it, and one header row
   			// is added per entry.
   			Vector<DatAccount> totalBalances = Main.db.getTotalBalances ();
   			for (DatAccount thisAccount : totalBalances) {
   		    	layout = new LinearLayout (this);
   		        header.addView (layout);
   				v = mInflater.inflate (R.layout.item_name1, layout, true);
   				txtName = (TextView) v.findViewById (R.id.name);
   				txtTotal = (TextView) v.findViewById (R.id.total);
   				DatCurrency datCurrency = Main.db.getCurrency (thisAccount.currency);
    			txtName.setText (res.getString (R.string.totalBalance) + " " + thisAccount.currency);
    			// The currency record gives the symbol and the scale used to format the total.
    			txtTotal.setText (datCurrency.symbol + " " + Format.formatDecimal (thisAccount.balance, datCurrency.scale));
    			// Negative totals use the expense color, zero and positive ones the income color.
    			txtTotal.setTextColor ((thisAccount.balance < 0 ? Main.colorExpense : Main.colorIncome));
   			}
   		}
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
   		AdapterView.AdapterContextMenuInfo info;

   		// With an unexpected menuInfo type the error is logged and no menu is built.
   		try {
   			info = (AdapterView.AdapterContextMenuInfo)menuInfo;
   		} catch (ClassCastException e) {
   			Log.e (LOG, "bad menuInfo", e);
   			return;
   		}

   		datAccount = mAdapter.getItem (info.position);
   		if (datAccount == null) return;
   		// The placeholder gets no context menu.
   		if (datAccount.rowid <= 0) return;

   		// Kept so a refresh after an edit or delete selects the same position.
   		position = info.position;
 		
    	menu.setHeaderTitle (datAccount.account);
    	menu.add (0, MENU_ITEM_VIEW, 0, R.string.menu_viewItems);
    	menu.add (0, MENU_ITEM_EDIT, 0, R.string.menu_editAccount);
    	menu.add (0, MENU_ITEM_DELETE, 0, R.string.menu_deleteAccount);
    }
    
     @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        switch (item.getItemId ()) {
        case MENU_ITEM_VIEW: {
			Intent intent = new Intent (Intent.ACTION_VIEW);
    		intent.putExtra("account", datAccount.account);
			intent.setClassName(this.getBaseContext(), "com.zalsara.moneyTrial.ActItems");
	        startActivityForResult (intent, Main.REQUEST_CODE_VIEW);
	        break;
        }
        case MENU_ITEM_EDIT: {
			// The editor gets the whole record; its result comes back in onActivityResult and
			// leads to a refresh.
			Intent intent = new Intent (Intent.ACTION_EDIT);
    		intent.putExtra("datAccount", datAccount);
			intent.setClassName(this.getBaseContext(), "com.zalsara.moneyTrial.ActAccount");
	        startActivityForResult (intent, Main.REQUEST_CODE_EDIT);
	        break;
        }
        case MENU_ITEM_DELETE:
    		dlgDelete = new AlertDialog.Builder (ActAccounts.this)
		        .setTitle (res.getString (R.string.deleteConfirmationTitle) + " " + datAccount.account)
		        .setIcon (android.R.drawable.ic_dialog_alert)
		        .setMessage (R.string.deleteConfirmationAccount)
		        .setNegativeButton (R.string.noButton, null)
		        .setPositiveButton (R.string.yesButton, ActAccounts.this)
		        .setCancelable (false)
		        .show ();
    		// Returns true to mark the item handled; the dialog's Yes button then calls
    		// onClick(DialogInterface, int).
    		return true;
        }
        
        return super.onContextItemSelected (item);
    }

	public boolean onCreateOptionsMenu (Menu menu)
    {
        super.onCreateOptionsMenu (menu);
        
    	MenuItem mi;
    	mi = menu.add (0, MENU_ALL, 0, (all ? R.string.allAccounts0 : R.string.allAccounts1));
    		mi.setShortcut ('3', 'a');
    		mi.setIcon (android.R.drawable.ic_menu_agenda);
    	mi = menu.add (0, MENU_HELP, 0, R.string.help);
    		mi.setShortcut ('1', 'h');
    		mi.setIcon (android.R.drawable.ic_menu_help);
    	mi = menu.add (0, MENU_NEW, 0, R.string.newAccount);
			mi.setShortcut ('2', 'n');
    		mi.setIcon (android.R.drawable.ic_menu_add);

    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        super.onPrepareOptionsMenu (menu);
    	// The menu is created only once, so the toggle's title is set again from the flag each
    	// time the menu is about to show.
    	MenuItem mi = menu.findItem (MENU_ALL);
   		mi.setTitle (all ? R.string.allAccounts0 : R.string.allAccounts1);
  	return true;
}

    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId ()) {
        case MENU_ALL:
        	// Flipping the flag reloads the list with the other set of accounts.
        	all = !all;
    		refresh ();
    		break;
        case MENU_HELP:
   			Main.showHelp (this, "ActAccounts");
  	        break;
        case MENU_NEW: {
    		Intent intent = new Intent (Intent.ACTION_INSERT);
    		// A fresh record goes to the editor under ACTION_INSERT, as with a click on the
    		// placeholder.
    		datAccount = new DatAccount ();
    		intent.putExtra ("datAccount", datAccount);
    		intent.setClassName (this.getBaseContext(), "com.zalsara.moneyTrial.ActAccount");
	        startActivityForResult (intent, Main.REQUEST_CODE_INSERT);
	        break;
        }
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
 	protected void onListItemClick (ListView list, View v, int position, long id)
    {
    	datAccount = mAdapter.getItem (position);
    	if (datAccount == null) return;
    	// The trailing entry opens the editor in insert mode with Main.REQUEST_CODE_INSERT.
    	if (datAccount.rowid <= 0) {
			intent = new Intent (Intent.ACTION_INSERT);
	   		datAccount = new DatAccount ();
	   		intent.putExtra ("datAccount", datAccount);
			intent.setClassName (this.getBaseContext(), "com.zalsara.moneyTrial.ActAccount");
	        startActivityForResult (intent, Main.REQUEST_CODE_INSERT);
	        return;
    	}
   		// Kept so refresh can select this row again later.
   		this.position = position;
    	// In pick mode the launching intent carries the record back as the result.
    	if (action.equals (Intent.ACTION_PICK)) {
        	intent.putExtra ("datAccount", datAccount);
     		this.setResult (RESULT_OK, intent);
     		finish ();
    	} else {
        	intent.putExtra ("account", datAccount.account);
    		// Under ACTION_MAIN the name goes to ActTransactions with ACTION_VIEW; any other
    		// action returns the name as the result.
    		if (action.equals (Intent.ACTION_MAIN)) {
    			intent.setAction (Intent.ACTION_VIEW);
    			intent.setClassName (this.getBaseContext(), "com.zalsara.moneyTrial.ActTransactions");
    	        startActivityForResult (intent, Main.REQUEST_CODE_VIEW);
    		} else {
    			this.setResult (RESULT_OK, intent);
        		finish ();
    		}
   		}
    }

	public void onClick (DialogInterface dialog, int which)
    {
    	if (dialog == dlgDelete) {
    		// A nonzero status is shown as an error; on success the list and totals are rebuilt.
    		if (Main.db.deleteAccount (datAccount) != 0) {
				Main.showMessage (this, R.string.errorDb, R.string.msgRemoveAccount);
    		} else {
				refresh ();
    		}
    	}
    }

    @Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);

		// Other codes, such as Main.RESULT_NOREFRESH from a canceled edit, leave the list as it
		// is.
		if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED)
			return;
		
		// In pick mode an account saved in the editor, for example a new one added through the
		// placeholder, ends the pick with the record the child returned.
		if (resultCode == RESULT_OK && action.equals (Intent.ACTION_PICK)) {
        	intent.putExtra ("datAccount", data.getSerializableExtra ("datAccount"));
     		this.setResult (RESULT_OK, intent);
     		finish ();
		} else if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
			refresh ();
		}
	}
    
	@Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        char	c;
        int		i;
    	
    	// A matched key selects the first row, placeholder included, whose name starts with that
    	// character once lower-cased; with no match the selection stays.
    	if ((c = event.getMatch (Main.keyChars)) != 0) {
            i = 0;
            for (DatAccount thisAccount : itemList) {
            	if (thisAccount.account.substring (0, 1).toLowerCase ().charAt (0) == c) {
            		mList.setSelection (i);
            		break;
            	}
            	i += 1;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Delete jumps to the last row, the new-account placeholder.
            mList.setSelection (itemList.size () - 1);
        }
    	// The key still goes to the superclass after a jump.
    	return super.onKeyDown (keyCode, event);
    }
    
    private final class ItemListAdapter extends ArrayAdapter<DatAccount>
    {
        public ItemListAdapter (Context context)
        {
            // Resource id 0, since getView inflates its own layout.
            super (context, 0, itemList);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
        	int		dateMax;
        	
            DatAccount thisAccount = itemList.elementAt (position);

            // A new row view is inflated on every call; convertView is not reused.
            convertView = mInflater.inflate (R.layout.item_name2, parent, false);
			// Runs before the balance below is shown, which uses the symbol and scale in
			// Main.datCurrencyAccount.
			Main.getCurrencyAccount (thisAccount.account);
    		((TextView) convertView.findViewById (R.id.name)).setText (thisAccount.account);
    		TextView txtBalance = (TextView) convertView.findViewById (R.id.name2);
    		TextView txtDate = (TextView) convertView.findViewById (R.id.date);
    		// Rows with a negative rowid, such as the placeholder, show only their name with blank
    		// balance and date.
    		if (thisAccount.rowid >= 0) {
	    		// Only the account filter is given, the rest are null or 0; a result of 0 or less
	    		// leaves the date blank.
	    		dateMax = Main.db.getMaxDate (thisAccount.account, null, null, 0, null, null);
	    		if (dateMax > 0)
	    			txtDate.setText (Format.formatDate (dateMax));
	    		else
	    			txtDate.setText ("");
    			txtBalance.setText (Main.datCurrencyAccount.symbol + " " + Format.formatDecimal (thisAccount.balance, Main.datCurrencyAccount.scale));
    			txtBalance.setTextColor ((thisAccount.balance < 0 ? Main.colorExpense : Main.colorIncome));
        		// The note view is filled only for a non-empty note.
        		if (thisAccount.note.length () > 0)
        			((TextView) convertView.findViewById (R.id.note)).setText (thisAccount.note);
    		} else {
    			txtBalance.setText ("");
    			txtDate.setText ("");
    		}

            return (convertView);
        }
    }
}

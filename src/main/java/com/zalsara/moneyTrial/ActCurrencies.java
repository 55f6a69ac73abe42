/*
 * Lists every stored currency plus one trailing entry for adding a new one, and lets the user view
 * rates, edit or delete a row or, when opened with ACTION_PICK, send a chosen currency back to the
 * caller. refresh rebuilds the list from Main.db and runs again after a delete and after a child
 * screen returns OK or canceled. Row actions record the row in datCurrency and position, which the
 * menu handlers, the delete dialog and refresh read later. Child screens are started for a result,
 * and onActivityResult decides whether to forward the returned currency and close, or just reload.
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

public class ActCurrencies extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener 
{
    /**
     * Starts as the launching intent; in pick mode it is filled with the chosen currency and
     * passed to setResult.
     */
    private Intent intent;
    private String action;
    private boolean all = false;
    private LayoutInflater mInflater;
    private ItemListAdapter mAdapter;
    private ListView mList;
    private DatCurrency datCurrency;
    /**
     * Rows the adapter shows: the database currencies followed by one extra entry for adding a
     * currency.
     */
    private Vector<DatCurrency> itemList;
    /**
     * Index of the row last clicked or long-pressed, so refresh can select it again after
     * reloading; starts at 0.
     */
    private int position;
	private DialogInterface dlgDelete;
    private Resources res;
    private String currency;
    private int type;
    
    private static final int MENU_HELP	= Menu.FIRST + 0;
    private static final int MENU_NEW	= Menu.FIRST + 1;
	/**
	 * The option menu and the context menu number their items separately, so MENU_HELP and
	 * MENU_ITEM_EDIT can share Menu.FIRST.
	 */
	private static final int MENU_ITEM_EDIT   = Menu.FIRST + 0;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;
	private static final int MENU_ITEM_VIEW   = Menu.FIRST + 2;
	

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Main.setTheme(this);
        intent 	= getIntent();
        action 	= intent.getAction();
        
        res 	= getResources();
        currency = intent.getStringExtra("currency");

	    // Pick mode only changes the title here; its effect on behaviour lives in onListItemClick
	    // and onActivityResult.
	    if (action.equals(Intent.ACTION_PICK)) {
	        setTitle(Main.title + res.getString(R.string.selectCurrency));
	    } else {
	        setTitle(Main.title + res.getString(R.string.currencies));
	    }
        setContentView(R.layout.list_simple);
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mList  = (ListView)findViewById(android.R.id.list);
        mList.setFocusable(true);
        // Long-pressing a row calls onCreateContextMenu below.
        mList.setOnCreateContextMenuListener(this);

        refresh();
    }

    public void refresh()
    {
        itemList = Main.db.getCurrencies();

        // The extra entry only gets a display name; the handlers below treat any row whose rowid
        // is zero or less as this add-new entry.
        DatCurrency c = new DatCurrency();
        c.currency = res.getString(R.string.newCurrency2);
        itemList.add(c);
        
        mAdapter = new ItemListAdapter(this);
        mList.setAdapter(mAdapter);
                
        // Guards against a stale index: after a delete leaves 4 database rows plus the add-new
        // row, a saved position of 5 is out of range and skipped.
        if (position >= 0 && position < itemList.size()) {
	        mList.setSelection(position);
        }
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	AdapterView.AdapterContextMenuInfo info;
    	// Menu info that is not adapter info leaves the context menu empty.
    	try {
    		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	} catch (ClassCastException e) {
    		return;
    	}

		datCurrency = mAdapter.getItem(info.position);
        if (datCurrency == null) return;
        // The add-new row gets no context menu.
        if (datCurrency.rowid <= 0) return;
        
        // Remembered so refresh reselects this row after a delete or after returning from a child
        // screen.
        position = info.position;

	    menu.setHeaderTitle(datCurrency.currency);
	    menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewCurrencyRates);
	    menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editCurrency);
	    menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteCurrency);
    }

    public boolean onContextItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) {
    	case MENU_ITEM_VIEW:
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.putExtra("currency", datCurrency.currency);
	        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActCurrencyRates");
	        startActivityForResult(intent, Main.REQUEST_CODE_VIEW);
	        break;

    	case MENU_ITEM_DELETE:
			// Yes calls onClick below, which matches the dialog against dlgDelete; No just closes.
			dlgDelete = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datCurrency.currency)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.deleteConfirmationCurrency)
					.setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this)
					.setCancelable(false)
					.show();
    		// Returns true directly, while the other cases fall through to
    		// super.onContextItemSelected.
    		return true;
    		
    	case MENU_ITEM_EDIT:
            // This intent is the local declared in the VIEW case, since switch cases share one
            // scope, so the activity's intent field is left as it was.
            intent = new Intent(Intent.ACTION_EDIT);
            intent.putExtra("datCurrency", datCurrency);
            intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActCurrency");
            startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
            break;
    	}
		return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);

    	menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
    	menu.add(0, MENU_NEW,  0, R.string.newCurrency).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId()) {
    	case MENU_HELP:
    		Main.showHelp(this, "ActCurrencies");
    		break;
    		
    	case MENU_NEW:
            Intent intent = new Intent(Intent.ACTION_INSERT);
            datCurrency = new DatCurrency();
            intent.putExtra("datCurrency", datCurrency);
	        intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActCurrency");
	        // Request code Main.REQUEST_CODE_INSERT is what onActivityResult keys on. A newly
	        // inserted currency is handed straight back to the caller and this list closes, even
	        // outside PICK mode.
	        startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
	        break;
    	}
    	return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onListItemClick(ListView lv, View view, int position, long id)
    {
        // The position parameter shadows the field, hence this.position below.
        datCurrency = mAdapter.getItem(position);
        if (datCurrency == null) return;

        // Clicking the add-new row opens ActCurrency to insert a fresh DatCurrency.
        if (datCurrency.rowid <= 0) {
            intent = new Intent(Intent.ACTION_INSERT);
            datCurrency = new DatCurrency();
            intent.putExtra("datCurrency", datCurrency);
            intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActCurrency");
            startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
        } else {
            this.position = position;
            // Outside pick mode a click on a currency only records its position; editing goes
            // through the context menu.
            if (action.equals(Intent.ACTION_PICK)) {
            	intent.putExtra("datCurrency", datCurrency);
            	setResult(RESULT_OK, intent);
                finish();
                
            }
        }
    }

    public void onClick(DialogInterface dialog, int which)
	{
        // A nonzero return from deleteCurrency is a failure and leaves the list unchanged.
        if (dialog == dlgDelete) {
			if (Main.db.deleteCurrency(datCurrency) != 0) {
	   			Main.showMessage(this, R.string.errorDb, R.string.msgRemoveCurrency);
			} else {
	   			refresh();
			}
		}
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the returned currency and closes after a successful insert, or after any
        // successful child screen in pick mode; for example, editing a row in pick mode returns
        // the edited currency. Other OK or canceled results reload the list, such as a delete
        // inside ActCurrency, which returns RESULT_CANCELED. ActCurrency's cancel button returns
        // RESULT_FIRST_USER + 2, which leaves the list untouched.
        if (resultCode == RESULT_OK 
        		&& (requestCode == Main.REQUEST_CODE_INSERT || action.equals(Intent.ACTION_PICK))) {
	        intent.putExtra("datCurrency", data.getSerializableExtra("datCurrency"));
	        setResult(RESULT_OK, intent);
	    	finish();

        } else if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
   			refresh();
        }
    }

    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// getMatch returns the character from Main.keyChars that this key produces, or 0 when
    	// there is none.
    	char c = event.getMatch(Main.keyChars);
    	if (c != 0) {
    		int n = 0;
    		// Selects the first row whose name starts with that character, ignoring case; the
    		// add-new row takes part too. No match leaves the selection as it is.
    		for (DatCurrency x : itemList) {
    			if (x.currency.substring(0, 1).toLowerCase().charAt(0) == c) {
    				mList.setSelection(n);
    				break;
    			}
    			n++;
    		}
    	} else if (keyCode == KeyEvent.KEYCODE_DEL) {
    		// Delete jumps to the last row, which is the add-new entry.
    		mList.setSelection(itemList.size() - 1);
    	}
        // The key still goes to super, so default handling such as Back keeps working.
        return super.onKeyDown(keyCode, event);
    }
    

    private final class ItemListAdapter extends ArrayAdapter<DatCurrency>
    {
        public ItemListAdapter(Context context)
        {
            // Shares itemList directly, so the adapter's count and getItem follow that vector.
            super(context, 0, itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DatCurrency data = itemList.elementAt(position);
            
            // A fresh row view is inflated on every call; convertView is never reused.
            convertView = mInflater.inflate(R.layout.item_name2, parent, false);

            TextView v = (TextView)convertView.findViewById(R.id.name);
            v.setText(data.currency);
            
            v = (TextView)convertView.findViewById(R.id.name2);
            // The second line shows the note and the symbol separated by three spaces, and the
            // date field is cleared.
            v.setText(data.note + "   " + data.symbol);
            
            v = (TextView)convertView.findViewById(R.id.date);
            v.setText("");
            
            return convertView;
        }
    }
}

/*
 * Lists the rates that Main.db.getCurrencyRates returns for the currency in the "currency" extra,
 * followed by one placeholder row used to add a rate. Clicking the placeholder opens
 * ActCurrencyRate to insert a rate, with this currency and the current date filled in. Clicking a
 * real row in a pick request returns that row to the caller. Real rows also get a context menu to
 * edit, or to delete after a confirmation dialog. The list is reloaded after a delete and whenever
 * the editor returns RESULT_OK or RESULT_CANCELED. A letter key moves the selection to the first
 * row whose to currency starts with that letter.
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

public class ActCurrencyRates extends ListActivity implements
		View.OnCreateContextMenuListener, DialogInterface.OnClickListener {

	private String currency;
	private String action;
	/**
	 * Row targeted by the last click or context menu; the edit intent and the delete dialog both
	 * read it.
	 */
	private DatCurrencyRate datCurrencyRate;
	/**
	 * Database rows plus one trailing placeholder. The adapter is built over this list, so refresh
	 * makes a new adapter each time the list is replaced.
	 */
	private Vector<DatCurrencyRate> itemList;

	private ListView mList; // List view.
	private ItemListAdapter mAdapter; // List adapter.
	private LayoutInflater mInflater; // Used to create views.

	/**
	 * Last row acted on, which refresh restores when it is still in range; starts at 0.
	 */
	private int position;

	private Resources res; // Resources.

	private static final int MENU_HELP = Menu.FIRST;

	private static final int MENU_NEW = Menu.FIRST + 1;

	/**
	 * Shares its value with MENU_HELP but belongs to the context menu, so the two handlers never
	 * see each other's items.
	 */
	private static final int MENU_ITEM_EDIT = Menu.FIRST;

	private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;

	private DialogInterface dlgDelete;

	/**
	 * Starts as the launching intent and is returned as the result in a pick request; a click on
	 * the placeholder replaces it with the insert request.
	 */
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Main.setTheme(this);

		intent = getIntent();
		action = intent.getAction();

		// Get resources
		res = getResources();

		currency = intent.getStringExtra("currency");

		// Set title
		setTitle(Main.title + res.getString(R.string.currencyRates));

		setContentView(R.layout.list_simple);

		// Create layout inflater
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Get list view
		mList = (ListView) findViewById(android.R.id.list);
		mList.setFocusable(true);
		// Create context menu
		mList.setOnCreateContextMenuListener(this);

		refresh();
	}

	// Refresh list
	public void refresh() {

		itemList = Main.db.getCurrencyRates(currency);
		// This entry only carries a label in fromCurrency. The rest of the code treats rowid <= 0
		// as this placeholder.
		DatCurrencyRate newRate = new DatCurrencyRate();
		newRate.fromCurrency = res.getString(R.string.newCurrencyRate2);
		itemList.add(newRate);

		mAdapter = new ItemListAdapter(this);
		mList.setAdapter(mAdapter);
		// Puts the list back near the row last used after a reload.
		if ((position >= 0) && (position < itemList.size())) {
			mList.setSelection(position);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Get selected item
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Only adapter views supply AdapterContextMenuInfo; for any other kind of view no menu
			// is built.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		datCurrencyRate = mAdapter.getItem(info.position);
		if (datCurrencyRate == null) {
			return;
		}

		// The placeholder gets no edit or delete menu.
		if (datCurrencyRate.rowid <= 0) {
			return;
		}

		// Create context menu
		position = info.position;
		menu.setHeaderTitle(Format.formatDate(datCurrencyRate.fromDate));
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editCurrencyRate);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteCurrencyRate);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			// Edit currency rate
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.putExtra("datCurrencyRate", datCurrencyRate);
			intent.setClassName(getBaseContext(),
					"com.zalsara.moneyTrial.ActCurrencyRate");
			startActivityForResult(intent, Main.REQUEST_CODE_EDIT);

			break;

		case MENU_ITEM_DELETE:
			// Delete currency rate
			dlgDelete = new AlertDialog.Builder(this)
					.setTitle(
							res.getString(R.string.deleteConfirmationTitle)
									+ " " + datCurrencyRate.fromCurrency)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.deleteConfirmCurrencyRate)
					.setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this)
					.setCancelable(false).show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu items
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h')
				.setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_NEW, 0, R.string.newCurrencyRate).setShortcut('2', 'n')
				.setIcon(android.R.drawable.ic_menu_add);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_HELP:
			// Help
			Main.showHelp(this, "ActCurrencies");
			break;

		case MENU_NEW:
			// New
			Intent intent = new Intent(Intent.ACTION_INSERT);
			datCurrencyRate = new DatCurrencyRate();
			intent.putExtra("datCurrencyRate", datCurrencyRate);
			intent.setClassName(getBaseContext(),
					"com.zalsara.moneyTrial.ActCurrencyRate");
			startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		datCurrencyRate = mAdapter.getItem(position);
		if (datCurrencyRate == null) {
			return;
		}

		// The placeholder opens the editor in insert mode, with this list's currency as
		// fromCurrency.
		if (datCurrencyRate.rowid <= 0) {
			intent = new Intent(Intent.ACTION_INSERT);
			this.datCurrencyRate = new DatCurrencyRate();
			this.datCurrencyRate.fromCurrency = currency;
			// Integer division drops the last eight decimal digits of the current date-time value
			// to give the default fromDate.
			this.datCurrencyRate.fromDate = (int) (Format.getDateTimeNow() / 100000000);
			intent.putExtra("datCurrencyRate", this.datCurrencyRate);
			intent.setClassName(getBaseContext(),
					"com.zalsara.moneyTrial.ActCurrencyRate");
			startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
			return;
		}

		this.position = position;

		// Only a pick request returns a row; otherwise a click just records its position.
		if (action.equals(Intent.ACTION_PICK)) {
			// Return currency rate
			intent.putExtra("datCurrencyRate", datCurrencyRate);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
	}

	/**
	 * DialogInterface.OnClickListener
	 */
	public void onClick(DialogInterface dialog, int which) {

		if (dialog == dlgDelete) {
			if (Main.db.deleteCurrencyRate(datCurrencyRate) != 0) {
				// Error
				Main.showMessage(this, R.string.errorDb,
						R.string.msgRemoveCurrencyRate);

			} else {
				// A successful delete reloads the list from the database, rebuilding the
				// placeholder row.
				refresh();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Refresh after save or delete
		if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
			refresh();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// getMatch gives the character from Main.keyChars that this key produces, or 0 when none
		// matches.
		char c = event.getMatch(Main.keyChars);
		if (c != 0) {
			int pos = 0;
			for (DatCurrencyRate currencyRate : itemList) {
				// The placeholder row, always last, has no toCurrency.
				if (currencyRate.rowid <= 0)
					break;
				// Compares the lowercased first letter of toCurrency. pos counts the rows checked,
				// so it equals the list index of the match.
				if (currencyRate.toCurrency.substring(0, 1).toLowerCase().charAt(0) == c) {
					mList.setSelection(pos);
					break;
				}
				pos++;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			// Delete jumps to the last row, which is the placeholder for a new rate.
			mList.setSelection(itemList.size() - 1);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * List adapter.
	 */
	private final class ItemListAdapter extends
			ArrayAdapter<DatCurrencyRate> {

		public ItemListAdapter(Context context) {
			super(context, 0, itemList);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Get data
			DatCurrencyRate currencyRate = itemList.elementAt(position);

			// Get view and set data
			View view = mInflater.inflate(R.layout.item_name2, parent, false);

			((TextView) view.findViewById(R.id.date)).setText("");

			String name = currencyRate.fromCurrency;
			// A real row shows "from - to   rate", with its date in the second text view; the
			// placeholder shows only its label.
			if (currencyRate.rowid > 0) {
				name += " - " + currencyRate.toCurrency + "   " + Format.formatDecimal(currencyRate.rate, currencyRate.scale);
			}
			((TextView) view.findViewById(R.id.name)).setText(name);
			((TextView) view.findViewById(R.id.name2))
					.setText((currencyRate.rowid > 0) ? Format.formatDate(currencyRate.fromDate) : "");

			return view;
		}
	}

}

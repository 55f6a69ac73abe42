/*
 * Shows the subcategories of the category passed in the "category" extra, as a list that always
 * ends with one extra row for adding a new subcategory. In pick mode (ACTION_PICK), tapping a row
 * returns it to the caller as "datSubcategory"; so does a record that a child activity returns
 * with RESULT_OK. Otherwise a long press offers view, edit and delete. The editor ActSubcategory
 * and the item list ActItems run as child activities, and refresh reloads the list from Main.db
 * after they return. The fields datSubcategory and position carry the chosen row from the click or
 * context-menu callbacks to the menu, dialog and result callbacks that follow.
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

public class ActSubcategories extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {

	/**
	 * Context-menu ids; they reuse the numbers of the options-menu ids below, since the two menus
	 * arrive in separate callbacks.
	 */
	private static final int MENU_ITEM_EDIT = Menu.FIRST;

	private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;

	private static final int MENU_ITEM_VIEW = Menu.FIRST + 2;

	private static final int MENU_HELP = Menu.FIRST;

	private static final int MENU_NEW = Menu.FIRST + 1;

	private static final int MENU_ALL = Menu.FIRST + 2;

	/**
	 * The launching intent; in pick mode it also serves as the result, with "datSubcategory" added
	 * before finish.
	 */
	private Intent intent;

	private Resources res;

	private String action;

	private String category;

	private Vector<DatSubcategory> itemList;

	private ItemListAdapter mAdapter;

	private LayoutInflater mInflater;

	private ListView mList;

	private DatSubcategory datSubcategory;

	private DialogInterface dlgDelete;

	/**
	 * Index of the last row chosen by a click or long press, 0 at first; refresh selects it again
	 * while it still fits the list.
	 */
	private int position;

	/**
	 * Passed to Main.db.getSubcategories as its second argument and flipped by MENU_ALL; the menu
	 * label follows it.
	 */
	private boolean all = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);
		this.intent = this.getIntent();
		this.action = intent.getAction();
		this.res = this.getResources();
		this.category = intent.getStringExtra("category");
		if (this.action.equals(Intent.ACTION_PICK)) {
			this.setTitle(Main.title + this.res.getString(R.string.selectSubcategory));
		} else {
			this.setTitle(Main.title + this.res.getString(R.string.subcategories));
		}

		this.setContentView(R.layout.list_title);
		this.mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mList = this.getListView();
		this.mList.setFocusable(true);
		this.mList.setOnCreateContextMenuListener(this);

		final TextView txtTitle = (TextView) this.findViewById(R.id.title);
		txtTitle.setText(this.res.getString(R.string.category) + ": " + this.category);
		this.refresh();
	}

	/**
	 * Builds a new adapter over the fresh Vector, because ItemListAdapter reads itemList directly.
	 * The click and context-menu handlers treat a row with rowid <= 0 as the added entry. Example:
	 * three stored subcategories give four rows, so a saved position of 3 selects the added row,
	 * while 4 is skipped.
	 */
	public void refresh() {
		this.itemList = Main.db.getSubcategories(this.category, this.all);
		final DatSubcategory newSubcategory = new DatSubcategory();
		newSubcategory.subcategory = this.res.getString(R.string.newSubcategory2);
		this.itemList.add(newSubcategory);
		this.mAdapter = new ItemListAdapter(this);
		this.mList.setAdapter(this.mAdapter);
		if (this.position >= 0 && this.position < this.itemList.size()) {
			this.mList.setSelection(this.position);
		}
	}

	/**
	 * A non-adapter menuInfo, a missing item or a row with rowid <= 0, such as the added entry,
	 * leaves the menu empty. The row and its index are kept in fields because
	 * onContextItemSelected receives only the MenuItem.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;

		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (final ClassCastException e) {
			return;
		}

		this.datSubcategory = this.mAdapter.getItem(info.position);
		if (this.datSubcategory == null) {
			return;
		}
		if (this.datSubcategory.rowid <= 0) {
			return;
		}
		this.position = info.position;

		menu.setHeaderTitle(this.datSubcategory.subcategory);
		menu.add(0, ActSubcategories.MENU_ITEM_VIEW, 0, R.string.menu_viewItems);
		menu.add(0, ActSubcategories.MENU_ITEM_EDIT, 0, R.string.menu_editSubcategory);
		menu.add(0, ActSubcategories.MENU_ITEM_DELETE, 0, R.string.menu_deleteSubcategory);

	}

	/**
	 * Edit and view start child activities and then reach the superclass; delete asks first. The
	 * Yes button calls this activity's onClick(DialogInterface, int), while No, having a null
	 * listener, only closes the dialog.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT: {
			final Intent intent = new Intent(android.content.Intent.ACTION_EDIT);
			intent.putExtra("datSubcategory", this.datSubcategory);
			intent.setClassName(this.getBaseContext(), ActSubcategory.class.getName());
			this.startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
			break;
		}
		case MENU_ITEM_VIEW: {
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.putExtra("category", this.datSubcategory.category);
			intent.putExtra("subcategory", this.datSubcategory.subcategory);
			intent.setClassName(this.getBaseContext(), ActItems.class.getName());
			this.startActivityForResult(intent, Main.REQUEST_CODE_VIEW);
			break;
		}
		case MENU_ITEM_DELETE:
			this.dlgDelete = new AlertDialog.Builder(ActSubcategories.this).setTitle(this.res.getString(R.string.deleteConfirmationTitle) + " " + this.datSubcategory.subcategory)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationSubcategory).setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this).setCancelable(false).show();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem mi;
		mi = menu.add(0, ActSubcategories.MENU_ALL, 0, this.all ? R.string.allSubcategories0 : R.string.allSubcategories1);
		mi.setShortcut('3', 'a');
		mi.setIcon(android.R.drawable.ic_menu_agenda);
		mi = menu.add(0, ActSubcategories.MENU_HELP, 0, R.string.help);
		mi.setShortcut('1', 'h');
		mi.setIcon(android.R.drawable.ic_menu_help);
		mi = menu.add(0, ActSubcategories.MENU_NEW, 0, R.string.newSubcategory);
		mi.setShortcut('2', 'n');
		mi.setIcon(android.R.drawable.ic_menu_add);

		return true;
	}

	/**
	 * The options menu is built once, so the MENU_ALL label is reset on each opening to match all.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final MenuItem mi = menu.findItem(ActSubcategories.MENU_ALL);

		mi.setTitle(this.all ? R.string.allSubcategories0 : R.string.allSubcategories1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case MENU_NEW: {
			final Intent intent = new Intent(android.content.Intent.ACTION_INSERT);
			this.datSubcategory = new DatSubcategory();
			this.datSubcategory.category = this.category;
			intent.putExtra("datSubcategory", this.datSubcategory);
			intent.setClassName(this.getBaseContext(), ActSubcategory.class.getName());
			this.startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
			break;
		}
		case MENU_ALL:
			// Toggling changes which rows Main.db returns, so the list is reloaded at once.
			this.all = !this.all;
			this.refresh();
			break;
		case MENU_HELP:
			Main.showHelp(this, "ActSubcategories");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The added row opens the editor for a new record in the current category. For a stored row
	 * the index is remembered; in pick mode the row is returned and the activity ends, otherwise a
	 * tap does nothing more.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		this.datSubcategory = this.mAdapter.getItem(position);
		if (this.datSubcategory == null) {
			return;
		}
		if (this.datSubcategory.rowid <= 0) {
			this.intent = new Intent(Intent.ACTION_INSERT);
			this.datSubcategory = new DatSubcategory();
			this.datSubcategory.category = this.category;
			this.intent.putExtra("datSubcategory", this.datSubcategory);
			this.intent.setClassName(this.getBaseContext(), ActSubcategory.class.getName());
			this.startActivityForResult(this.intent, Main.REQUEST_CODE_INSERT);
			return;
		}
		this.position = position;
		if (this.action.equals(Intent.ACTION_PICK)) {
			this.intent.putExtra("datSubcategory", this.datSubcategory);
			this.setResult(RESULT_OK, this.intent);
			this.finish();
			return;
		}
	}

	/**
	 * Runs only for the delete confirmation; a non-zero return from deleteSubcategory shows an
	 * error and leaves the list as it was.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (dialog == this.dlgDelete) {
			if (Main.db.deleteSubcategory(this.datSubcategory)!=0) {
				Main.showMessage(this, R.string.errorDb, R.string.msgRemoveSubcategory);
			} else {
				this.refresh();
			}
		}
	}

	/**
	 * In pick mode, any child that returns RESULT_OK, such as the editor after saving a new
	 * record, ends this activity with that child's "datSubcategory" as the pick.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && this.action.equals(Intent.ACTION_PICK)) {
			this.intent.putExtra("datSubcategory", data.getSerializableExtra("datSubcategory"));
			this.setResult(RESULT_OK, this.intent);
			this.finish();
			return;
		}
		// refresh if there's a change
		if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
			// ActSubcategory returns RESULT_OK after a save and RESULT_CANCELED after a delete,
			// and both reload the list; its Cancel button returns RESULT_FIRST_USER + 2, which
			// leaves the list untouched.
			this.refresh();
		}
	}

	/**
	 * A character that getMatch finds in Main.keyChars, 0 meaning none, selects the first row
	 * whose lower-cased first letter equals it; typing 'f' reaches a row named "Food". The delete
	 * key selects the last row, the added entry. Each key still goes on to the superclass.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    final char match = event.getMatch(Main.keyChars);
	    if(match!=0){
			int i = 0;

			for (final DatSubcategory c : this.itemList) {
				if (c.subcategory.substring(0, 1).toLowerCase().charAt(0) == match) {
					this.mList.setSelection(i);
					break;
				}
				i++;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			this.mList.setSelection(this.itemList.size()-1);
	    }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * getView reads itemList directly and inflates a fresh row view on each call, without reusing
	 * convertView.
	 */
	private final class ItemListAdapter extends ArrayAdapter<DatSubcategory> {

		public ItemListAdapter(final Context context) {
			super(context, 0, ActSubcategories.this.itemList);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final DatSubcategory item = ActSubcategories.this.itemList.elementAt(position);
			final View view = ActSubcategories.this.mInflater.inflate(R.layout.item_name2, parent, false);
			TextView textView = (TextView) view.findViewById(R.id.name);
			textView.setText(item.subcategory);
			textView = (TextView) view.findViewById(R.id.name2);
			((TextView) view.findViewById(R.id.date)).setText("");
			// The second line shows the latest date that getMaxDate finds for this category and
			// subcategory. It stays empty when that date is 0 or less, or when the rowid is
			// negative.
			if (item.rowid >= 0) {
				final int date = Main.db.getMaxDate(null, null, null, 0,item.category, item.subcategory);
				if (date > 0) {
					textView.setText(Format.formatDate(date));
				} else {
					textView.setText("");
				}
			} else {
				textView.setText("");
			}
			return view;
		}
	}
}

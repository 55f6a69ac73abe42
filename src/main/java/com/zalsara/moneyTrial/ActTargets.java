/*
 * Shows the targets from Main.db as a list and adds one extra last row whose rowid is not
 * positive; that row opens the target editor to insert a new target. A long press on a real row
 * offers three choices: view its items, edit it, or delete it after a Yes/No dialog that onClick
 * handles. When the screen is started with ACTION_PICK, a tap on a row returns that DatTarget to
 * the caller and the screen finishes. An OK result from a child screen in that mode does the same.
 * The datTarget and position fields carry the chosen row from the menu or click to the later
 * callbacks, and refresh rebuilds the list after each change.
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

// screen that maintains targets

public class ActTargets extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	private final static int MENU_HELP=1;
	private final static int MENU_NEW=2;
	private final static int MENU_ALL=3;

	private final static int MENU_ITEM_VIEW=1;
	private final static int MENU_ITEM_EDIT=2;
	private final static int MENU_ITEM_DELETE=3;

	/**
	 * Index of the last row acted on; refresh selects it again if it is still within the list, and
	 * it starts at 0.
	 */
	private int position;
	private String action;
	private Intent intent;
	private Resources res;
	private LayoutInflater mInflater;
	
	/**
	 * The database rows plus the trailing extra row; the adapter reads this same Vector, so it is
	 * replaced only in refresh, which also builds a new adapter.
	 */
	private Vector<DatTarget> itemList;
	/**
	 * Row chosen by the last context menu, click or insert; onContextItemSelected and onClick use
	 * it later, so it must be set before them.
	 */
	private DatTarget datTarget;
	
	private ItemListAdapter mAdapter;
	private ListView mList;
	/**
	 * Passed to getTargets to choose between all targets and the default set; the options menu
	 * flips it.
	 */
	private boolean all=false;
	/**
	 * Kept so onClick can tell the delete confirmation apart from any other dialog.
	 */
	private DialogInterface dlgDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);

		intent = getIntent();
		action = intent.getAction();
		res=getResources();
		if (action.equals(Intent.ACTION_PICK)) setTitle(Main.title+res.getString(R.string.selectTarget));
		else setTitle(Main.title+res.getString(R.string.targets));
		
		setContentView(R.layout.list_simple);

		mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList=(ListView)findViewById(android.R.id.list);
		mList.setFocusable(true);
		mList.setOnCreateContextMenuListener(this);
		refresh();
	}

	public void refresh() {
		// Example: if getTargets returns 3 targets, the list ends with 4 rows, and row 3 is the
		// extra row.
		itemList=Main.db.getTargets(all);
		
		// add empty new item to the list
		DatTarget item=new DatTarget();
		item.target=res.getString(R.string.newTarget2);
		itemList.add(item);
		mAdapter=new ItemListAdapter(this);
		mList.setAdapter(mAdapter);
		// Setting a new adapter resets the list, so the saved row is selected again.
		if (position>=0 && position<itemList.size()) mList.setSelection(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		// A menu for a view that is not an adapter row has another info type; the cast fails and
		// no menu is built.
		try {
			info=(AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		datTarget=mAdapter.getItem(info.position);
		if (datTarget==null) return;
		// The extra row gets no context menu.
		if (datTarget.rowid<=0) return; // + add new entry
		position=info.position;

		menu.setHeaderTitle(datTarget.target);
		menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewItems);
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editTarget);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteTarget);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case MENU_ITEM_VIEW:
			intent=new Intent(Intent.ACTION_VIEW);
			intent.putExtra("target", datTarget.target);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActItems");
			startActivityForResult(intent, Main.REQUEST_CODE_VIEW);
			break;
		case MENU_ITEM_EDIT:
			intent=new Intent(Intent.ACTION_EDIT);
			intent.putExtra("datTarget", datTarget);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActTarget");
			startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
			break;
		case MENU_ITEM_DELETE:
			dlgDelete=new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.deleteConfirmationTitle)+" "+datTarget.target)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.deleteConfirmationTarget)
			.setNegativeButton(R.string.noButton, null)
			.setPositiveButton(R.string.yesButton, this)
			.setCancelable(false)
			.show();
			// Returns without calling super; the delete only happens in onClick after Yes.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// onCreateOptionsMenu runs only once, so onPrepareOptionsMenu sets this label again each
		// time the menu opens.
		MenuItem item=menu.add(0, MENU_ALL, 0, all?R.string.allTargets0:R.string.allTargets1);
			item.setShortcut('3', 'a');
			item.setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_NEW, 0, R.string.newTarget).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item=menu.findItem(MENU_ALL);
		item.setTitle(all?R.string.allTargets0:R.string.allTargets1); // toggle label
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ALL:
			all=!all;
			refresh();
			break;
		case MENU_NEW:
			Intent intent=new Intent(Intent.ACTION_INSERT);
			datTarget=new DatTarget();
			intent.putExtra("datTarget", datTarget);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActTarget");
			startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
			break;
		case MENU_HELP:
			Main.showHelp(this,"ActTargets");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		datTarget=mAdapter.getItem(position);
		if (datTarget==null) return;
		// The extra row starts an insert with a fresh DatTarget, just like MENU_NEW.
		if (datTarget.rowid<=0) {
			intent=new Intent(Intent.ACTION_INSERT);
			datTarget=new DatTarget();
			intent.putExtra("datTarget", datTarget);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActTarget");
			startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
			return;
		}
		this.position=position;
		if (action.equals(Intent.ACTION_PICK)) {
			// Adds the picked target to the intent held in the field and returns that intent as
			// the result.
			intent.putExtra("datTarget", datTarget);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog==dlgDelete) {
			// Any non-zero return from deleteTarget counts as a failure and shows an error; the
			// list is refreshed only on 0.
			if (Main.db.deleteTarget(datTarget)!=0) Main.showMessage(this, R.string.errorDb, R.string.msgRemoveTarget);
			else refresh();
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// In pick mode, a target the child screen returned with OK goes straight back to the
		// caller; otherwise an OK or cancel only reloads the list.
		if (resultCode==RESULT_OK && action.equals(Intent.ACTION_PICK)) {
			intent.putExtra("datTarget", resultIntent.getSerializableExtra("datTarget"));
			setResult(RESULT_OK, intent);
			finish();
		} else if (resultCode==RESULT_OK || resultCode==RESULT_CANCELED) refresh();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int i;

		// getMatch returns 0 when the key maps to none of Main.keyChars.
		char c=event.getMatch(Main.keyChars);
		if (c!=0) {
			i=0;
			for (DatTarget item : itemList) {
				// Selects the first row whose name starts with the typed character, compared in
				// lower case; for example, typing 'b' jumps to the first name starting with B.
				if (item.target.substring(0, 1).toLowerCase().charAt(0)==c) {
					mList.setSelection(i);
					break;
				}
				i++;
			}
		} else if (keyCode==KeyEvent.KEYCODE_DEL) mList.setSelection(itemList.size()-1);
		return super.onKeyDown(keyCode, event);
	}

	private final class ItemListAdapter extends ArrayAdapter<DatTarget> {
		public ItemListAdapter(Context context) {
			// Passing itemList keeps getItem and getCount on the same Vector that getView indexes
			// into; the resource id is 0 because getView inflates its own layout.
			super(context, 0, itemList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			DatTarget item=itemList.elementAt(position);
			// A new view is inflated for every row; convertView is not reused.
			view=mInflater.inflate(R.layout.item_name2, parent, false);
			((TextView)view.findViewById(R.id.name)).setText(item.target);
			TextView lCurrency=(TextView)view.findViewById(R.id.name2);
			TextView lAction=(TextView)view.findViewById(R.id.date);
			if (item.rowid>=0) {
				// Latest date stored for this target; it is shown only when positive, so a result
				// of 0 leaves the date blank.
				int dt=Main.db.getMaxDate(null, item.target, null, 0, null, null);
				if (dt>0) lAction.setText(Format.formatDate(dt));
				else lAction.setText("");
				lCurrency.setText(item.currency);
				// The note is set only when it is not empty; otherwise the layout's own text
				// stays.
				if (item.note.length()>0) ((TextView)view.findViewById(R.id.note)).setText(item.note);
			} else {
				lCurrency.setText("");
				lAction.setText("");
			}
			return view;
		}
	}
}

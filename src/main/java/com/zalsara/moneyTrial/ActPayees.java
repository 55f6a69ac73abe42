/*
 * Lists payees or payers from Main.db, filtered by the main menu's search text unless picking,
 * with a trailing placeholder row for a new entry. Creating and editing happen in the ActPayee
 * screen that this one starts. In pick mode a tapped payee, or one that editor returns with OK,
 * goes straight back to this screen's caller. Otherwise any return from a child screen reloads the
 * list. A long-press offers the items, the editor or a delete after confirmation. datPayee carries
 * the chosen row from the click or long-press to those actions and to the delete confirmation in
 * onClick.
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

// screen that maintains payees (type 1) or payers (type 2)

public class ActPayees extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	private final static int MENU_HELP=1;
	private final static int MENU_NEW=2;

	private final static int MENU_ITEM_VIEW=1;
	private final static int MENU_ITEM_EDIT=2;
	private final static int MENU_ITEM_DELETE=3;

	/**
	 * Row last tapped or long-pressed on a real payee, restored by refresh.
	 */
	private int position;
	private int type;
	/**
	 * ACTION_PICK makes a click or an OK from the editor return a payee to the caller.
	 */
	private String action;
	/**
	 * Kept so pick mode can hand the launching intent back as its result.
	 */
	private Intent intent;
	private Resources res;
	private LayoutInflater mInflater;
	
	private Vector<DatPayee> itemList;
	/**
	 * Payee chosen by the last click or long-press, read by the context menu actions and the
	 * delete confirmation.
	 */
	private DatPayee datPayee;
	
	private ItemListAdapter mAdapter;
	private ListView mList;
	/**
	 * onClick compares against this reference to recognise the delete confirmation.
	 */
	private DialogInterface dlgDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);

		intent = getIntent();
		action = intent.getAction();
		res=getResources();
		// type 2 lists payers, 1 payees; 0 (no extra) lists both.
		type=intent.getIntExtra("type", 0);
		// The pick title omits the search title, since refresh does not filter a picker.
		if (action.equals(Intent.ACTION_PICK)) setTitle(Main.title+res.getString(type==2?R.string.selectPayer:R.string.selectPayee));
		else setTitle(Main.title+res.getString(type==2?R.string.payers:R.string.payees)+Main.searchTitle);
		
		setContentView(R.layout.list_simple);

		mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList=(ListView)findViewById(android.R.id.list);
		mList.setFocusable(true);
		mList.setOnCreateContextMenuListener(this);
		refresh();
	}

	public void refresh() {
		// The search text of the main menu filters the list; a picker lists all.
		itemList=Main.db.getPayees(type, action.equals(Intent.ACTION_PICK)?null:Main.searchText);
		
		// add empty new item to the list
		DatPayee item=new DatPayee();
		// The placeholder has no stored row; the click and context-menu handlers recognise it by
		// rowid<=0.
		item.payee=res.getString(type==2?R.string.newPayer2:R.string.newPayee2);
		itemList.add(item);
		mAdapter=new ItemListAdapter(this);
		mList.setAdapter(mAdapter);
		// The bounds check covers a list that shrank after a delete or a changed filter.
		if (position>=0 && position<itemList.size()) mList.setSelection(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info=(AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		datPayee=mAdapter.getItem(info.position);
		if (datPayee==null) return;
		if (datPayee.rowid<=0) return; // + add new entry
		// Only real payees update the position restored by refresh.
		position=info.position;

		menu.setHeaderTitle(datPayee.payee);
		menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewItems);
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.editPayer);
		// The label follows the row's own type, which can differ from the list's type when that is
		// 0.
		menu.add(0, MENU_ITEM_DELETE, 0, datPayee.type==2?R.string.removePayer:R.string.removePayee);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case MENU_ITEM_VIEW:
			intent=new Intent(Intent.ACTION_VIEW);
			intent.putExtra("payee", datPayee.payee);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActItems");
			// Opens the items filtered by this payee; its return refreshes the list.
			startActivityForResult(intent, Main.REQUEST_CODE_VIEW);
			break;
		case MENU_ITEM_EDIT:
			intent=new Intent(Intent.ACTION_EDIT);
			// The editor gets the serialized payee; refresh reads the stored values again
			// afterwards.
			intent.putExtra("datPayee", datPayee);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActPayee");
			startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
			break;
		case MENU_ITEM_DELETE:
			// Only Yes has a listener, so onClick runs only on confirmation; not cancelable, so a
			// button must close it.
			dlgDelete=new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.deleteConfirmationTitle)+" "+datPayee.payee)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(datPayee.type==2?R.string.deleteConfirmationPayer:R.string.deleteConfirmationPayee)
			.setNegativeButton(R.string.noButton, null)
			.setPositiveButton(R.string.yesButton, this)
			.setCancelable(false)
			.show();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		// The New label follows the list's type.
		menu.add(0, MENU_NEW, 0, type==2?R.string.newPayer:R.string.newPayee).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_NEW:
			newPayee();
			break;
		case MENU_HELP:
			Main.showHelp(this,"ActPayees");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	// The new payee gets the type of the list.
	private void newPayee() {
		Intent intent=new Intent(Intent.ACTION_INSERT);
		datPayee=new DatPayee();
		datPayee.type=type;
		intent.putExtra("datPayee", datPayee);
		intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActPayee");
		// The editor's result comes back through onActivityResult, where pick mode takes the new
		// payee as the choice.
		startActivityForResult(intent, Main.REQUEST_CODE_INSERT);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		datPayee=mAdapter.getItem(position);
		if (datPayee==null) return;
		// The placeholder row opens the editor for a new payee.
		if (datPayee.rowid<=0) {
			newPayee();
			return;
		}
		this.position=position;
		// The incoming pick intent is reused as the result, carrying the chosen payee.
		if (action.equals(Intent.ACTION_PICK)) {
			intent.putExtra("datPayee", datPayee);
			setResult(RESULT_OK, intent);
			// Outside pick mode a click on a real payee only records its position.
			finish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog==dlgDelete) {
			// A nonzero result from deletePayee is a failure; the message depends on the row's
			// type and the list stays unchanged.
			if (Main.db.deletePayee(datPayee)!=0) Main.showMessage(this, R.string.errorDb, datPayee.type==2?R.string.msgRemovePayer:R.string.msgRemovePayee);
			else refresh();
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// In pick mode, an OK result from the editor is passed straight back to the caller as the
		// chosen payee.
		if (resultCode==RESULT_OK && action.equals(Intent.ACTION_PICK)) {
			// Relies on the editor's OK result carrying a datPayee extra.
			intent.putExtra("datPayee", resultIntent.getSerializableExtra("datPayee"));
			setResult(RESULT_OK, intent);
			finish();
		} else if (resultCode==RESULT_OK || resultCode==RESULT_CANCELED) refresh();
	}

	private final class ItemListAdapter extends ArrayAdapter<DatPayee> {
		public ItemListAdapter(Context context) {
			// Resource id 0 because getView inflates its own layout; the adapter shares itemList
			// with the activity.
			super(context, 0, itemList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			DatPayee item=itemList.elementAt(position);
			// Each row is inflated anew rather than reusing convertView.
			view=mInflater.inflate(R.layout.item_name2, parent, false);
			((TextView)view.findViewById(R.id.name)).setText(item.payee);
			TextView lAction=(TextView)view.findViewById(R.id.date);
			// Only rows with a rowid of 0 or more query the database for a date and show a note.
			if (item.rowid>=0) {
				// A date of 0 or less means no items, and the date field is cleared.
				int dt=Main.db.getMaxDate(null, null, item.payee, item.type, null, null);
				if (dt>0) lAction.setText(Format.formatDate(dt));
				if (item.note.length()>0) ((TextView)view.findViewById(R.id.note)).setText(item.note);
			}
			return view;
		}
	}
}

/*
 * Lists the reasons stored for one payee and type and always acts as a picker. Tapping a reason,
 * or confirming a new name, puts that reason into the launching intent as the result and finishes.
 * A trailing placeholder row and the New menu item open an empty name dialog; a long-press offers
 * rename or delete. Every dialog answers through the single onClick, which recognises the delete
 * and rename dialogs by their fields and treats any other as the new-name dialog. datReason
 * carries the row being renamed or deleted, and txtName holds the text typed in the latest name
 * dialog.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

// screen that picks, creates, renames and deletes the reasons of one payee and type

public class ActReasons extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	private final static int MENU_HELP=1;
	private final static int MENU_NEW=2;

	private final static int MENU_ITEM_RENAME=1;
	private final static int MENU_ITEM_DELETE=2;

	/**
	 * Row last tapped or long-pressed on a real reason, restored by refresh.
	 */
	private int position;
	private int type;
	private String payee;
	private Intent intent;
	private Resources res;
	private LayoutInflater mInflater;
	
	private Vector<DatReason> itemList;
	/**
	 * Reason chosen by the last long-press or click, used by the rename and delete paths.
	 */
	private DatReason datReason;
	
	private ItemListAdapter mAdapter;
	private ListView mList;
	private EditText txtName;
	/**
	 * The three dialog references let onClick tell which dialog answered.
	 */
	private DialogInterface dlgDelete;
	private DialogInterface dlgNew;
	private DialogInterface dlgRename;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);

		intent = getIntent();
		res=getResources();
		// type 1 expense, 2 income, DatPayee.TYPE_TRANSFER for the destination account of a
		// transfer.
		payee=intent.getStringExtra("payee");
		// A missing type extra gives 0.
		type=intent.getIntExtra("type", 0);
		setTitle(Main.title+res.getString(R.string.selectReason));
		
		setContentView(R.layout.list_simple);

		mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList=(ListView)findViewById(android.R.id.list);
		mList.setFocusable(true);
		mList.setOnCreateContextMenuListener(this);
		refresh();
	}

	public void refresh() {
		// getReasons yields a Vector that this method appends to, and the adapter wraps that same
		// Vector.
		itemList=Main.db.getReasons(payee, type);
		
		// add empty new item to the list
		DatReason item=new DatReason();
		// The placeholder has no stored row; the click and context-menu handlers recognise it by
		// rowid<=0.
		item.reason=res.getString(R.string.newReason2);
		itemList.add(item);
		mAdapter=new ItemListAdapter(this);
		mList.setAdapter(mAdapter);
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

		datReason=mAdapter.getItem(info.position);
		if (datReason==null) return;
		if (datReason.rowid<=0) return; // + add new entry
		// Only real reasons update the position restored by refresh.
		position=info.position;

		menu.setHeaderTitle(datReason.reason);
		menu.add(0, MENU_ITEM_RENAME, 0, R.string.menu_renameReason);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteReason);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_RENAME:
			// The rename dialog is prefilled with the current name, and its reference lets onClick
			// choose the update path.
			dlgRename=askName(R.string.menu_renameReason, datReason.reason);
			return true;
		case MENU_ITEM_DELETE:
			// Only Yes has a listener, so onClick runs only on confirmation; not cancelable, so a
			// button must close it.
			dlgDelete=new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.deleteConfirmationTitle)+" "+datReason.reason)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.deleteConfirmationReason)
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
		menu.add(0, MENU_NEW, 0, R.string.newReason).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_NEW:
			dlgNew=askName(R.string.newReason, "");
			break;
		case MENU_HELP:
			Main.showHelp(this,"ActReasons");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	// small dialog that asks the name of a new or renamed reason
	private DialogInterface askName(int title, String name) {
		// A new EditText per dialog keeps txtName tied to the dialog that is open.
		txtName=new EditText(this);
		txtName.setSingleLine();
		txtName.setText(name);
		return new AlertDialog.Builder(this)
			.setTitle(title)
			.setView(txtName)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, this)
			.show();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		datReason=mAdapter.getItem(position);
		if (datReason==null) return;
		if (datReason.rowid<=0) {
			// The placeholder row opens the same empty dialog as the New menu item.
			dlgNew=askName(R.string.newReason, "");
			return;
		}
		this.position=position;
		// The incoming pick intent is reused as the result, carrying the chosen reason.
		intent.putExtra("datReason", datReason);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog==dlgDelete) {
			// A nonzero result from deleteReason is a failure and keeps the list; the return stops
			// the name handling below.
			if (Main.db.deleteReason(datReason)!=0) Main.showMessage(this, R.string.errorDb, R.string.msgRemoveReason);
			else refresh();
			return;
		}
		// Surrounding spaces are dropped, so an all-space name counts as empty and shows the
		// toast.
		String name=txtName.getText().toString().trim();
		if (name.length()==0) {
			Toast.makeText(this, R.string.msgReason, Toast.LENGTH_LONG).show();
			return;
		}
		int result=0;
		if (dialog==dlgRename) {
			// An unchanged name skips the database, leaving result at 0, which only refreshes.
			if (!datReason.reason.equals(name)) {
				datReason.reason=name;
				result=Main.db.updateReason(datReason);
			}
		} else {
			// An existing name returns that reason; otherwise it is created.
			if (Main.db.getReason(payee, type, name)==null) {
				datReason=new DatReason();
				datReason.payee=payee;
				datReason.type=type;
				datReason.reason=name;
				result=Main.db.insertReason(datReason);
			}
			if (result==0) {
				// The reason is read back by name, so the caller gets the stored row both for an
				// existing name and for one just inserted.
				intent.putExtra("datReason", Main.db.getReason(payee, type, name));
				setResult(RESULT_OK, intent);
				finish();
				return;
			}
		}
		// Reached by a rename, or by an insert whose result was nonzero.
		switch (result) {
		case 0: refresh();
			break;
		case Database.DB_ERROR_CONSTRAINT: Main.showMessage(this, R.string.errorDb, R.string.msgSaveReason);
			break;
		case Database.DB_ERROR_FULL: Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
			break;
		// Any other code shows the generic error with Database.lastError appended.
		default: Main.showMessage(this, res.getString(R.string.errorDb), res.getString(R.string.msgDbError)+Database.lastError);
		}
	}

	private final class ItemListAdapter extends ArrayAdapter<DatReason> {
		public ItemListAdapter(Context context) {
			// Resource id 0 because getView inflates its own layout; the adapter shares itemList
			// with the activity.
			super(context, 0, itemList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			DatReason item=itemList.elementAt(position);
			// Each row is inflated anew rather than reusing convertView.
			view=mInflater.inflate(R.layout.item_name2, parent, false);
			((TextView)view.findViewById(R.id.name)).setText(item.reason);
			// The memorised split total, which the callers take as the amount.
			if (item.total!=0) ((TextView)view.findViewById(R.id.name2)).setText(Format.formatDecimal(item.total, Main.datCurrencyAccount.scale));
			// The note field is written only when the note is non-empty.
			if (item.note.length()>0) ((TextView)view.findViewById(R.id.note)).setText(item.note);
			return view;
		}
	}
}

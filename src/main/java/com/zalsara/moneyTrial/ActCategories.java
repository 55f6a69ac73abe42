/*
 * Lists the categories from Main.db with a trailing placeholder row that starts a new category. In
 * pick mode a tapped category, or one just created or renamed, is returned to the caller;
 * otherwise a tap opens its subcategories. A long-press offers its items, a rename or a delete
 * after confirmation. The name and delete dialogs both answer through the single onClick, which
 * tells them apart by the dlgName and dlgDelete fields. datCategory carries the row chosen by the
 * last click, long-press or New to that handler, so it is set before either dialog opens.
 * Successful changes and returns from child screens call refresh, which rebuilds the list and
 * adapter and scrolls back to the remembered position.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

// screen that maintains categories; a category has no editor screen, its name is typed in a dialog

public class ActCategories extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	/**
	 * Options menu ids; the context-menu ids below reuse the values 1 to 3 in a separate menu, so
	 * only the callback that receives them tells them apart.
	 */
	private final static int MENU_HELP=1;
	private final static int MENU_NEW=2;
	private final static int MENU_ALL=3;

	private final static int MENU_ITEM_VIEW=1;
	private final static int MENU_ITEM_RENAME=2;
	private final static int MENU_ITEM_DELETE=3;

	/**
	 * Row last tapped or long-pressed on a real category; refresh scrolls back to it, and its
	 * default of 0 shows the top on the first refresh.
	 */
	private int position;
	/**
	 * Launch action; ACTION_PICK turns a click or a successful save into a result for the caller.
	 * onCreate calls equals on it, so the launching intent needs an action.
	 */
	private String action;
	/**
	 * Kept so pick mode can hand the launching intent back as its result.
	 */
	private Intent intent;
	private Resources res;
	private LayoutInflater mInflater;
	
	private Vector<DatCategory> itemList;
	/**
	 * Category the open dialog acts on; a rowid below 0 sends onClick to the insert path.
	 */
	private DatCategory datCategory;
	
	private ItemListAdapter mAdapter;
	private ListView mList;
	/**
	 * Passed to getCategories; the options menu toggles it and both menu callbacks read it to pick
	 * the label.
	 */
	private boolean all=false;
	/**
	 * onClick compares the clicked dialog with these references to know which one answered.
	 */
	private DialogInterface dlgDelete;
	private DialogInterface dlgName;
	/**
	 * Edit box of the latest name dialog, read by onClick.
	 */
	private EditText txtName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.setTheme(this);

		intent = getIntent();
		action = intent.getAction();
		res=getResources();
		// The title states whether the screen picks or maintains.
		if (action.equals(Intent.ACTION_PICK)) setTitle(Main.title+res.getString(R.string.selectCategory));
		else setTitle(Main.title+res.getString(R.string.categories));
		
		setContentView(R.layout.list_simple);

		mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList=(ListView)findViewById(android.R.id.list);
		mList.setFocusable(true);
		mList.setOnCreateContextMenuListener(this);
		refresh();
	}

	public void refresh() {
		// getCategories yields a Vector that this method appends to, and the adapter below wraps
		// that same Vector.
		itemList=Main.db.getCategories(all);
		
		// add empty new item to the list
		DatCategory item=new DatCategory();
		// The placeholder has no stored row; the click and context-menu handlers recognise it by
		// rowid<=0.
		item.category=res.getString(R.string.newCategory2);
		itemList.add(item);
		mAdapter=new ItemListAdapter(this);
		mList.setAdapter(mAdapter);
		// The bounds check covers a list that shrank after a delete or a toggle of all; a position
		// of 7 with only 5 rows left keeps the default scroll.
		if (position>=0 && position<itemList.size()) mList.setSelection(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menu info of any other kind gives no context menu.
			info=(AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// The long-pressed row is kept for the chosen menu item and for the dialog that may
		// follow.
		datCategory=mAdapter.getItem(info.position);
		if (datCategory==null) return;
		if (datCategory.rowid<=0) return; // + add new entry
		// Only real categories update the position restored by refresh.
		position=info.position;

		menu.setHeaderTitle(datCategory.category);
		menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewItems);
		menu.add(0, MENU_ITEM_RENAME, 0, R.string.menu_renameCategory);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteCategory);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case MENU_ITEM_VIEW:
			// Opens the items filtered by this category's name; onActivityResult refreshes when it
			// returns.
			intent=new Intent(Intent.ACTION_VIEW);
			intent.putExtra("category", datCategory.category);
			intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActItems");
			startActivityForResult(intent, Main.REQUEST_CODE_VIEW);
			break;
		case MENU_ITEM_RENAME:
			// Renaming reuses the name dialog; onClick sees the non-negative rowid and updates
			// instead of inserting.
			showName(R.string.menu_renameCategory);
			return true;
		case MENU_ITEM_DELETE:
			// Only Yes has a listener, so onClick runs only on confirmation; not cancelable, so
			// one of the two buttons must close it.
			dlgDelete=new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.deleteConfirmationTitle)+" "+datCategory.category)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.deleteConfirmationCategory)
			.setNegativeButton(R.string.noButton, null)
			.setPositiveButton(R.string.yesButton, this)
			.setCancelable(false)
			.show();
			return true;
		}

		return super.onContextItemSelected(item);
	}

	// asks for the name of datCategory, which is new when its rowid is -1
	private void showName(int title) {
		// A new EditText per dialog keeps txtName tied to the dialog that is open.
		txtName=new EditText(this);
		txtName.setSingleLine();
		txtName.setText(datCategory.category);
		dlgName=new AlertDialog.Builder(this)
		.setTitle(title)
		.setView(txtName)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, this)
		.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// onCreateOptionsMenu builds the menu once, so onPrepareOptionsMenu sets this label again
		// each time the menu opens.
		MenuItem item=menu.add(0, MENU_ALL, 0, all?R.string.allCategories0:R.string.allCategories1);
			item.setShortcut('3', 'a');
			item.setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_NEW, 0, R.string.newCategory).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item=menu.findItem(MENU_ALL);
		item.setTitle(all?R.string.allCategories0:R.string.allCategories1); // toggle label
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ALL:
			// Flipping all and reloading changes which categories getCategories returns.
			all=!all;
			refresh();
			break;
		case MENU_NEW:
			// A fresh DatCategory makes onClick take the insert path.
			datCategory=new DatCategory();
			showName(R.string.newCategory);
			break;
		case MENU_HELP:
			Main.showHelp(this,"ActCategories");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		datCategory=mAdapter.getItem(position);
		if (datCategory==null) return;
		// The placeholder row starts a new category instead of being picked or opened.
		if (datCategory.rowid<=0) {
			datCategory=new DatCategory();
			showName(R.string.newCategory);
			return;
		}
		this.position=position;
		// The incoming pick intent is reused as the result, carrying the chosen category.
		if (action.equals(Intent.ACTION_PICK)) {
			intent.putExtra("datCategory", datCategory);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		// outside pick mode a category opens its subcategories
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.putExtra("category", datCategory.category);
		intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActSubcategories");
		// Any OK or cancelled result from the subcategories screen reloads this list.
		startActivityForResult(intent, Main.REQUEST_CODE_LIST);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reached only through Yes, since No has no listener.
		if (dialog==dlgDelete) {
			// A nonzero result from deleteCategory is a failure; the message is shown and the list
			// is left as it was.
			if (Main.db.deleteCategory(datCategory)!=0) Main.showMessage(this, R.string.errorDb, R.string.msgRemoveCategory);
			else refresh();
		} else if (dialog==dlgName) {
			// Surrounding spaces are dropped, so "  Food " is stored as "Food", and an all-space
			// name counts as empty.
			String category=txtName.getText().toString().trim();
			if (category.length()==0) {
				Toast.makeText(this, R.string.msgCategoryName, Toast.LENGTH_LONG).show();
				return;
			}
			// Stays 0 when the name is unchanged.
			int rc=0;
			if (datCategory.rowid<0) {
				// An existing name is refused before the insert, which the unique index on
				// CATEGORY and TYPE refuses too.
				if (Main.db.getCategory(category)!=null) rc=Database.DB_ERROR_CONSTRAINT;
				else {
					datCategory.category=category;
					rc=Main.db.insertCategory(datCategory);
				}
			} else if (!datCategory.category.equals(category)) {
				datCategory.category=category;
				rc=Main.db.updateCategory(datCategory);
			}
			switch (rc) {
			case 0:
				// In pick mode a new or renamed category is the choice, as the siblings' editors
				// return theirs.
				if (action.equals(Intent.ACTION_PICK)) {
					intent.putExtra("datCategory", datCategory);
					setResult(RESULT_OK, intent);
					finish();
				} else refresh();
				break;
			case Database.DB_ERROR_CONSTRAINT:
				Main.showMessage(this, R.string.errorDb, R.string.msgSaveCategory);
				break;
			case Database.DB_ERROR_FULL:
				Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
				break;
			default:
				// Any other code shows the generic error with Database.lastError appended.
				Main.showMessage(this, res.getString(R.string.errorDb), res.getString(R.string.msgDbError)+Database.lastError);
				break;
			}
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// Other result codes leave the list as it is.
		if (resultCode==RESULT_OK || resultCode==RESULT_CANCELED) refresh();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int i;

		// getMatch gives the character from Main.keyChars that this key produces, or 0 when none
		// matches.
		char c=event.getMatch(Main.keyChars);
		if (c!=0) {
			i=0;
			// Selects the first row whose name starts, ignoring case, with the typed character;
			// typing 'f' selects "Food" if no earlier row starts with f. The placeholder takes
			// part as the last row.
			for (DatCategory item : itemList) {
				if (item.category.substring(0, 1).toLowerCase().charAt(0)==c) {
					mList.setSelection(i);
					break;
				}
				i++;
			}
		} else if (keyCode==KeyEvent.KEYCODE_DEL) mList.setSelection(itemList.size()-1);
		return super.onKeyDown(keyCode, event);
	}

	private final class ItemListAdapter extends ArrayAdapter<DatCategory> {
		public ItemListAdapter(Context context) {
			// Resource id 0 because getView inflates its own layout; the adapter shares itemList
			// with the activity.
			super(context, 0, itemList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			DatCategory item=itemList.elementAt(position);
			// Each row is inflated anew rather than reusing convertView.
			view=mInflater.inflate(R.layout.item_name2, parent, false);
			((TextView)view.findViewById(R.id.name)).setText(item.category);
			TextView lAction=(TextView)view.findViewById(R.id.date);
			// The date is cleared first, so a row that finds no date shows none.
			lAction.setText("");
			if (item.rowid>=0) {
				// The latest item date for this category; only a positive value is displayed.
				int dt=Main.db.getMaxDate(null, null, null, 0, item.category, null);
				if (dt>0) lAction.setText(Format.formatDate(dt));
				if (item.note.length()>0) ((TextView)view.findViewById(R.id.note)).setText(item.note);
			}
			return view;
		}
	}
}

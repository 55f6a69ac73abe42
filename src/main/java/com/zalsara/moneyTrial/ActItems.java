package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

/**
 * Display a list of transactions
 */
public class ActItems extends ListActivity implements View.OnClickListener, View.OnCreateContextMenuListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
	DatePickerDialog.OnDateSetListener
{
	private static final String LOG = "ActItems";
	
	//Options menu items
	private final static int MENU_HELP = Menu.FIRST;
	private final static int MENU_VIEW = Menu.FIRST + 1;
	private final static int MENU_STATUS = Menu.FIRST + 2;
	
	//Context menu items
	private final static int MENU_ITEM_EDIT = Menu.FIRST;
	private final static int MENU_ITEM_DELETE = Menu.FIRST + 1;
	private final static int MENU_ITEM_VIEW = Menu.FIRST + 2;
	private final static int MENU_ITEM_COPY = Menu.FIRST + 3;
	private final static int MENU_ITEM_REMINDER = Menu.FIRST + 4;
	private final static int MENU_ITEM_IMAGE = Menu.FIRST + 5;
	private final static int MENU_ITEM_STATUS = Menu.FIRST + 6;

	//Resources
	private Resources res;
	private LayoutInflater mInflater;
	
	//fields
	private ListView mList;
	private Vector<DatItem> itemList;             //rows
	private DatItem datItem;                      //selected item
	private DatAccount datAccount = null;
	private String account;                       //account
	private String payee;                         //payee
	private String target;                        //target
	private String category;                      //category
	private String subcategory;                   //subcategory
	private boolean buttonsShown = false;         //show year and month buttons
	private DialogInterface dlgDelete = null;     //delete confirmation dialog
	private int position;                         //selected row
	
	//totals
	private TextView txtTitle;
	private TextView txtTotal;
	
	//period
	private Button cmdYear;		//year
	private Button cmdMonth;	//month
	private Button cmdPrev;	     //previous year or month
	private Button cmdNext;	     //next year or month
	
	//Selection dialog
	private Dialog selectionDialog = null;
	private ListView selectionList = null;
	private ArrayAdapter<String> selectionAdapter;
	private Button selectionButton = null;
	private List<String> selectionValues;
	private int idDate;
	
	/**
	 * Called when the activity is first created
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Main.setTheme(this);
		this.res = getResources();
		Intent intent = getIntent();        //get intent

		//clear title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.list_items2);

		//get elements
		mInflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		
		//get parameters
		account = intent.getStringExtra("account");
		payee = intent.getStringExtra("payee");
		target = intent.getStringExtra("target");
		category = intent.getStringExtra("category");
		subcategory = intent.getStringExtra("subcategory");
		buttonsShown = intent.getBooleanExtra("buttonsShown", true);
		
		//locate list view
		mList = (ListView)findViewById(android.R.id.list); 
		mList.setFocusable(true);

		//set context menu
		mList.setOnCreateContextMenuListener(this);

		//set up or hide period buttons
		if(buttonsShown)
		{
			//set listeners
			cmdYear = (Button)findViewById(R.id.year);
			cmdYear.setOnClickListener(this);
			
			cmdMonth = (Button)findViewById(R.id.month);
			cmdMonth.setOnClickListener(this);
			
			cmdPrev = (Button)findViewById(R.id.previous);
			cmdPrev.setOnClickListener(this);
			
			cmdNext = (Button)findViewById(R.id.next);
			cmdNext.setOnClickListener(this);
			
			if(savedInstanceState == null)
			{
				//get last date
				int lastDate = Main.db.getMaxDate(null, null, null, 0, null, null);
				
				// The last date is packed as year * 10000 + month * 100 + day, so dividing by
				// 10000 gives the year and taking the remainder by 10000 then dividing by 100
				// gives the month.
				if(lastDate == 0)
					//set to last month
					Period.setMonth(Integer.parseInt(Main.listYears.elementAt(2)), Main.currentMonth);
				else
					if(account == null)
						//set last trans month
						Period.setMonth(lastDate / 10000, lastDate % 10000 / 100);
					else
						//set last trans year
						Period.setYear(lastDate / 10000);
			}
		}
		else
		{
			//hide buttons
			findViewById(R.id.buttons).setVisibility(View.GONE);
		}

		txtTitle = (TextView)findViewById(R.id.title);
		txtTotal = (TextView)findViewById(R.id.total);

		//compute title
		String title = account;
		// With an account the footer total is dropped (txtTotal null), so refresh skips it and
		// each row shows the running account balance instead.
		if(account != null)
			//account is defined
			txtTotal = null;
		else
			if(category != null && category.length() != 0)
			{
				if(target != null && target.length() != 0)
				{
					if(subcategory != null && subcategory.length() != 0)
					{
						if(payee != null && payee.length() != 0)
							title = subcategory + " - " + payee;
						else
							title = target + " - " + category + " - " + subcategory;
					}
					else
						title = target + " - " + category;
				}
				else
				{
					if(subcategory != null && subcategory.length() != 0)
						//category and subcategory is defined
						title = res.getString(R.string.subcategory) + " " + category + " - " + subcategory;
					else
						title = res.getString(R.string.category) + " " + category;
				}
			}
			else
				if(payee != null && payee.length() > 0)
					//payee is defined
					title = res.getString(R.string.payeePayer) + " " + payee;
				else
					if(target != null && target.length() != 0)
						//target is defined
						title = res.getString(R.string.target) + " " + target;
					else
					{
						// For all targets no footer total is shown, and rows get no per-target
						// total either.
						title = res.getString(R.string.allTargets);
						txtTotal = null;
					}

		//add period description
		if(!buttonsShown)
			title += Period.getTextTitle();
		
		//set title
		txtTitle.setText(title);
		refresh();
		
		//check if transactions not found
		if(this.buttonsShown && itemList.isEmpty())
		{
			//show last year
			Period.setYear(-1);
			refresh();
		}
	}

	/**
	 * Saves the current activity's state. 
	 */
	@Override
	protected void onSaveInstanceState(Bundle saveState)
	{
		// Period state is held in static Period fields, not in the bundle; onCreate skips
		// resetting the period when a saved state exists.
		super.onSaveInstanceState(saveState);
	}
	
	/**
	 * Rebuild list
	 */
	public void refresh()
	{
		//rebuild months and years
		if(buttonsShown)
		{
			cmdMonth.setText(Period.getTextMonth());
			cmdYear.setText(Period.getTextYear());
		}

		//get transactions
		if(account == null && (payee == null || category != null))
		{
			// Empty strings are passed as null so the query treats them as not set.
			String targetFilter = target != null && target.length() != 0 ? target : null;
			String categoryFilter = category != null && category.length() != 0 ? category : null;
			String subcategoryFilter = subcategory != null && subcategory.length() != 0 ? subcategory : null;
			String payeeFilter = payee != null && payee.length() != 0 ? this.payee : null;
			
			//get target payments
			itemList = Main.db.getItems(targetFilter, categoryFilter, subcategoryFilter, payeeFilter, Period.getDateFrom(), Period.getDateTo());
		}
		else
		{
			//get account data
			itemList = Main.db.getItemsAccount(account, payee, Period.getDateFrom(), Period.getDateTo());
			// datAccount is only loaded in this branch; row views add its balance to each row's
			// balance for a running total.
			datAccount = Main.db.getAccount(account);
		}
		
		//show total
		if(txtTotal != null)
		{
			if(itemList.size() > 0)
			{
				//get currency
				DatItem item = itemList.elementAt(0);
				// Sets Main.datCurrencyTarget from the first row's target, so the footer total
				// uses that row's currency symbol and scale.
				Main.getCurrencyTarget(item.target);
				
				//set total
				txtTotal.setText(Main.datCurrencyTarget.symbol + " " +
					Format.formatDecimal(Database.balance, Main.datCurrencyTarget.scale));
			
				//set color
				txtTotal.setTextColor(Database.balance < 0 ? Main.colorExpense : Main.colorIncome);
			}
			else
				//reset label
				txtTotal.setText("");
		}
		
		//display transactions
		mAdapter = new ItemListAdapter(this);
     	mList.setAdapter(mAdapter);	

        //position list
        if(position >= 0 && position < itemList.size())
        	mList.setSelection(position);
	}

	/**
	 * Called when contextMenu is created
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch(ClassCastException e)
		{
			Log.e(LOG, "bad menuInfo", e);
			return;
		}

		//get item
		datItem = Main.db.getItemHeader(mAdapter.getItem(info.position));
		if (datItem == null)
			return;
        
        //save position
        position = info.position;

		//set header
		menu.setHeaderTitle(datItem.payee + " - " + datItem.reason);

		//show "view split items" menu
		if(datItem.isSplitItemsHeader())
		{
			Main.listSplitItem = Main.db.getSplitItems(datItem);
			if(Main.listSplitItem != null)
				menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewSplitItems);
		}

		//Edit command
		if(datItem.amountAccount != 0)
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editItem);     //show "edit" menu

		//"Delete" command
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteItem);     //show "delete" menu

		//show "copy" menu
		menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copyItem);

		//show "reminder" menu
		menu.add(0, MENU_ITEM_REMINDER, 0, R.string.menu_reminder);

		//show "view image" menu
		if(datItem.note.indexOf(Main.IMAGE_LBL) >= 0)
			menu.add(0, MENU_ITEM_IMAGE, 0, R.string.menu_image);

		//show Set cleared
		if(!datItem.cleared)
			menu.add(0, MENU_ITEM_STATUS, 0, R.string.setCleared);     //show "set cleared" menu
	}
	
	/**
	 * Handle context menu item click
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)	
	{
		//execute
		switch (item.getItemId())
		{
			case MENU_ITEM_EDIT:
			{
				//create intent
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.putExtra("datItem", datItem);

				//specify class
				String className = datItem.target.length() == 0 && (datItem.amountExpense != 0 || datItem.amountIncome != 0) ? "com.zalsara.moneyTrial.ActTransfer" : "com.zalsara.moneyTrial.ActItem";
				intent.setClassName(getBaseContext(), className);

				//start activity
				startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
				break;
			}
			case MENU_ITEM_DELETE:
			{
				//show delete confirmation dialog
				dlgDelete = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datItem.payee)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.deleteConfirmationItem)
					.setNegativeButton(R.string.noButton, null)
					.setPositiveButton(R.string.yesButton, this)
					.setCancelable(false)
					.show();
				// Returns early so the super call is skipped; the deletion itself runs in
				// onClick(DialogInterface, int) after the user confirms.
				return true;
			}
			case MENU_ITEM_VIEW:
			{
				//create intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				//specify class
				intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActSplitItems");
				intent.putExtra("payee", datItem.payee);
				intent.putExtra("type", datItem.type);
				intent.putExtra("reason", datItem.reason);
				intent.putExtra("datItem", datItem);

				//run activity
				startActivityForResult(intent, Main.REQUEST_CODE_SPLIT);
				break;
			}
			case MENU_ITEM_REMINDER:
			{
				//create reminder
				DatReminder datReminder = new DatReminder(datItem);
				
				//create intent
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.putExtra("datReminder", datReminder);
				
				//set class
				intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActReminder");
				
				//start activity
				startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
				break;
			}
			case MENU_ITEM_COPY:
			{
				//create intent
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.putExtra("datItem", new DatItem(datItem));

				//specify class
				intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActItem");

				//start activity
				startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
				break;
			}
			case MENU_ITEM_IMAGE:
			{
				//find start of file name
				int index = datItem.note.indexOf(Main.IMAGE_LBL);
				if(index >= 0)
				{
					//get image file name
					String fileName = datItem.note.substring(index + 7);
					
					//view image
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(Files.getExportFile(fileName));
					intent.setDataAndType(uri, "image/jpg");
					startActivity(intent);
				}
				
				break;
			}
			case MENU_ITEM_STATUS:
			{
				//set status
				datItem.cleared = true;
				
				//update db
				Main.db.updateItemStatus(datItem);
				break;
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Display menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		//add items
		menu.add(0, MENU_HELP, 0, R.string.help)
			.setShortcut('1', 'h')
			.setIcon(android.R.drawable.ic_menu_help);
		
		//add small/normal view
		menu.add(0, MENU_VIEW, 0, Main.smallView ? R.string.normalView : R.string.smallView)
			.setShortcut('2', 'v')
			.setIcon(android.R.drawable.ic_menu_agenda);

		//set all cleared
		menu.add(0, MENU_STATUS, 0, R.string.setCleared)
			.setShortcut('3', 'v')
			.setIcon(android.R.drawable.ic_menu_edit);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		//set small/normal view
		menu.findItem(MENU_VIEW).setTitle(Main.smallView ? R.string.normalView : R.string.smallView);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		//check operation
		switch(item.getItemId())
		{
			case MENU_HELP:
			{
				Main.showHelp(this, "ActItems");
				break;
			}
			case MENU_VIEW:
			{
				//reverse small view
				Main.smallView = !Main.smallView;
				
				//save option in database
				Main.main.setSettings();
				
				//recreate
				refresh();
				break;
			}
			case MENU_STATUS:
			{
				//set all items cleared
				for(DatItem datItem : itemList)
				{
					//set status
					datItem.cleared = true;
					
					//update db
					Main.db.updateItemStatus(datItem);
				}
				
				//recreate
				refresh();
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handle list item click
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		//get item
		datItem = Main.db.getItemHeader(mAdapter.getItem(position));
		// Rows with no account amount are not editable by tap unless the list is filtered by
		// account.
		if (datItem == null || datItem.amountAccount == 0 && this.account == null)
			return;

		//save position
		this.position = position;
				
		//start editor
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.putExtra("datItem", datItem);

		//specify class
		String className = datItem.target.length() == 0 && datItem.category.equals(datItem.payee) &&
			datItem.category.length() > 0 && (datItem.amountExpense != 0 || datItem.amountIncome != 0) ?
			"com.zalsara.moneyTrial.ActTransfer" : "com.zalsara.moneyTrial.ActItem";
		intent.setClassName(getBaseContext(), className);

		//start activity
		startActivityForResult(intent, Main.REQUEST_CODE_EDIT);
	}

	/**
	 * Item selected
	 */
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		//close dialog
		selectionDialog.cancel();
		
		//check selected button
		if(selectionButton == cmdMonth)
		{
			if(index == 0)	
			{
				//show custom period
				idDate = Period.getIdDateFrom();
				
				//ask for custom date
		    	DatePickerDialog datePickerDialog = new DlgDatePicker(this, this,
		    		Period.year, Period.month - 1, Period.day);
		    	
		    	//show it
		    	datePickerDialog.show();
		    }
		    else
		    {
				if (index == 1)
					//set all
					Period.setYear(0);
				else
					//set month
					Period.setMonth(0, index - 1);
				
				//update screen
				refresh();
			}
		}
		else
			if(selectionButton == cmdYear)
			{
				if(index == 0)	
				{
					//show custom period
					idDate = Period.getIdDateTo();

					//ask for custom date
			    	DatePickerDialog datePickerDialog = new DlgDatePicker(this, this,
			    		Period.year, Period.month - 1, Period.day);
			    	
			    	//show it
			    	datePickerDialog.show();
			    }
			    else
			    {
					// Index 1 of the year list means all years; every later entry is parsed as a
					// year number.
					if (index == 1)
						//set all
						Period.setYear(-1);
			    	else
						//set selected year
						Period.setYear(Integer.parseInt(Main.listYears.elementAt(index)));
					
					//update screen
					refresh();
				}
			}
	}
	
	/**
	 * Item selected from DatePickerDialog
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		//save date
		Period.setDate(idDate, year, month + 1, day);

		//update screen
		refresh();
	}
	
	/**
	 * Handle dialog button clicks
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button reaches this handler, since the negative button has no
		// listener; comparing with dlgDelete identifies the delete dialog.
		if(dialog == dlgDelete)
		{
			//changed flag
			ActTotals.changed = true;

			DatItem datItemTo = null;
			// A TYPE_EXPENSE row with no target is one side of a transfer; its counterpart is fetched
			// and deleted first, and if that fails the selected row is left in place.
			if(datItem.target.length() == 0 && datItem.type == DatItem.TYPE_EXPENSE)
				//get db header
				datItemTo = Main.db.getItemTo(datItem);
			
			//check if "transfer"
			if(datItemTo != null)
			{
				//delete item
				int error = Main.db.deleteItem(datItemTo.rowid, datItemTo, true, false, false);
				if(error != 0)
				{
					//show error
					Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
					
					return;
				}
			}
			
			//delete payment
			int error = Main.db.deleteItem(datItem.rowid, datItem, true, true, false);
			if(error != 0)
			{
				//failed to remove payment
				if(error != 3)
					Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
				else
					Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItemSplit);
				
				return;
			}
			
			//refresh list
			refresh();
		}
	}

	/**
	 * Created adapter that links list to data
	 */
    private final class ItemListAdapter extends ArrayAdapter<DatItem>
    {
        public ItemListAdapter(Context context) 
        {
        	super(context, 0, itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
			//get item
			DatItem datItem = itemList.elementAt(position);
			
			//get currency
			Main.getCurrencyAccount(datItem.account);

			//get currency
			Main.getCurrencyTarget(datItem.target);

			//create comment
			String comment = datItem.reason;
			if(datItem.note.length() > 0)
			{
				if(comment.length() > 0)
					comment += "\n";

				comment += datItem.note;
			}
        	
			//get layout
			int id;
			if(Main.smallView)
				id = R.layout.item_item1;     //small layout with payee only
			else
				id = comment.length() > 0 ? R.layout.item_item : R.layout.item_item2;
			
            //inflate a new row view each time, the layout depends on the item
            ViewGroup rowView = (ViewGroup)mInflater.inflate(id, parent, false);

			//get title layout
			ViewGroup layout = (ViewGroup)rowView.findViewById(R.id.title);

			// Rows flagged noTotalItem drop the whole title block, so no total or date is set for
			// them.
			if(datItem.noTotalItem)
				//remove layout
				rowView.removeView(layout);
			else
			{
				TextView total = (TextView)rowView.findViewById(R.id.total);
				// The layout's light title row and black text are there for the colours of
				// ActTransactions. This list keeps the theme's, which colorIncome and colorExpense suit.
				layout.setBackgroundResource(0);
				ColorStateList themeText = ((TextView)rowView.findViewById(R.id.payee)).getTextColors();
				total.setTextColor(themeText);
				((TextView)rowView.findViewById(R.id.date)).setTextColor(themeText);

	        //set total
	        if (ActItems.this.datAccount != null)
	        {
	        	//set total
	        	total.setText(Main.datCurrencyAccount.symbol + " " +
	        		Format.formatDecimal(ActItems.this.datAccount.balance + datItem.balance, Main.datCurrencyAccount.scale));
		
	        	//set color
	        	total.setTextColor(ActItems.this.datAccount.balance + datItem.balance < 0 ? 
	        		Main.colorExpense : Main.colorIncome);
	        }
	        else
			{
				// Without an account, the row total is totalIncome minus totalExpense, shown only
				// when the footer total is shown.
				if (ActItems.this.txtTotal != null)
				{
					//set total
					total.setText(Format.formatDecimal(datItem.totalIncome - datItem.totalExpense, Main.datCurrencyTarget.scale));
				}
			}
			
			//set date
			((TextView)rowView.findViewById(R.id.date)).setText(Format.formatDateLong(datItem.date));
			}

			TextView txtPayee = (TextView)rowView.findViewById(R.id.payee);
			TextView txtAmount = (TextView)rowView.findViewById(R.id.amount);
			
			//set amount - show in account currency
			long amount = datItem.amountIncome + datItem.amountExpense;
			// With no account amount the row shows the combined income and expense in the target
			// currency.
			if(datItem.amountAccount == 0)
				//set amount
				txtAmount.setText(Main.datCurrencyTarget.symbol + " " + Format.formatDecimal(amount, Main.datCurrencyTarget.scale));
			else
			{
				//set amount as entered
				txtAmount.setText(Main.datCurrencyAccount.symbol + " " +
					Format.formatDecimal(datItem.amountAccount, Main.datCurrencyAccount.scale));
				
				//show system amount if different
				if(amount != 0 && datItem.amountAccount != amount)
				{
					//get currency
					if(datItem.target.length() > 0)
					{
						Main.getCurrencyTarget(datItem.target);

						//set second amount
						TextView txt = (TextView)rowView.findViewById(R.id.amount2);
						txt.setText(Main.datCurrencyTarget.symbol + " " + Format.formatDecimal(amount, Main.datCurrencyTarget.scale));
					}
				}
				
				//check split
				if(datItem.target.length() == 0)
				{
					//get amount
					long val = datItem.type == DatItem.TYPE_EXPENSE ? datItem.amountIncome : datItem.amountExpense;
					if(val != 0)
					{
						//get currency
						Main.getCurrencyAccount(datItem.subcategory);

						//set second amount
						TextView txt = (TextView)rowView.findViewById(R.id.amount2);
						txt.setText(Main.datCurrencyAccount.symbol + " " + Format.formatDecimal(val, Main.datCurrencyAccount.scale));
					}
				}
			}

			//check transfer
			if(datItem.type == DatItem.TYPE_INCOME)
				//set color
				txtAmount.setTextColor(Main.colorIncome);
			
			//get target length
			int targetLength = datItem.target.length();
			
        	//update data
	        if(Main.smallView)
	        {
	        	//set payee field
		        if(targetLength == 0 && (datItem.amountExpense != 0 || datItem.amountIncome != 0))
		        	txtPayee.setText(datItem.category);    //show category for transfer
		        else
		        	txtPayee.setText(datItem.payee);
	        }
	        else
	        {
	            //get fields
	            TextView txtCategory = (TextView)rowView.findViewById(R.id.category);
	            TextView txtTarget = (TextView)rowView.findViewById(R.id.target);
	            TextView txtAccount = (TextView)rowView.findViewById(R.id.account);
				TextView txtStatus = (TextView)rowView.findViewById(R.id.status);

	            //set category/subcategory
				if(targetLength == 0 && (datItem.amountExpense != 0 || datItem.amountIncome != 0))
				{
		            txtCategory.setText(datItem.subcategory);
		            txtPayee.setText(datItem.category);
		            txtTarget.setText("");
				}
				else
				{
					// Empty target with zero income and expense marks a split row, labelled as
					// such.
					if(targetLength == 0 && datItem.amountExpense == 0 && datItem.amountIncome == 0)
					{
			            txtCategory.setText(res.getString(R.string.split));
			            txtTarget.setText("");
					}
					else
					{
						//set category
			            txtCategory.setText(datItem.category + (datItem.subcategory.length() == 0 ? "" : "/" + datItem.subcategory));
						
			            //set target
						txtTarget.setText(datItem.target);
					}
					
					//set payee
					txtPayee.setText(datItem.payee);
				}
				
				//set account
				txtAccount.setText(datItem.account);
				
				//set color
				if(datItem.type == DatItem.TYPE_INCOME)
					txtAccount.setTextColor(Main.colorIncome);
				
				//set comment
				if(comment.length() > 0)
					((TextView)rowView.findViewById(R.id.reason)).setText(comment);
				
				//set status
				if(datItem.cleared)
					txtStatus.setText("*");
				else
					txtStatus.setText("");
	        }
	        
	        return rowView;
        }
    }

	//list adapter
	private ItemListAdapter mAdapter;
    
	/**
	 * Handle button click
	 */
	@Override
	public void onClick(View view)
	{
		//check operation
		if(view == cmdMonth)
		{
	        //save selected size and button
	        selectionValues = Main.listMonths;
	        // selectionButton tells onItemClick which list the chosen index belongs to.
	        selectionButton = cmdMonth;
	        
	        //create dialog list
	        selectionList = new ListView(this);
	        selectionAdapter = new ArrayAdapter<String>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
	        selectionList.setAdapter(selectionAdapter);	
	        selectionList.setOnItemClickListener(this);
	
			//create dialog
	        selectionDialog = new Dialog(this);
	        selectionDialog.setContentView(selectionList);
		    selectionDialog.setTitle(R.string.selectMonth);
		    // Touching outside closes the dialog without a selection.
		    selectionDialog.setCanceledOnTouchOutside(true);
			
	        //show dialog
	        selectionDialog.show();
		}
		else
			if(view == cmdYear)
			{
		        //save selected size and button
		        selectionValues = Main.listYears;
		        selectionButton = cmdYear;
		        
		        //create dialog list
		        selectionList = new ListView(this);
		        selectionAdapter = new ArrayAdapter<String>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
		        selectionList.setAdapter(selectionAdapter);	
		        selectionList.setOnItemClickListener(this);
		
				//create dialog
		        selectionDialog = new Dialog(this);
		        selectionDialog.setContentView(selectionList);
			    selectionDialog.setTitle(R.string.selectYear);
			    selectionDialog.setCanceledOnTouchOutside(true);
				
		        //show dialog
		        selectionDialog.show();
			}
			else
				if(view == cmdPrev)
				{
					//change period
					Period.previous();
					
					//recreate list
					refresh();
				}
				else
					if(view == cmdNext)
					{
						//change period
						Period.next();
						
						//recreate list
						refresh();
					}
	}

	/**
	 * Handle activity return
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		//check for OK result
		if (resultCode == Activity.RESULT_OK)
		{
			//update list
			ActTotals.changed = true;
			// ActTotals.changed tells the totals screen that its figures are out of date.
			refresh();
		}
	}	
}

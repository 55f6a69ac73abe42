package com.zalsara.moneyTrial;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

/**
 * Display totals of a period as a tree: classes, categories, subcategories and payees
 */
public class ActTotals extends ListActivity implements View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener,
	DatePickerDialog.OnDateSetListener
{
	private static final String LOG = "ActTotals";
	
	//Options menu items
	private final static int MENU_HELP = Menu.FIRST;
	private final static int MENU_EXPORT = Menu.FIRST + 1;
	
	//Context menu items
	private final static int MENU_ITEM_VIEW = Menu.FIRST;
	private final static int MENU_ITEM_EXPORT = Menu.FIRST + 1;
	private final static int MENU_ITEM_CHART = Menu.FIRST + 2;
	private final static int MENU_ITEM_HISTORY = Menu.FIRST + 3;

	//set by screens that change items, the totals are read again
	public static boolean changed = false;
	
	//Resources
	private Resources res;
	private LayoutInflater mInflater;
	
	//fields
	private ListView mList;
	private Vector<DatTotal> totalList;           //classes, an open row keeps its children in list
	private Vector<DatTotal> itemList;            //rows shown
	private DatTotal datTotal;                    //selected row
	private int position;                         //selected row
	private int budgetType;                       //budget of the period kind
	private long totalMax;                        //largest value shown
	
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

		//clear title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.list_items2);

		//get elements
		mInflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		
		//locate list view
		mList = (ListView)findViewById(android.R.id.list); 
		mList.setFocusable(true);

		//set context menu
		mList.setOnCreateContextMenuListener(this);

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
			
			if(lastDate == 0)
				//set to last month
				Period.setMonth(Integer.parseInt(Main.listYears.elementAt(2)), Main.currentMonth);
			else
				//set last trans month
				Period.setMonth(lastDate / 10000, lastDate % 10000 / 100);
		}

		txtTitle = (TextView)findViewById(R.id.title);
		txtTotal = (TextView)findViewById(R.id.total);

		//set title
		txtTitle.setText(R.string.totals);
		refresh();
	}

	/**
	 * Read totals again and rebuild list
	 */
	public void refresh()
	{
		//rebuild months and years
		cmdMonth.setText(Period.getTextMonth());
		cmdYear.setText(Period.getTextYear());
		
		//budget of the period kind: month 1, year 2, else none
		int dateFrom = Period.getDateFrom();
		int dateTo = Period.getDateTo();
		if(dateFrom == 0 || dateFrom % 100 != 0)
			budgetType = DatTotal.BUDGET_TYPE_NONE;
		else
			budgetType = dateTo % 10000 == 9999 ? DatTotal.BUDGET_TYPE_YEARLY : DatTotal.BUDGET_TYPE_MONTHLY;
		
		//get totals, open rows stay open
		totalList = getTotals(null, totalList);
		
		//show total
		long balance = 0;
		for(DatTotal dat : totalList)
			balance += dat.totalIncome - dat.totalExpense;
		if(totalList.size() > 0)
		{
			//get currency of first class
			Main.getCurrencyTarget(totalList.elementAt(0).target);
			
			//set total
			txtTotal.setText(Main.datCurrencyTarget.symbol + " " + Format.formatDecimal(balance, Main.datCurrencyTarget.scale));
			
			//set color
			txtTotal.setTextColor(balance < 0 ? Main.colorExpense : Main.colorIncome);
		}
		else
			//reset label
			txtTotal.setText("");
		
		show();
	}
	
	/**
	 * Read the totals one level below parent (classes when parent is null); rows open in old are read open again
	 */
	private Vector<DatTotal> getTotals(DatTotal parent, Vector<DatTotal> old)
	{
		Vector<DatTotal> list;
		int dateFrom = Period.getDateFrom();
		int dateTo = Period.getDateTo();
		
		if(parent == null)
			list = Main.db.getTotals(dateFrom, dateTo, "");
		else
			if(parent.category.length() == 0)
				list = Main.db.getTotals(parent.target, dateFrom, dateTo);
			else
				if(parent.subcategory.length() == 0)
					list = Main.db.getTotals(parent.target, parent.category, dateFrom, dateTo);
				else
					list = Main.db.getTotals(parent.target, parent.category, parent.subcategory, dateFrom, dateTo);
		
		//reopen rows
		if(old != null)
			for(DatTotal dat : list)
				for(DatTotal datOld : old)
					if(datOld.list != null && getName(datOld).equals(getName(dat)))
						dat.list = getTotals(dat, datOld.list);
		
		return list;
	}

	/**
	 * Rebuild rows from the tree
	 */
	private void show()
	{
		//collect rows
		itemList = new Vector<DatTotal>();
		totalMax = 0;
		addRows(totalList);
		
		//display totals
		mAdapter = new TotalListAdapter(this);
		mList.setAdapter(mAdapter);
		
        //position list
        if(position >= 0 && position < itemList.size())
        	mList.setSelection(position);
	}
	
	/**
	 * Add rows and the rows of their open children
	 */
	private void addRows(Vector<DatTotal> list)
	{
		for(DatTotal dat : list)
		{
			itemList.add(dat);
			
			//largest value shown
			totalMax = Math.max(totalMax, Math.max(dat.totalIncome, dat.totalExpense));
			if(budgetType == DatTotal.BUDGET_TYPE_MONTHLY)
				totalMax = Math.max(totalMax, dat.budgetMonth);
			if(budgetType == DatTotal.BUDGET_TYPE_YEARLY)
				totalMax = Math.max(totalMax, dat.budgetYear);
			
			if(dat.list != null)
				addRows(dat.list);
		}
	}
	
	/**
	 * Level of a row: class 0, category 1, subcategory 2, payee 3
	 */
	private static int getLevel(DatTotal dat)
	{
		if(dat.payee.length() > 0)
			return 3;
		if(dat.subcategory.length() > 0)
			return 2;
		if(dat.category.length() > 0)
			return 1;
		return 0;
	}
	
	/**
	 * Name of a row at its level
	 */
	private static String getName(DatTotal dat)
	{
		switch(getLevel(dat))
		{
			case 3:
				return dat.payee;
			case 2:
				return dat.subcategory;
			case 1:
				return dat.category;
			default:
				return dat.target;
		}
	}
	
	/**
	 * Keys of a row joined as title
	 */
	private static String getTitle(DatTotal dat)
	{
		String title = dat.target;
		if(dat.category.length() > 0)
			title += " - " + dat.category;
		if(dat.subcategory.length() > 0)
			title += " - " + dat.subcategory;
		if(dat.payee.length() > 0)
			title += " - " + dat.payee;
		return title;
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

		//get row
		datTotal = mAdapter.getItem(info.position);
		if (datTotal == null)
			return;
        
        //save position
        position = info.position;

		//set header
		menu.setHeaderTitle(getTitle(datTotal));

		//show items
		menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewItems);

		//export details
		menu.add(0, MENU_ITEM_EXPORT, 0, R.string.menu_exportDetails);

		//chart of children
		if(getLevel(datTotal) < 3)
			menu.add(0, MENU_ITEM_CHART, 0, R.string.menu_chartCategory);

		//history chart
		if(Period.getDateFrom() > 0)
			menu.add(0, MENU_ITEM_HISTORY, 0, R.string.menu_chartHistory);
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
			case MENU_ITEM_VIEW:
			{
				viewItems(datTotal);
				break;
			}
			case MENU_ITEM_EXPORT:
			{
				//export items of row
				String title = getTitle(datTotal) + Period.getTextTitle();
				String fileName = Main.exportFile + "-" + getTitle(datTotal).replaceAll(" ", "_") + Period.getSuffix() + ".html";
				Main.resetError();
				int cnt = Files.exportDetails(this, title, fileName, datTotal, Period.getDateFrom(), Period.getDateTo());
				showExport(cnt, R.string.itemsExported);
				break;
			}
			case MENU_ITEM_CHART:
			{
				//get children
				Vector<DatTotal> list = datTotal.list != null ? datTotal.list : getTotals(datTotal, null);
				if(list.isEmpty())
					break;
				
				//chart total holds the largest values
				DatTotal dat = new DatTotal();
				dat.target = datTotal.target;
				dat.list = list;
				dat.period = getTitle(datTotal) + Period.getTextTitle();
				for(DatTotal child : list)
				{
					dat.totalIncome = Math.max(dat.totalIncome, child.totalIncome);
					dat.totalExpense = Math.max(dat.totalExpense, child.totalExpense);
					if(budgetType == DatTotal.BUDGET_TYPE_MONTHLY)
						dat.totalExpense = Math.max(dat.totalExpense, child.budgetMonth);
					if(budgetType == DatTotal.BUDGET_TYPE_YEARLY)
						dat.totalExpense = Math.max(dat.totalExpense, child.budgetYear);
				}
				
				//show chart
				ViewChartBar chart = new ViewChartBar(this);
				chart.setTotal(dat, ViewChartBar.CHART_TYPE_CATEGORY, budgetType);
				Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				dialog.setContentView(chart);
				dialog.show();
				break;
			}
			case MENU_ITEM_HISTORY:
			{
				//create intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("target", datTotal.target);
				intent.putExtra("category", datTotal.category);
				intent.putExtra("subcategory", datTotal.subcategory);
				intent.putExtra("payee", datTotal.payee);
				intent.putExtra("budgetType", budgetType);
				
				//specify class
				intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActChartHist");
				
				//start activity
				startActivity(intent);
				break;
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Show the items of a row for the period
	 */
	private void viewItems(DatTotal dat)
	{
		//create intent
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("target", dat.target);
		intent.putExtra("category", dat.category);
		intent.putExtra("subcategory", dat.subcategory);
		intent.putExtra("payee", dat.payee);
		intent.putExtra("buttonsShown", false);
		
		//specify class
		intent.setClassName(getBaseContext(), "com.zalsara.moneyTrial.ActItems");
		
		//start activity
		startActivityForResult(intent, Main.REQUEST_CODE_VIEW);
	}
	
	/**
	 * Say where the exported file went or what failed
	 */
	private void showExport(int cnt, int idText)
	{
		if(cnt < 0)
			Main.showMessage(this, res.getString(R.string.exportItems),
				res.getString(R.string.msgFileWrite) + (Main.errorThrowable == null ? "" : "\n" + Main.errorThrowable.toString()));
		else
			Main.showInfo(this, res.getString(R.string.exportItems),
				String.valueOf(cnt) + " " + res.getString(idText) + "\n" + Main.exportPath);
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
		
		//export totals
		menu.add(0, MENU_EXPORT, 0, R.string.exportTotals)
			.setShortcut('2', 'e')
			.setIcon(android.R.drawable.ic_menu_save);
		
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
				Main.showHelp(this, "ActTotals");
				break;
			}
			case MENU_EXPORT:
			{
				//export totals shown
				String title = res.getString(R.string.totals) + Period.getTextTitle();
				String fileName = Main.exportFile + "-totals" + Period.getSuffix() + ".html";
				Main.resetError();
				int cnt = Files.exportTotals(this, title, fileName, totalList);
				showExport(cnt, R.string.rowsExported);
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
		//get row
		DatTotal dat = mAdapter.getItem(position);
		
		//save position
		this.position = position;
		
		//payee shows its items
		if(getLevel(dat) == 3)
		{
			viewItems(dat);
			return;
		}
		
		//open or close row
		if(dat.list == null)
			dat.list = getTotals(dat, null);
		else
			dat.list = null;
		
		show();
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
	 * Created adapter that links list to data
	 */
    private final class TotalListAdapter extends ArrayAdapter<DatTotal>
    {
        public TotalListAdapter(Context context) 
        {
        	super(context, 0, itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
			//get row
			DatTotal dat = itemList.elementAt(position);
			int level = getLevel(dat);
			int colorIndex = Math.min(level, 2);
			
			//get currency
			Main.getCurrencyTarget(dat.target);
			
            //inflate row
            ViewGroup rowView = (ViewGroup)mInflater.inflate(R.layout.item_total, parent, false);
            rowView.setPadding(level * Main.dip10, 0, 0, 0);
            
            //set icon: payee leads to items, other rows open or close
            ImageView icon = (ImageView)rowView.findViewById(R.id.icon);
            if(level == 3)
            	icon.setImageDrawable(Main.drawableView);
            else
            	icon.setImageDrawable(dat.list == null ? Main.drawableOpen : Main.drawableClose);
            
            //set name
            TextView txtName = (TextView)rowView.findViewById(R.id.name);
            txtName.setText(getName(dat));
            txtName.setTextColor(Main.colorText[colorIndex]);
            
            //set income
            TextView txtIncome = (TextView)rowView.findViewById(R.id.income);
            txtIncome.setText(dat.totalIncome == 0 ? "" : Main.datCurrencyTarget.symbol + " " + Format.formatDecimal(dat.totalIncome, Main.datCurrencyTarget.scale));
            txtIncome.setTextColor(Main.colorTextIncome[colorIndex]);
            
            //set expense
            TextView txtExpense = (TextView)rowView.findViewById(R.id.expense);
            txtExpense.setText(dat.totalExpense == 0 ? "" : Main.datCurrencyTarget.symbol + " " + Format.formatDecimal(dat.totalExpense, Main.datCurrencyTarget.scale));
            txtExpense.setTextColor(Main.colorText[colorIndex]);
            
            //set bar
            ((ViewHorizBar)rowView.findViewById(R.id.bar)).setTotal(dat, budgetType, totalMax, Main.screenWidth);
            
	        return rowView;
        }
    }

	//list adapter
	private TotalListAdapter mAdapter;
    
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
					
					//read totals again
					refresh();
				}
				else
					if(view == cmdNext)
					{
						//change period
						Period.next();
						
						//read totals again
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
		
		//items were changed
		if (changed)
		{
			changed = false;
			refresh();
		}
	}	
}

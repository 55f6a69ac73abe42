/*
 * Shows the app's main menu: a grid of buttons that each open another screen with
 * startActivityForResult, plus an options menu for help, settings, import and export. On every
 * button click the search field is normalised and written into Main.searchText and
 * Main.searchTitle before the target screen starts, so child screens read the filter from that
 * shared static state. onActivityResult decides whether the app exits, this screen refreshes, or
 * it is rebuilt with new colours. setSizes sizes the buttons from the display size and records
 * that size in Main. Settings are saved through Main.main.setSettings whenever the screen pauses
 * or stops.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ActMain extends Activity implements View.OnClickListener
{
	private static final int MENU_HELP = 1;
	private static final int MENU_SYNC = 6;
	private static final int MENU_EXPORT = 2;
	private static final int MENU_IMPORT = 3;
	private static final int MENU_SETTINGS =4;
	
	private EditText txtSearch;
	private Button btnTransactions;
	private Button btnAccounts;
	private Button btnCategories;
	private Button btnBudgets;
	private Button btnReminders;
	private Button btnTotals;
	private Button btnPayees;
	private Button btnPayers;
	private Button btnClasses;
	private Button btnCurrencies;

	private Resources res;
	private Intent intent;

	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Main.setTheme runs before setContentView, so the layout is inflated after the theme call
		// has been made.
		Main.setTheme(this);
		
		res=getResources();
		setContentView(R.layout.main);
		
		setTitle(Main.title+res.getString(R.string.main));
		
		btnTransactions=(Button) findViewById(R.id.btnTransactions);
		btnTransactions.setOnClickListener(this);
		
		btnAccounts=(Button) findViewById(R.id.btnAccounts);
		btnAccounts.setOnClickListener(this);
		
		btnReminders=(Button) findViewById(R.id.btnReminders);
		btnReminders.setOnClickListener(this);

		btnTotals=(Button) findViewById(R.id.btnTotals);
		btnTotals.setOnClickListener(this);

		btnPayees=(Button) findViewById(R.id.btnPayees);
		btnPayees.setOnClickListener(this);

		btnPayers=(Button) findViewById(R.id.btnPayers);
		btnPayers.setOnClickListener(this);

		btnClasses=(Button) findViewById(R.id.btnClasses);
		btnClasses.setOnClickListener(this);

		btnCategories=(Button) findViewById(R.id.btnCategories);
		btnCategories.setOnClickListener(this);

		btnBudgets=(Button) findViewById(R.id.btnBudgets);
		btnBudgets.setOnClickListener(this);
		
		btnCurrencies=(Button) findViewById(R.id.btnCurrencies);
		// The layout may not contain a currencies button, so it is null-checked here and again in
		// setSizes. The other buttons are dereferenced directly and must exist in R.layout.main.
		if(btnCurrencies!=null) btnCurrencies.setOnClickListener(this);

		txtSearch=(EditText) findViewById(R.id.searchText);
		// Puts the last search text back in the field, so the filter survives recreate() and
		// returning to this screen.
		txtSearch.setText(Main.searchText);

		refresh();
		// Must run after setContentView, because it writes into the layout params of the inflated
		// buttons.
		setSizes();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Settings are saved on both pause and stop, so they are written even if the process is
		// killed after onPause.
		Main.main.setSettings();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Main.main.setSettings();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0,MENU_HELP,0,R.string.help).setShortcut('1','h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0,MENU_SETTINGS,0,R.string.settings).setShortcut('2','s').setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0,MENU_IMPORT,0,R.string.importItems).setShortcut('3','i').setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0,MENU_EXPORT,0,R.string.exportItems).setShortcut('4','e').setIcon(android.R.drawable.ic_menu_save);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case MENU_HELP:
				Main.showHelp(this,"ActMain");
				break;

			case MENU_IMPORT:
				Intent importIntent=new Intent();
				importIntent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActImport");
				// Import, export and settings all use request code 1. onActivityResult does not
				// check for that code and reacts only to their result codes.
				startActivityForResult(importIntent,1);
				break;

			case MENU_EXPORT:
				Intent exportIntent=new Intent();
				exportIntent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActExport");
				startActivityForResult(exportIntent,1);
				break;
				
			case MENU_SETTINGS:
				Intent settingsIntent=new Intent();
				settingsIntent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActSettings");
				startActivityForResult(settingsIntent,1);
				break;
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		// The search text is normalised on every click, whichever button was pressed. For example,
		// "  Rent " becomes "rent" and searchTitle becomes " [rent]", while a blank field clears
		// both to "".
		Main.searchText=txtSearch.getText().toString().trim().toLowerCase();
		if(Main.searchText.length()>0)
			Main.searchTitle=" ["+Main.searchText+"]";
		else Main.searchTitle="";

		// Views are matched by reference against the stored button fields. A null btnCurrencies
		// never matches a real view.
		if(view==btnTransactions)
		{
			Intent intent=new Intent(Intent.ACTION_MAIN);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActTransactions");
			startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
		}
		else if(view==btnAccounts)
		{
			intent=new Intent(Intent.ACTION_MAIN);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActAccounts");
			startActivityForResult(intent,Main.REQUEST_CODE_ACCOUNT);
		}
		else if(view==btnTotals)
		{
			Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActTotals");
			startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
		}
		else if(view==btnReminders)
		{
			Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActReminders");
			startActivityForResult(intent,Main.REQUEST_CODE_REMINDER);
		}
		else if(view==btnPayees)
		{
			intent=new Intent(Intent.ACTION_VIEW);
			// ActPayees serves both lists, and the "type" extra selects which one: 1 for payees, 2
			// for payers. This matches the type values that ActPayee uses.
			intent.putExtra("type",1);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActPayees");
			startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
		}
		else if(view==btnPayers)
		{
			intent=new Intent(Intent.ACTION_VIEW);
			intent.putExtra("type",2);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActPayees");
			startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
		}
		else if(view==btnClasses)
		{
			intent=new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActTargets");
			startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
		}
		else if(view==btnCategories)
		{
			intent=new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActCategories");
			startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
		}
		else if(view==btnBudgets)
		{
			intent=new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActBudgets");
			startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
		}
		else if(view==btnCurrencies)
		{
			intent=new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActCurrencies");
			startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		// Main.RESULT_EXIT from any child screen ends the whole app. It is checked before the
		// request code, so it always takes priority.
		if(resultCode==Main.RESULT_EXIT)
		{
			finish();
			System.exit(0);
		}
		// Main.REQUEST_CODE_REMINDER is used only by the reminders screen, which refreshes on any
		// result. For other screens, Main.RESULT_REFRESH reapplies the colours and rebuilds this
		// activity.
		if(requestCode==Main.REQUEST_CODE_REMINDER)
			refresh();
		else if(resultCode==Main.RESULT_REFRESH)
		{
			Main.setColors();
			recreate();
		}
	}

	public void refresh()
	{
	}

	/**
	 * The buttons are laid out as a grid of equal cells, each reduced by Main.dip5 for spacing. In
	 * landscape there are 3 columns and 4 rows, in portrait 2 columns and 6 rows. For example, a
	 * 1080x1920 portrait screen gives 540-dip5 by 320-dip5.
	 */
	public void setSizes()
	{
		int itemWidth;
		int itemHeight;

		Display display=getWindowManager().getDefaultDisplay();
		// The screen size is also stored in shared Main fields, where other code can read it.
		Main.screenHeight=display.getHeight();
		Main.screenWidth=display.getWidth();
		
		if(Main.screenWidth>Main.screenHeight)
		{
			itemWidth=Main.screenWidth/3-Main.dip5;
			itemHeight=Main.screenHeight/4-Main.dip5;
		}
		else
		{
			itemWidth=Main.screenWidth/2-Main.dip5;
			itemHeight=Main.screenHeight/6-Main.dip5;
		}
		
		// The params are changed in place. Because this runs from onCreate before the first layout
		// pass, the new sizes are picked up without calling requestLayout.
		btnTransactions.getLayoutParams().height=itemHeight;
		btnTransactions.getLayoutParams().width=itemWidth;

		btnAccounts.getLayoutParams().height=itemHeight;
		btnAccounts.getLayoutParams().width=itemWidth;

		btnReminders.getLayoutParams().height=itemHeight;
		btnReminders.getLayoutParams().width=itemWidth;

		btnTotals.getLayoutParams().height=itemHeight;
		btnTotals.getLayoutParams().width=itemWidth;

		btnPayees.getLayoutParams().height=itemHeight;
		btnPayees.getLayoutParams().width=itemWidth;
		
		btnPayers.getLayoutParams().height=itemHeight;
		btnPayers.getLayoutParams().width=itemWidth;

		btnClasses.getLayoutParams().height=itemHeight;
		btnClasses.getLayoutParams().width=itemWidth;
		
		btnCategories.getLayoutParams().height=itemHeight;
		btnCategories.getLayoutParams().width=itemWidth;

		btnBudgets.getLayoutParams().height=itemHeight;
		btnBudgets.getLayoutParams().width=itemWidth;

		if(btnCurrencies!=null)
		{
			btnCurrencies.getLayoutParams().height=itemHeight;
			btnCurrencies.getLayoutParams().width=itemWidth;
		}
	}
}

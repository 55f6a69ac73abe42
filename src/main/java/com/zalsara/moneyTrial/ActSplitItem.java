package com.zalsara.moneyTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edit split item: one line of a split with class, category and subcategory.
 */
@SuppressWarnings("deprecation")
public class ActSplitItem extends Activity implements View.OnClickListener,DialogInterface.OnClickListener
{
	private static final int MENU_HELP=Menu.FIRST;
	private static final int MENU_DELETE=Menu.FIRST+1;

	private Intent intent;
	private EditText txtReasonItem,txtAmount,txtNote;
	private TextView lblReason,lblPayee;
	private Button cmdOk,cmdCancel,cmdTarget,cmdCategory,cmdSubcategory,cmdReason,cmdPayee;
	private Resources res;
	private DialogInterface dlgDelete;

	private DatSplitItem datSplitItem;
	// Set while the fields of datSplitItem hold an update that failed, so OK tries it again.
	private boolean unsaved;
	/**
	 * At 0 or above, this is the index of the entry in Main.listSplitItem being edited in memory.
	 * -1 means a database split item.
	 */
	private int listPos=-1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Main.setTheme(this);

		intent=getIntent();
		res=getResources();

		String action=intent.getAction();

		listPos=intent.getIntExtra("listPos",-1);
		// As in ActSplitTransfer: the live list object in list mode, the intent's copy for
		// placeholders and database items.
		if(listPos>=0) datSplitItem=Main.listSplitItem.elementAt(listPos);
		if(listPos<0 || datSplitItem.rowid<0) datSplitItem=(DatSplitItem)intent.getSerializableExtra("datSplitItem");
		if(datSplitItem==null) {setResult(Main.RESULT_NOTFOUND); finish(); return;}

		if(action.equals(Intent.ACTION_INSERT))
			setTitle(Main.title+res.getString(R.string.newSplitItem));

		else setTitle(Main.title+res.getString(R.string.editSplitItem));

		setContentView(R.layout.edit_split_item);

		lblPayee=(TextView)findViewById(R.id.labelPayee);
		lblReason=(TextView)findViewById(R.id.labelReason);
		cmdPayee=(Button)findViewById(R.id.textPayee);
		cmdReason=(Button)findViewById(R.id.textReason);
		cmdPayee.setText(datSplitItem.payee);
		cmdReason.setText(datSplitItem.reason);

		// Payee and reason are picked only for database items; list entries take their item's.
		if(listPos<0)
		{
			cmdPayee.setOnClickListener(this);
			cmdReason.setOnClickListener(this);
			// income type shows payer label
			if(datSplitItem.type==DatItem.TYPE_INCOME) lblPayee.setText(res.getString(R.string.payer));
		}

		else
		{
			lblPayee.setVisibility(View.GONE);
			lblReason.setVisibility(View.GONE);
			cmdPayee.setVisibility(View.GONE);
			cmdReason.setVisibility(View.GONE);
		}

		txtReasonItem=(EditText)findViewById(R.id.textReasonItem);
		txtReasonItem.setText(datSplitItem.reasonItem);

		cmdTarget=(Button)findViewById(R.id.textTarget);
		cmdTarget.setText(datSplitItem.target);
		cmdTarget.setOnClickListener(this);

		cmdCategory=(Button)findViewById(R.id.textCategory);
		cmdCategory.setText(datSplitItem.category);
		cmdCategory.setOnClickListener(this);

		cmdSubcategory=(Button)findViewById(R.id.textSubcategory);
		cmdSubcategory.setText(datSplitItem.subcategory);
		cmdSubcategory.setOnClickListener(this);

		txtAmount=(EditText)findViewById(R.id.textAmount);
		txtAmount.setText(datSplitItem.amount==0 ? "" : Format.formatDecimal(datSplitItem.amount,Main.datCurrencyAccount.scale));
		txtAmount.setKeyListener(InputDecimal.getInstance());

		txtNote=(EditText)findViewById(R.id.textNote);
		txtNote.setText(datSplitItem.note);

		cmdOk=(Button)findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);

		cmdCancel=(Button)findViewById(R.id.buttonCancel);
		cmdCancel.setOnClickListener(this);

		txtAmount.requestFocus();

		// picks made before recreation survive
		if(savedInstanceState!=null)
		{
			cmdTarget.setText(savedInstanceState.getString("target"));
			cmdCategory.setText(savedInstanceState.getString("category"));
			cmdSubcategory.setText(savedInstanceState.getString("subcategory"));
			cmdPayee.setText(savedInstanceState.getString("payee"));
			cmdReason.setText(savedInstanceState.getString("reason"));
		}
	}

	/**
	 * Save current object.
	 * @param outState Bundle to save to.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("target",cmdTarget.getText().toString());
		outState.putString("category",cmdCategory.getText().toString());
		outState.putString("subcategory",cmdSubcategory.getText().toString());
		outState.putString("payee",cmdPayee.getText().toString());
		outState.putString("reason",cmdReason.getText().toString());
	}

	/**
	 * Build option menu.
	 * @param menu Menu to construct.
	 * @return Result.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0,MENU_HELP,0,R.string.help)
		.setShortcut('1','h')
		.setIcon(android.R.drawable.ic_menu_help);

		menu.add(0,MENU_DELETE,0,R.string.removeSplitItem)
		.setShortcut('2','s')
		.setIcon(android.R.drawable.ic_menu_delete);

		return true;
	}

	/**
	 * Handle option events.
	 * @param item Selected menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case MENU_HELP:
				Main.showHelp(this,"ActSplitItem");
				break;

			case MENU_DELETE:
				dlgDelete=
				new AlertDialog.Builder(this)
				  .setTitle(res.getString(R.string.deleteConfirmationTitle)+
				  		" "+datSplitItem.reason)
				  .setIcon(android.R.drawable.ic_dialog_alert)
				  .setMessage(R.string.deleteConfirmationSplitItem)
				  .setNegativeButton(R.string.noButton,null)
				  .setPositiveButton(R.string.yesButton,this)
				  .setCancelable(false)
				  .show();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handle key events.
	 * @param keyCode Key pressed.
	 * @param event Event info.
	 * @return Key used.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// back key saves like the OK button
		if(keyCode==KeyEvent.KEYCODE_BACK) {onClick(cmdOk); return true;}
		return super.onKeyDown(keyCode,event);
	}

	/**
	 * Event occured due to item pressed.
	 * @param dlg Dialog causing click.
	 * @param which Click ID.
	 */
	@Override
	public void onClick(DialogInterface dlg,int which)
	{
		if(dlg==dlgDelete)
		{
			// Only list mode keeps the total here, and there the database is never touched.
			if(listPos>=0)
			{
				Main.totalSplit-=datSplitItem.amount;
				if(datSplitItem.rowid>=0) Main.listSplitItem.remove(listPos);
			}

			else if(Main.db.deleteSplitItem(datSplitItem)!=0)
			{
				Main.showMessage(this,R.string.errorDb,R.string.msgRemoveSplitItem);
				return;
			}

			// RESULT_CANCELED still makes ActSplitItems refresh.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Process click events for buttons.
	 * @param v Button clicked.
	 */
	@Override
	public void onClick(View v)
	{
		if(v==cmdOk)
		{
			String reasonItem=txtReasonItem.getText().toString().trim();
			String reason=cmdReason.getText().toString().trim();
			String payee=cmdPayee.getText().toString().trim();
			String target=cmdTarget.getText().toString().trim();
			String category=cmdCategory.getText().toString().trim();
			String subcategory=cmdSubcategory.getText().toString().trim();
			String note=txtNote.getText().toString().trim();
			long amount=0;

			String amountText=txtAmount.getText().toString().trim();
			// An empty field leaves amount at 0, which is rejected below. Text that Format.parseDecimal
			// cannot read, such as "-", throws and is marked Long.MAX_VALUE for the check below.
			try
			{
				if(amountText.length()>0) amount=Format.parseDecimal(amountText,Main.datCurrencyAccount.scale);
			}
			catch(NumberFormatException e)
			{
				amount=Long.MAX_VALUE;
			}

			// An empty class would make the line a transfer.
			if(target.length()==0)
			{
				Toast.makeText(this,R.string.msgTarget,Toast.LENGTH_LONG).show();
				cmdTarget.requestFocus();
				return;
			}

			if(category.length()==0)
			{
				Toast.makeText(this,R.string.msgCategory,Toast.LENGTH_LONG).show();
				cmdCategory.requestFocus();
				return;
			}

			if(amount==0)
			{
				Toast.makeText(this,R.string.msgAmount,Toast.LENGTH_LONG).show();
				txtAmount.requestFocus();
				return;
			}

			else if(amount==Long.MAX_VALUE)
			{
				Toast.makeText(this,R.string.msgAmountInvalid,Toast.LENGTH_LONG).show();
				txtAmount.requestFocus();
				return;
			}

			int result;
			int toastText=0;

			// A negative rowid means a new entry; anything else is an update.
			if(datSplitItem.rowid<0)
			{
				datSplitItem.payee=payee;
				datSplitItem.reason=reason;
				datSplitItem.reasonItem=reasonItem;
				datSplitItem.target=target;
				datSplitItem.category=category;
				datSplitItem.subcategory=subcategory;
				datSplitItem.note=note;
				datSplitItem.amount=amount;

				// list entries are only stored when marked with rowid -1
				if(listPos<0 || datSplitItem.rowid==-1)
					result=Main.db.insertSplitItem(datSplitItem);
				else result=0;

				if(listPos>=0)
				{
					// inserted in front of the placeholder; rowid 0 marks an in-memory entry
					Main.listSplitItem.add(listPos,datSplitItem);
					datSplitItem.rowid=0;
					Main.totalSplit+=datSplitItem.amount;
					result=0;
				}

				Main.changed=true;
				toastText=R.string.msgSplitItemInserted;
			}

			else
			{
				if(!unsaved && datSplitItem.payee.equals(payee) &&
					datSplitItem.reason.equals(reason) &&
					datSplitItem.reasonItem.equals(reasonItem) &&
					datSplitItem.target.equals(target) &&
					datSplitItem.category.equals(category) &&
					datSplitItem.subcategory.equals(subcategory) &&
					datSplitItem.note.equals(note) &&
					datSplitItem.amount==amount) result=0;

				else
				{
					if(listPos>=0) Main.totalSplit+=(amount-datSplitItem.amount);

					datSplitItem.payee=payee;
					datSplitItem.reason=reason;
					datSplitItem.reasonItem=reasonItem;
					datSplitItem.target=target;
					datSplitItem.category=category;
					datSplitItem.subcategory=subcategory;
					datSplitItem.note=note;
					datSplitItem.amount=amount;

					// In-memory entries (rowid 0) are changed only in the list.
					if(listPos<0 || datSplitItem.rowid>0)
						result=Main.db.updateSplitItem(datSplitItem);
					else result=0;
					unsaved=result!=0;

					Main.changed=true;
					toastText=R.string.msgSplitItemUpdated;
				}
			}

			// 0 = success, 1 = save failed, 2 = database full
			switch(result)
			{
				case 0: if(toastText>0) Toast.makeText(this,toastText,Toast.LENGTH_SHORT).show();
						intent.putExtra("datSplitItem",datSplitItem);
						setResult(RESULT_OK,intent); finish(); break;

				case 1:
						Main.showMessage(this,R.string.errorDb,R.string.msgSaveSplitItem); break;

				case 2:
						Main.showMessage(this,R.string.errorDb,R.string.msgDbFull); break;

				default: Main.showMessage(this,
					res.getString(R.string.errorDb),res.getString(R.string.msgDbError)+Database.lastError);
			}
		}

		else if(v==cmdCancel) {setResult(Main.RESULT_NOREFRESH); finish();}

		else if(v==cmdPayee)
		{
			// Request codes as in ActItem: Main.REQUEST_CODE_PAYEE, _REASON, _TARGET (class),
			// _CATEGORY and _SUBCATEGORY.
			Intent intent=new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActPayees");
			intent.putExtra("payee",cmdPayee.getText());
			intent.putExtra("type",datSplitItem.type);
			startActivityForResult(intent,Main.REQUEST_CODE_PAYEE);
		}

		else if(v==cmdReason)
		{
			Intent intent=new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActReasons");
			intent.putExtra("payee",cmdPayee.getText());
			intent.putExtra("type",datSplitItem.type);
			intent.putExtra("reason",cmdReason.getText());
			startActivityForResult(intent,Main.REQUEST_CODE_REASON);
		}

		else if(v==cmdTarget)
		{
			Intent intent=new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActTargets");
			intent.putExtra("target",cmdTarget.getText());
			startActivityForResult(intent,Main.REQUEST_CODE_TARGET);
		}

		else if(v==cmdCategory)
		{
			Intent intent=new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActCategories");
			intent.putExtra("category",cmdCategory.getText());
			intent.putExtra("type",datSplitItem.type);
			startActivityForResult(intent,Main.REQUEST_CODE_CATEGORY);
		}

		else if(v==cmdSubcategory)
		{
			Intent intent=new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActSubcategories");
			intent.putExtra("category",cmdCategory.getText());
			intent.putExtra("subcategory",cmdSubcategory.getText());
			startActivityForResult(intent,Main.REQUEST_CODE_SUBCATEGORY);
		}
	}

	/**
	 * Called when a subactivity returns.
	 * @param requestCode If >=0 was called by StartSubActivityForResult with this code.
	 * @param resultCode Result set by subactivity.
	 * @param data Data if set (in intent).
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);

		// Any other result leaves the button texts as they were.
		if(resultCode==RESULT_OK)
		{
			if(requestCode==Main.REQUEST_CODE_PAYEE)
			{
				DatPayee datPayee=(DatPayee)data.getSerializableExtra("datPayee");
				if(datPayee!=null) cmdPayee.setText(datPayee.payee);
			}

			else if(requestCode==Main.REQUEST_CODE_REASON)
			{
				DatReason datReason=(DatReason)data.getSerializableExtra("datReason");
				if(datReason!=null) cmdReason.setText(datReason.reason);
			}

			else if(requestCode==Main.REQUEST_CODE_TARGET)
			{
				DatTarget datTarget=(DatTarget)data.getSerializableExtra("datTarget");
				if(datTarget!=null)
				{
					cmdTarget.setText(datTarget.target);
					// A new line takes the class's recent category and its recent subcategory.
					if(datSplitItem.rowid<0)
					{
						cmdCategory.setText(datTarget.recentCategory);
						DatCategory datCategory=Main.db.getCategory(datTarget.recentCategory);
						cmdSubcategory.setText(datCategory!=null ? datCategory.recentSubcategory : "");
					}
				}
			}

			else if(requestCode==Main.REQUEST_CODE_CATEGORY)
			{
				DatCategory datCategory=(DatCategory)data.getSerializableExtra("datCategory");
				if(datCategory!=null)
				{
					cmdCategory.setText(datCategory.category);
					if(datSplitItem.rowid<0) cmdSubcategory.setText(datCategory.recentSubcategory);
				}
			}

			else if(requestCode==Main.REQUEST_CODE_SUBCATEGORY)
			{
				DatSubcategory datSubcategory=(DatSubcategory)data.getSerializableExtra("datSubcategory");
				if(datSubcategory!=null) cmdSubcategory.setText(datSubcategory.subcategory);
			}
		}
	}
}

// EOF

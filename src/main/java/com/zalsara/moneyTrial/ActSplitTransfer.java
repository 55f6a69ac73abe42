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
 * Edit split transfer.
 */
@SuppressWarnings("deprecation")
public class ActSplitTransfer extends Activity implements View.OnClickListener,DialogInterface.OnClickListener
{
	private static final int MENU_HELP=Menu.FIRST;
	private static final int MENU_DELETE=Menu.FIRST+1;

	private Intent intent;
	private EditText txtReasonItem,txtAmount,txtNote;
	private TextView lblReason,lblPayee;
	private Button cmdOk,cmdCancel,cmdAccount,cmdReason,cmdPayee;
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
		// In list mode the live list object is edited directly. Placeholders and database items
		// use the copy carried in the intent instead.
		if(listPos>=0) datSplitItem=Main.listSplitItem.elementAt(listPos);
		if(listPos<0 || datSplitItem.rowid<0) datSplitItem=(DatSplitItem)intent.getSerializableExtra("datSplitItem");
		// RESULT_NOTFOUND is neither OK nor CANCELED, so the calling list does not refresh.
		if(datSplitItem==null) {setResult(Main.RESULT_NOTFOUND); finish(); return;}

		if(action.equals(Intent.ACTION_INSERT))
			setTitle(Main.title+res.getString(R.string.newSplitItem));

		else setTitle(Main.title+res.getString(R.string.editSplitItem));

		setContentView(R.layout.edit_split_transfer);

		lblPayee=(TextView)findViewById(R.id.labelPayee);
		lblReason=(TextView)findViewById(R.id.labelReason);
		cmdPayee=(Button)findViewById(R.id.textPayee);
		cmdReason=(Button)findViewById(R.id.textReason);
		cmdPayee.setText(datSplitItem.payee);
		cmdReason.setText(datSplitItem.reason);

		// Payee and reason can be picked only for database items. List entries inherit them from
		// their owning item, so the fields are hidden.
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

		cmdAccount=(Button)findViewById(R.id.textAccount);
		cmdAccount.setText(datSplitItem.subcategory);
		cmdAccount.setOnClickListener(this);

		txtAmount=(EditText)findViewById(R.id.textAmount);
	    // Zero is shown as an empty field. OK rejects a zero amount anyway.
	    txtAmount.setText(datSplitItem.amount==0 ? "" : Format.formatDecimal(datSplitItem.amount,Main.datCurrencyAccount.scale));
	    txtAmount.setKeyListener(InputDecimal.getInstance());

	    txtNote=(EditText)findViewById(R.id.textNote);
	    txtNote.setText(datSplitItem.note);

		cmdOk=(Button)findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);

		cmdCancel=(Button)findViewById(R.id.buttonCancel);
		cmdCancel.setOnClickListener(this);

		txtAmount.requestFocus();

	    // The button texts are restored from the keys written in onSaveInstanceState, so picks
	    // made before recreation survive.
	    if(savedInstanceState!=null)
	    {
	    	cmdAccount.setText(savedInstanceState.getString("account"));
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

		outState.putString("account",cmdAccount.getText().toString());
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
				Main.showHelp(this,"ActSplitTransfer");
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

			// RESULT_CANCELED still makes ActSplitItems refresh, so the deletion shows at once.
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
			String account=cmdAccount.getText().toString().trim();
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

			if(account.length()==0)
			{
	    		Toast.makeText(this,R.string.msgAccount,Toast.LENGTH_LONG).show();
	    		cmdAccount.requestFocus();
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
				// Transfers always use the transfer category, and the chosen account is stored as
				// the subcategory.
				datSplitItem.category=res.getString(R.string.transfer);
				datSplitItem.subcategory=account;
				datSplitItem.note=note;
				datSplitItem.amount=amount;

				// list entries are only stored when marked with rowid -1
				if(listPos<0 || datSplitItem.rowid==-1)
					result=Main.db.insertSplitItem(datSplitItem);
				else result=0;

				if(listPos>=0)
				{
					// Inserting at listPos moves the placeholder one row down. rowid 0 then marks
					// an in-memory entry, which later saves never write to the database.
					Main.listSplitItem.add(listPos,datSplitItem);
					datSplitItem.rowid=0;
					Main.totalSplit+=datSplitItem.amount;
					// In list mode the save always counts as successful, whatever the insert
					// returned.
					result=0;
				}

		   		Main.changed=true;
				toastText=R.string.msgSplitItemInserted;
			}

			else
			{
				// With nothing changed, there is no write and no toast (toastText stays 0), but the
				// editor still closes with RESULT_OK.
				if(!unsaved && datSplitItem.payee.equals(payee) &&
					datSplitItem.reason.equals(reason) &&
					datSplitItem.reasonItem.equals(reasonItem) &&
					datSplitItem.subcategory.equals(account) &&
					datSplitItem.note.equals(note) &&
					datSplitItem.amount==amount) result=0;

				else
				{
					// Adjusted by the difference before amount is overwritten. For example, 3000
					// changed to 4500 adds 1500.
					if(listPos>=0) Main.totalSplit+=(amount-datSplitItem.amount);

					datSplitItem.payee=payee;
					datSplitItem.reason=reason;
					datSplitItem.reasonItem=reasonItem;
					datSplitItem.subcategory=account;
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
					 // The saved item goes back to the caller in the result intent.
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
			// Request codes Main.REQUEST_CODE_PAYEE, _REASON and _ACCOUNT are matched in
			// onActivityResult.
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

		else if(v==cmdAccount)
		{
			Intent intent=new Intent(Intent.ACTION_PICK);
			intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActAccounts");
			intent.putExtra("account",cmdAccount.getText());
			startActivityForResult(intent,Main.REQUEST_CODE_ACCOUNT);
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

			else if(requestCode==Main.REQUEST_CODE_ACCOUNT)
			{
				DatAccount datAccount=(DatAccount)data.getSerializableExtra("datAccount");
				if(datAccount!=null) cmdAccount.setText(datAccount.account);
			}
		}
   }
}

// EOF

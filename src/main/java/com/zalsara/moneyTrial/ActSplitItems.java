/*
 * Shows and edits the split items of one transaction, kept in the shared vector Main.listSplitItem
 * with its total in Main.totalSplit. When no datItem is passed, refresh reloads the list from the
 * database for the payee, type and reason extras. When a datItem is passed, the list already in
 * memory is edited in place. Editing is handed to ActSplitItem or ActSplitTransfer through
 * startActivityForResult, and onActivityResult redraws the list. Outside read-only mode, refresh
 * keeps a blank trailing row that starts an insert when clicked.
 */
package com.zalsara.moneyTrial;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

/**
 * Edit splitItem items.
 */
@SuppressWarnings("deprecation")
public class ActSplitItems extends ListActivity implements View.OnClickListener, View.OnCreateContextMenuListener,
		DialogInterface.OnClickListener 
{
	private static final int MENU_HELP=Menu.FIRST;
	private static final int MENU_NEW=Menu.FIRST+1;

   /**
    * These context-menu ids reuse the values of the options-menu ids above; they never clash
    * because each menu is dispatched in its own callback.
    */
   private static final int MENU_ITEM_VIEW = Menu.FIRST;
   private static final int MENU_ITEM_EDIT = Menu.FIRST + 1;
   private static final int MENU_ITEM_DELETE = Menu.FIRST + 2;
     
	private LayoutInflater mInflater;
   private ListView mList;
    private ItemListAdapter mAdapter;
	/**
	 * Index of the row last opened or long-pressed, starting at 0; refresh restores the selection
	 * to it only while it is still inside the list.
	 */
	private int position;

	/**
	 * Null means the list comes from the database; non-null means the in-memory list is edited and
	 * the editors get a listPos into it.
	 */
	private DatItem datItem=null;
	private DatSplitItem datSplitItem;
	private String action;

	private Intent intent;
	private Resources res;
	private DialogInterface dlgDelete;
	private Button cmdItem,cmdDone,cmdTransfer;
   private String payee,reason;
   private int type;
   private TextView txtTotal;
	/**
	 * Set by ACTION_VIEW: no edit or delete menu items, no new-item option, no blank row, and
	 * clicking a stored row opens nothing.
	 */
	private boolean readonly=false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Main.setTheme(this);

   	intent=getIntent();
   	action=intent.getAction();
   	res=getResources();

   	payee=intent.getStringExtra("payee");
   	reason=intent.getStringExtra("reason");
   	type=intent.getIntExtra("type",0);

      datItem=(DatItem)intent.getSerializableExtra("datItem");

      if(action.equals(Intent.ACTION_VIEW)) readonly=true;

      // The memorized title is used exactly when datItem is null, that is, in database mode.
      setTitle(Main.title+res.getString(datItem==null ? R.string.splitItemsMemorized : R.string.splitItems));
      setContentView(R.layout.list_split);

      mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mList=(ListView)findViewById(android.R.id.list);
      mList.setFocusable(true);
      mList.setOnCreateContextMenuListener(this);

      cmdItem=(Button)findViewById(R.id.item);
      cmdItem.setOnClickListener(this);

      cmdDone=(Button)findViewById(R.id.done);
      cmdDone.setOnClickListener(this);

      cmdTransfer=(Button)findViewById(R.id.transfer);
      cmdTransfer.setOnClickListener(this);

		// income type: no transfers
		if(type==DatItem.TYPE_INCOME)
		{
      	cmdItem.setText(R.string.newIncome);
      	cmdTransfer.setVisibility(View.GONE);
		}

   	TextView txtPayee=(TextView)findViewById(R.id.name);
   	// Database mode names the payee and reason in the header; in-memory mode shows only the total
   	// label.
   	if(datItem==null) txtPayee.setText(payee+" - "+reason);
   	else txtPayee.setText(res.getString(R.string.total));

   	txtTotal=(TextView)findViewById(R.id.total);

      refresh();
	}

	/**
	 * Show the list contents.
	 */
	public void refresh()
	{
		// Only database mode reloads here; in-memory mode shows whatever the editors last left in
		// Main.listSplitItem.
		if(datItem==null)
		{
      	Main.listSplitItem=Main.db.getSplitItems(payee,type,reason);
		}

		// A missing list becomes an empty vector with a zero total, so size() and lastElement()
		// below always have a list to work on.
		if(Main.listSplitItem==null)
		{
			Main.totalSplit=0;
			Main.listSplitItem=new Vector<DatSplitItem>();
		}

   	// This method zeroes the total only when no list exists; otherwise it shows Main.totalSplit as
   	// other code left it.
   	txtTotal.setText(Format.formatDecimal(Main.totalSplit,Main.datCurrencyAccount.scale));

		// Appends a blank row only when the list is empty or its last amount is nonzero. For
		// example, [12.00] gains a blank row, but [12.00, blank] does not, so repeated refreshes
		// never stack blank rows.
		if(!readonly && (Main.listSplitItem.size()==0 || Main.listSplitItem.lastElement().amount!=0))
		{
			DatSplitItem datSplitItem=new DatSplitItem();
			datSplitItem.reason=res.getString(R.string.newSplitItem2);

			Main.listSplitItem.add(datSplitItem);			
		}

		// Each refresh builds a new adapter over the same shared vector, so rows added by the
		// editors show up.
		mAdapter=new ItemListAdapter(this);
      mList.setAdapter(mAdapter);
      // Guards against a stale index, e.g. position 3 after a delete has shrunk the list to 3
      // rows.
      if(position>=0 && position<Main.listSplitItem.size()) mList.setSelection(position);
    }

	/**
	 * Build context menu.
	 * @param menu Menu to construct.
	 * @param v Menu caller.
	 * @param menuInfo Menu info.
	 */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      AdapterView.AdapterContextMenuInfo info;

      try
      {
         // Any other kind of menu info gives no context menu.
         info=(AdapterView.AdapterContextMenuInfo)menuInfo;
      }
      catch(ClassCastException e) { return; }

      datSplitItem=mAdapter.getItem(info.position);
      if(datSplitItem==null) return;
      // Rows with rowid zero or below get no menu, so only stored rows can be edited or deleted
      // from here.
      if(datSplitItem.rowid<=0) return;

      // Remembers the row so the later edit or delete acts on datSplitItem and the selection comes
      // back after refresh.
      position=info.position;

      menu.setHeaderTitle(datSplitItem.reason);
      if(!readonly)
      {
	      menu.add(0,MENU_ITEM_EDIT,0,R.string.menu_editSplitItem);
	      menu.add(0,MENU_ITEM_DELETE,0,R.string.menu_deleteSplitItem);
      }
   }

	/**
	 * Context menu event.
	 * @param item Item to show menu for.
	 */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
       Intent intent;

        switch(item.getItemId())
        {
          // REQUEST_CODE_EDIT is edit and REQUEST_CODE_INSERT is insert. Either one triggers a
          // refresh in onActivityResult.
          case MENU_ITEM_EDIT:
				// The context edit always opens ActSplitItem, whereas a plain click picks the
				// editor from the target field.
				intent=new Intent(Intent.ACTION_EDIT);
				intent.putExtra("datSplitItem",datSplitItem);
		      intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActSplitItem");
				startActivityForResult(intent,Main.REQUEST_CODE_EDIT);
					break;

			case MENU_ITEM_DELETE:
				// The dialog is kept so onClick(DialogInterface,int) can tell its Yes button from
				// other dialog callbacks.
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
       		// Delete returns at once; edit breaks out and falls through to the superclass call.
       		return true;
        }

		 return super.onContextItemSelected(item);
    }

	/**
	 * Build options menu.
	 * @param menu Menu to construct.
	 */
    @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
       super.onCreateOptionsMenu(menu);

       menu.add(0,MENU_HELP,0,R.string.help)
       .setShortcut('1','h')
       .setIcon(android.R.drawable.ic_menu_help);

		 if(!readonly)
		 {
	       menu.add(0,MENU_NEW,0,R.string.newSplitItem)
   	    .setShortcut('2','n')
    	   .setIcon(android.R.drawable.ic_menu_add);
		}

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
				Main.showHelp(this,"ActSplitItems");
   			break;

   		case MENU_NEW:
				// Unlike addItem, this always uses the activity's payee, reason and type and never
				// passes a listPos, even when datItem is set.
				Intent intent=new Intent(Intent.ACTION_INSERT);
				datSplitItem=new DatSplitItem();
   			datSplitItem.payee=payee;
   			datSplitItem.reason=reason;
   			datSplitItem.type=type;
				intent.putExtra("datSplitItem",datSplitItem);
		      intent.setClassName(getBaseContext(),"com.zalsara.moneyTrial.ActSplitItem");
				startActivityForResult(intent,Main.REQUEST_CODE_INSERT);
   			break;
        }
		
		return super.onOptionsItemSelected(item);
    }

	/**
	 * Handle click events.
	 * @param l List view.
	 * @param v View view.
	 * @param position Position in view.
	 * @param id Id of element clicked on.
	 */
	@Override
	protected void onListItemClick(ListView l,View v,int position,long id)
	{
		datSplitItem=mAdapter.getItem(position);
		if(datSplitItem==null) return;

		// A row with negative rowid, such as the blank row, starts an insert at its own index;
		// this check runs before the readonly test.
		if(datSplitItem.rowid<0) {addItem(position,false); return;}
		this.position=position;

		if(!readonly)
		{
			Intent intent=new Intent(Intent.ACTION_EDIT);
			intent.putExtra("datSplitItem",datSplitItem);
			// Only in-memory mode passes listPos, so the editor changes the shared list entry
			// directly.
			if(datItem!=null) intent.putExtra("listPos",position);
			// An empty target opens the transfer editor, and any other target opens the item
			// editor.
			intent.setClassName(getBaseContext(),datSplitItem.target.length()==0 ?
				"com.zalsara.moneyTrial.ActSplitTransfer" : "com.zalsara.moneyTrial.ActSplitItem");
			startActivityForResult(intent,Main.REQUEST_CODE_EDIT);
		}
	}
	  
	/**
	 * Called upon click event to confirm delete.
	 * @param dlg Dialog.
	 * @param which Button clicked.
	 */
	@Override
	public void onClick(DialogInterface dlg,int which)
	{
		if(dlg==dlgDelete)
		{
			// Any nonzero result from deleteSplitItem is a failure; the list is reloaded only on
			// success.
			if(Main.db.deleteSplitItem(datSplitItem)!=0)
   			 Main.showMessage(this,R.string.errorDb,R.string.msgRemoveSplitItem);

			else refresh();
		}
	}

	/**
	 * Handle transaction button.
	 * @param v View.
	 */
	@Override
	public void onClick(View v)
	{
      // Inserts at the index of the last row. For [a, b, blank], listPos is 2, and
      // ActSplitTransfer in list mode adds the new entry at 2, so the blank row stays last.
      if(v==cmdItem) {addItem(Main.listSplitItem.size()-1,false); return;}
      if(v==cmdTransfer) {addItem(Main.listSplitItem.size()-1,true); return;}
      if(v==cmdDone) {setResult(Activity.RESULT_OK); finish(); return;}
	}
	
	public void addItem(int listPos,boolean transfer)
	{
		intent=new Intent(Intent.ACTION_INSERT);
		datSplitItem=new DatSplitItem();

		// Database mode copies the header fields from the extras; in-memory mode copies them from
		// the parent item.
		if(datItem==null)
		{
   		datSplitItem.payee=payee;
   		datSplitItem.reason=reason;
   		datSplitItem.type=type;
		}

		else
		{
			datSplitItem.payee=datItem.payee;
			datSplitItem.reason=datItem.reason;
			datSplitItem.type=datItem.type;
			// ActSplitTransfer in list mode inserts into the database only when rowid is -1, so -2
			// keeps the entry in memory only. That happens when the parent already has a row id or
			// lacks a payee or reason.
			if(datItem.rowid>=0 || datItem.payee.length()==0 || datItem.reason.length()==0)
				datSplitItem.rowid=-2;

			intent.putExtra("listPos",listPos);
		}

		intent.putExtra("datSplitItem",datSplitItem);
		intent.setClassName(getBaseContext(),transfer ? "com.zalsara.moneyTrial.ActSplitTransfer" :
			"com.zalsara.moneyTrial.ActSplitItem");
		startActivityForResult(intent,Main.REQUEST_CODE_INSERT);
	}

	/**
	 * Called when an activity returns.
	 * @param requestCode If >=0 was called by StartSubActivityForResult with this code.
	 * @param resultCode Result set by subactivity.
	 * @param data Data if set (in intent).
	 */
   @Override
   protected void onActivityResult(int requestCode,int resultCode,Intent data)
   {
		super.onActivityResult(requestCode,resultCode,data);

		// ActSplitTransfer returns RESULT_NOTFOUND for a missing item and RESULT_NOREFRESH for its
		// cancel button. Neither triggers a refresh. A delete returns RESULT_CANCELED and does
		// refresh.
		if(resultCode==Activity.RESULT_OK || resultCode==Activity.RESULT_CANCELED) refresh();
	}

	/**
	 * Handle keypads.
	 * @param keyCode Key pressed.
	 * @param event Event.
	 * @return True is handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// getMatch yields the character from Main.keyChars that this key produces, or 0 when none
		// does.
		char ch=event.getMatch(Main.keyChars);

		if(ch!=0)
		{
			int i=0;
			for(DatSplitItem splitItem:Main.listSplitItem)
			{
				// Selects the first entry whose reason begins with the typed character in lower
				// case; entries with an empty reason are skipped.
				if(splitItem.reason.length()>0 && splitItem.reason.substring(0,1).toLowerCase().charAt(0)==ch)
				{
					mList.setSelection(i);
					break;
				}

				i++;
			}
		}

		else
		if(keyCode==KeyEvent.KEYCODE_DEL)
		{
			// delete key jumps to the last entry
			mList.setSelection(Main.listSplitItem.size()-1);
		}

		// The key is always passed on, so the default list handling also runs after the jump.
		return super.onKeyDown(keyCode,event);
	}

	private final class ItemListAdapter extends ArrayAdapter<DatSplitItem>
	{
		public ItemListAdapter(Context context)
		{
			// The layout id 0 is never used, because getView inflates its own layout.
			super(context,0,Main.listSplitItem);
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			// Reads the shared vector directly; it is the same vector the adapter wraps.
			DatSplitItem splitItem=Main.listSplitItem.elementAt(position);
			// convertView is ignored, so every row is inflated anew and the unused title view is
			// removed.
			ViewGroup v=(ViewGroup)mInflater.inflate(R.layout.item_item,parent,false);
         v.removeView(v.findViewById(R.id.title));

         TextView txtPayee=(TextView)v.findViewById(R.id.payee);
         txtPayee.setText(splitItem.reason);

			// A row with negative rowid shows only its reason text, such as the blank row's label,
			// with an empty amount.
			if(splitItem.rowid<0)
			{
         	v.removeView(v.findViewById(R.id.account));
         	v.removeView(v.findViewById(R.id.category));
         	v.removeView(v.findViewById(R.id.target));
         	v.removeView(v.findViewById(R.id.reason));

				TextView txtAmount=(TextView)v.findViewById(R.id.amount);
				txtAmount.setText("");
			}

			else
			{
				TextView txtAccount=(TextView)v.findViewById(R.id.account);
				// The account column is always left blank for split rows.
				txtAccount.setText("");

				TextView txtCategory=(TextView)v.findViewById(R.id.category);
				txtCategory.setText(splitItem.category+"/"+splitItem.subcategory);

				TextView txtTarget=(TextView)v.findViewById(R.id.target);
				txtTarget.setText(splitItem.target);

				TextView txtReason=(TextView)v.findViewById(R.id.reason);
				txtReason.setText(splitItem.reasonItem);

				TextView txtAmount=(TextView)v.findViewById(R.id.amount);
				txtAmount.setText(Format.formatDecimal(splitItem.amount,Main.datCurrencyAccount.scale));
			}

			return v;
		}
	}
}

// EOF

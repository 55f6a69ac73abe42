/*
 * Robolectric tests for splitting one Transactions entry into lines over classes, categories and
 * accounts, and for memorised splits. Static helpers walk the chain of screens by hand: a parent
 * starts a child for a result, child() takes that request and starts the child from its intent,
 * and handBack() feeds the child's result code and intent back to the parent and then idles the
 * main looper. Pickers are never started; pick() answers their requests straight away with a
 * database row under the expected extra key. The shared array r keeps the entry's request in r[0]
 * and the split list's request in r[1], so save() can unwind both in the right order. Tests check
 * totals, balances and memorised splits through Main.db.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.io.Serializable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 20: split an entry over classes, categories and accounts; memorised splits. */
@RunWith(RobolectricTestRunner.class)
public class SplitsTest {

	/** The Transactions screen from the main menu. */
	private static ActTransactions openTransactions() {
		ActMain main = App.startMain();
		// the search box shows the last search of the process, which filters the lists
		((EditText) main.findViewById(R.id.searchText)).setText("");
		// App.next returns the screen that main started, here Transactions.
		App.click(main, R.id.btnTransactions);
		return App.next(main);
	}

	/** Expense or Income on Transactions; account and payee picked unless the entry has them. */
	private static ActItem newEntry(ActTransactions tr, int button, String payee, ShadowActivity.IntentForResult[] r) {
		App.click(tr, button);
		// A new entry is requested with code 2; child() stores that request in r[0].
		ActItem item = child(tr, 2, r);
		// A blank payee means the editor opened empty; a prefilled entry keeps its payee and
		// account untouched.
		if (App.text(item, R.id.textPayee).length() == 0) {
			// Payees are looked up by type, so the Income button must fetch an income payee.
			int type = button == R.id.income ? DatItem.TYPE_INCOME : DatItem.TYPE_EXPENSE;
			// Request codes 5 and 6 are the account and payee pickers.
			pick(item, R.id.textAccount, 5, "datAccount", Main.db.getAccount("Cash"));
			pick(item, R.id.textPayee, 6, "datPayee", Main.db.getPayee(payee, type));
		}
		return item;
	}

	/** Starts the screen that `from` started for a result, checking its request code. */
	private static <T extends Activity> T child(Activity from, int requestCode, ShadowActivity.IntentForResult[] request) {
		// Writes only element 0 of the caller's array, so each caller decides which request it
		// keeps there.
		request[0] = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(requestCode, request[0].requestCode);
		return App.start(request[0].intent);
	}

	private static void handBack(Activity to, Activity child, ShadowActivity.IntentForResult request) {
		// The child must already have finished, as it does after OK or Cancel, before its result
		// is delivered.
		assertTrue(child.isFinishing());
		shadowOf(to).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Idling runs work the parent posts while handling the result, such as refreshing its
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a picker button and hands back what the picker returns under that key. */
	private static void pick(Activity a, int button, int requestCode, String key, Serializable picked) {
		App.click(a, button);
		// The picker is only requested, never started; its answer is a RESULT_OK intent holding
		// the picked row.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, r.requestCode);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(key, picked));
	}

	/** The entry's Split button; its request is kept in request[1]. */
	private static ActSplitItems openSplit(ActItem item, ShadowActivity.IntentForResult[] request) {
		// The split list is requested with code 12, and its request goes to r[1] so that save()
		// can find it.
		App.click(item, R.id.buttonSplit);
		request[1] = shadowOf(item).getNextStartedActivityForResult();
		assertEquals(12, request[1].requestCode);
		return App.start(request[1].intent);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Adds a line with a class through the list's item button; the class names the line. */
	private static void addLine(ActSplitItems list, String target, String category, String subcategory, String amount) {
		// A local array, so the entry's requests in the caller's r are left alone.
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		App.click(list, R.id.item);
		// A new line is requested with code 2; editing an existing line uses code 1 instead.
		ActSplitItem line = child(list, 2, r);
		// The line's text is set to the class name, and that text is the key of a memorised line.
		type(line, R.id.textReasonItem, target);
		// Codes 8, 9 and 10 are the class, category and subcategory pickers.
		pick(line, R.id.textTarget, 8, "datTarget", Main.db.getTarget(target));
		pick(line, R.id.textCategory, 9, "datCategory", Main.db.getCategory(category));
		pick(line, R.id.textSubcategory, 10, "datSubcategory", Main.db.getSubcategory(category, subcategory));
		type(line, R.id.textAmount, amount);
		App.click(line, R.id.buttonOk);
		handBack(list, line, r[0]);
	}

	/** Done on the split list, OK on the entry, and its result back to Transactions. */
	private static void save(ActTransactions tr, ActItem item, ActSplitItems list, ShadowActivity.IntentForResult[] r) {
		// The order matters: the list's result goes to the entry through r[1] first, then the
		// entry's result goes to Transactions through r[0].
		App.click(list, R.id.done);
		handBack(item, list, r[1]);
		App.click(item, R.id.buttonOk);
		handBack(tr, item, r[0]);
	}

	/** The split headers among Transactions' rows, newest first. */
	private static Vector<Integer> headers(ActTransactions tr) {
		Vector<Integer> rows = new Vector<Integer>();
		ListView view = tr.getListView();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object o = view.getAdapter().getItem(i);
			// Only header rows with a nonzero account amount count; adapter items that are not
			// DatItem are skipped.
			if (o instanceof DatItem && ((DatItem) o).amountAccount != 0 && ((DatItem) o).isSplitItemsHeader())
				rows.add(i);
		}
		return rows;
	}

	private static long expense(String target) {
		// Amounts are in hundredths, so 30.00 reads as 3000.
		return Main.db.getTotals(0, 0, target).firstElement().totalExpense;
	}

	@Test
	public void expenseSplitOverTwoClassesIsStoredAndCounted() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[2];
		ActTransactions tr = openTransactions();
		ActItem item = newEntry(tr, R.id.expense, "Supermarket", r);
		ActSplitItems list = openSplit(item, r);
		addLine(list, "Household", "Food", "Groceries", "30.00");
		addLine(list, "Business", "Food", "Groceries", "12.50");
		// 30.00 plus 12.50 gives 42.50.
		assertEquals("42.50", App.text(list, R.id.total));
		// rows: two lines and the placeholder
		ListView view = list.getListView();
		assertEquals(3, view.getAdapter().getCount());

		// edit the second line: the total follows
		ShadowActivity.IntentForResult[] e = new ShadowActivity.IntentForResult[1];
		// Row 1 is the second line; clicking an existing row opens its editor with request code 1.
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, 1);
		ActSplitItem line = child(list, 1, e);
		assertEquals("Business", App.text(line, R.id.textTarget));
		// A line editor has no payee of its own, so the payee field is hidden.
		assertEquals(View.GONE, line.findViewById(R.id.textPayee).getVisibility());
		type(line, R.id.textAmount, "15.00");
		App.click(line, R.id.buttonOk);
		handBack(list, line, e[0]);
		// 30.00 plus the edited 15.00 gives 45.00.
		assertEquals("45.00", App.text(list, R.id.total));

		// a third line, deleted again from its editor's menu
		addLine(list, "Personal", "Food", "Groceries", "5.00");
		assertEquals("50.00", App.text(list, R.id.total));
		view.performItemClick(view.getAdapter().getView(2, null, view), 2, 2);
		line = child(list, 1, e);
		// Menu item FIRST + 1 deletes the line, and App.confirm answers the confirmation.
		shadowOf(line).clickMenuItem(Menu.FIRST + 1);
		App.confirm();
		handBack(list, line, e[0]);
		assertEquals("45.00", App.text(list, R.id.total));
		// Back to the two lines plus the placeholder.
		assertEquals(3, view.getAdapter().getCount());

		App.click(list, R.id.done);
		handBack(item, list, r[1]);
		assertEquals("45.00", App.text(item, R.id.textAmount));
		assertEquals(item.getString(R.string.splitItems), App.text(item, R.id.buttonSplit));
		App.click(item, R.id.buttonOk);
		handBack(tr, item, r[0]);
		// Only Household and Business are stored; the deleted Personal line leaves no totals.
		assertEquals(3000, expense("Household"));
		assertEquals(1500, expense("Business"));
		assertTrue(Main.db.getTotals(0, 0, "Personal").isEmpty());
		// nothing memorised for a split without a reason
		assertNull(Main.db.getSplitItems("Supermarket", 1, ""));

		// the stored split, viewed read-only from Transactions' context menu
		int row = headers(tr).firstElement();
		// The header row carries the whole 45.00 as 4500.
		assertEquals(4500, ((DatItem) tr.getListView().getAdapter().getItem(row)).amountAccount);
		// Context item FIRST + 2 opens the stored split with request code 12.
		tr.onContextItemSelected(App.contextMenu(tr, tr.getListView(), row).findItem(Menu.FIRST + 2));
		ActSplitItems viewList = child(tr, 12, e);
		view = viewList.getListView();
		// Read-only, the list has its two lines and no placeholder row.
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("45.00", App.text(viewList, R.id.total));
		shadowOf(viewList).clearNextStartedActivities();
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		// Clicking a line while viewing opens no editor.
		assertNull(shadowOf(viewList).getNextStartedActivity());

		// and from the items of a class, which start nothing else
		ActItems items = App.start(new Intent(Intent.ACTION_VIEW).putExtra("target", "Household")
				.setClassName("com.zalsara.moneyTrial", "com.zalsara.moneyTrial.ActItems"));
		// Row 0 of the Household items is the split line; its context item starts ActSplitItems
		// directly.
		items.onContextItemSelected(App.contextMenu(items, items.getListView(), 0).findItem(Menu.FIRST + 2));
		assertEquals("com.zalsara.moneyTrial.ActSplitItems", shadowOf(items).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void memorisedSplitPrefillsTheNextEntry() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[2];
		ActTransactions tr = openTransactions();
		ActItem item = newEntry(tr, R.id.expense, "Supermarket", r);
		// a new reason made in the reason picker
		App.click(item, R.id.textReason);
		ShadowActivity.IntentForResult[] p = new ShadowActivity.IntentForResult[1];
		// Code 7 is the reason picker.
		ActReasons reasons = child(item, 7, p);
		ListView view = reasons.getListView();
		// Row 0 of the reason list opens a dialog for typing a new reason.
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Weekly");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		handBack(item, reasons, p[0]);
		assertEquals("Weekly", App.text(item, R.id.textReason));

		ActSplitItems list = openSplit(item, r);
		// The list's name joins the payee and the reason.
		assertEquals("Supermarket - Weekly", App.text(list, R.id.name));
		addLine(list, "Household", "Food", "Groceries", "20.00");
		addLine(list, "Personal", "Food", "Groceries", "7.00");
		// Lines are memorised as soon as they are added: 20.00 plus 7.00 gives 2700.
		assertEquals(2700, Main.db.getSplitItemsTotal("Supermarket", 1, "Weekly"));
		// a memorised line's text is its key: a second "Personal" line is refused
		App.click(list, R.id.item);
		ActSplitItem line = child(list, 2, p);
		type(line, R.id.textReasonItem, "Personal");
		pick(line, R.id.textTarget, 8, "datTarget", Main.db.getTarget("Business"));
		pick(line, R.id.textCategory, 9, "datCategory", Main.db.getCategory("Food"));
		type(line, R.id.textAmount, "1.00");
		App.click(line, R.id.buttonOk);
		// The editor stays open and shows msgSaveSplitItem.
		assertFalse(line.isFinishing());
		assertEquals(line.getString(R.string.msgSaveSplitItem),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		App.click(line, R.id.buttonCancel);
		// Cancel answers with result code 3, and no third line is memorised.
		assertEquals(3, shadowOf(line).getResultCode());
		assertEquals(2, Main.db.getSplitItems("Supermarket", 1, "Weekly").size());
		save(tr, item, list, r);
		// 2000 is the Household line's 20.00.
		assertEquals(2000, expense("Household"));

		// the next expense starts with the recent payee and reason and their split
		App.click(tr, R.id.expense);
		item = child(tr, 2, r);
		assertEquals("Weekly", App.text(item, R.id.textReason));
		// The amount is prefilled with the memorised total, 27.00.
		assertEquals("27.00", App.text(item, R.id.textAmount));
		assertEquals(item.getString(R.string.splitItems), App.text(item, R.id.buttonSplit));
		App.click(item, R.id.buttonOk);
		handBack(tr, item, r[0]);
		// The second entry adds a second split header.
		assertEquals(2, headers(tr).size());
		// Each entry adds 20.00 to Household: 2000 + 2000.
		assertEquals(4000, expense("Household"));

		// picking the reason in another entry prefills its total as the amount
		App.click(tr, R.id.expense);
		item = child(tr, 2, r);
		// The amount is emptied first so that the prefill from the reason can be seen.
		type(item, R.id.textAmount, "");
		App.click(item, R.id.textReason);
		reasons = child(item, 7, p);
		view = reasons.getListView();
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		handBack(item, reasons, p[0]);
		assertEquals("27.00", App.text(item, R.id.textAmount));
	}

	@Test
	public void splitTransferLineMovesTheOtherAccountsBalance() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[2];
		ActTransactions tr = openTransactions();
		// Balances before the entry, in hundredths.
		long cash = Main.db.getAccount("Cash").balance;
		long savings = Main.db.getAccount("Savings").balance;
		ActItem item = newEntry(tr, R.id.expense, "Landlord", r);
		ActSplitItems list = openSplit(item, r);
		addLine(list, "Household", "Housing", "Rent", "30.00");
		ShadowActivity.IntentForResult[] t = new ShadowActivity.IntentForResult[1];
		App.click(list, R.id.transfer);
		// An account line is requested with the same code 2 as a class line.
		ActSplitTransfer transfer = child(list, 2, t);
		pick(transfer, R.id.textAccount, 5, "datAccount", Main.db.getAccount("Savings"));
		type(transfer, R.id.textAmount, "20.00");
		App.click(transfer, R.id.buttonOk);
		handBack(list, transfer, t[0]);
		// 30.00 for the class line plus 20.00 for the account line.
		assertEquals("50.00", App.text(list, R.id.total));
		save(tr, item, list, r);
		// The whole 50.00 leaves Cash, 20.00 of it reaches Savings, and only the 30.00 counts as
		// Household expense.
		assertEquals(cash - 5000, Main.db.getAccount("Cash").balance);
		assertEquals(savings + 2000, Main.db.getAccount("Savings").balance);
		assertEquals(3000, expense("Household"));
	}

	@Test
	public void incomeSplitListHasNoTransferAndReadsAsIncome() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[2];
		ActTransactions tr = openTransactions();
		App.click(tr, R.id.income);
		ActItem item = child(tr, 2, r);
		ActSplitItems list = openSplit(item, r);
		// For income the new-line button reads as new income and the transfer button is hidden.
		assertEquals(list.getString(R.string.newIncome), App.text(list, R.id.item));
		assertEquals(View.GONE, list.findViewById(R.id.transfer).getVisibility());
	}

	@Test
	public void aKeyJumpsOverLinesOfAnEntryWithoutReason() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[2];
		ActItem item = newEntry(openTransactions(), R.id.expense, "Bakery", r);
		((TextView) item.findViewById(R.id.textReason)).setText("");
		ActSplitItems list = openSplit(item, r);
		addLine(list, "Household", "Food", "Groceries", "3.00");
		list.onKeyDown(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
		// After the key press the list still holds its line and the placeholder.
		assertEquals(2, list.getListView().getCount());
	}

	@Test
	public void aMemorisedLineRenamedOntoAnotherIsRefusedOnEachOk() {
		App.startMain();
		// Two memorised lines under the same payee, type and reason; each insert returns 0.
		for (String text : new String[] { "Bread", "Milk" }) {
			DatSplitItem line = new DatSplitItem();
			line.payee = "Bakery";
			line.type = DatItem.TYPE_EXPENSE;
			line.reason = "Weekly";
			line.reasonItem = text;
			line.target = "Household";
			line.category = "Food";
			line.amount = 100;
			assertEquals(0, Main.db.insertSplitItem(line));
		}
		ActSplitItem editor = App.start(new Intent(Intent.ACTION_EDIT).setClassName("com.zalsara.moneyTrial",
				ActSplitItem.class.getName()).putExtra("datSplitItem", Main.db.getSplitItems("Bakery", 1, "Weekly").lastElement()));
		// Renaming the last line to the other line's text collides with that line's key.
		type(editor, R.id.textReasonItem, "Bread");
		App.click(editor, R.id.buttonOk);
		// A second OK is refused as well, so a first refusal does not let the next OK through.
		App.click(editor, R.id.buttonOk);
		assertFalse(editor.isFinishing());
	}

	@Test
	public void lineEditorRefusesIncompleteLines() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[2];
		ActItem item = newEntry(openTransactions(), R.id.expense, "Bakery", r);
		ActSplitItems list = openSplit(item, r);
		App.click(list, R.id.item);
		ActSplitItem line = child(list, 2, r);
		type(line, R.id.textAmount, "3.00");
		// Without a class, OK shows msgTarget.
		App.click(line, R.id.buttonOk);
		assertEquals(line.getString(R.string.msgTarget), ShadowToast.getTextOfLatestToast());
		pick(line, R.id.textTarget, 8, "datTarget", Main.db.getTarget("Household"));
		// A class alone is still not enough for OK to finish the editor.
		App.click(line, R.id.buttonOk);
		assertFalse(line.isFinishing());
		type(line, R.id.textAmount, "");
		pick(line, R.id.textCategory, 9, "datCategory", Main.db.getCategory("Food"));
		App.click(line, R.id.buttonOk);
		// An empty amount shows msgAmount.
		assertEquals(line.getString(R.string.msgAmount), ShadowToast.getTextOfLatestToast());
		type(line, R.id.textAmount, "-");
		App.click(line, R.id.buttonOk);
		// A bare "-" is not a valid amount.
		assertEquals(line.getString(R.string.msgAmountInvalid), ShadowToast.getTextOfLatestToast());
		assertFalse(line.isFinishing());
		// No refused line reaches the split total.
		assertEquals(0, Main.totalSplit);
		// the account line's editor says the same
		App.click(list, R.id.transfer);
		// The account line's editor reuses r, which holds the list's request again after this
		// call.
		ActSplitTransfer transfer = child(list, 2, r);
		pick(transfer, R.id.textAccount, 5, "datAccount", Main.db.getAccount("Savings"));
		type(transfer, R.id.textAmount, "-");
		App.click(transfer, R.id.buttonOk);
		assertEquals(transfer.getString(R.string.msgAmountInvalid), ShadowToast.getTextOfLatestToast());
		assertFalse(transfer.isFinishing());
	}
}

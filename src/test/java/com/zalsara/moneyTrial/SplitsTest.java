package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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

	/** A new entry as ActTransactions starts it for an account (request 2). */
	private static ActItem newEntry(int type, String payee, String reason) {
		App.startMain();
		DatItem datItem = new DatItem();
		datItem.date = (int) (Format.getDateTimeNow() / 100000000L);
		datItem.account = "Cash";
		datItem.payee = payee;
		datItem.reason = reason;
		datItem.type = type;
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.putExtra("datItem", datItem);
		intent.setClassName("com.zalsara.moneyTrial", "com.zalsara.moneyTrial.ActItem");
		return App.start(intent);
	}

	/** Starts the screen that `from` started for a result, checking its request code. */
	private static <T extends Activity> T child(Activity from, int requestCode, ShadowActivity.IntentForResult[] request) {
		request[0] = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(requestCode, request[0].requestCode);
		return App.start(request[0].intent);
	}

	private static void handBack(Activity to, Activity child, ShadowActivity.IntentForResult request) {
		assertTrue(child.isFinishing());
		shadowOf(to).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a picker button and hands back what the picker returns under that key. */
	private static void pick(Activity a, int button, int requestCode, String key, Serializable picked) {
		App.click(a, button);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, r.requestCode);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(key, picked));
	}

	private static ActSplitItems openSplit(ActItem item, ShadowActivity.IntentForResult[] request) {
		App.click(item, R.id.buttonSplit);
		return child(item, 12, request);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Adds a line with a class through the list's item button; the class names the line. */
	private static void addLine(ActSplitItems list, String target, String category, String subcategory, String amount) {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		App.click(list, R.id.item);
		ActSplitItem line = child(list, 2, r);
		type(line, R.id.textReasonItem, target);
		pick(line, R.id.textTarget, 8, "datTarget", Main.db.getTarget(target));
		pick(line, R.id.textCategory, 9, "datCategory", Main.db.getCategory(category));
		pick(line, R.id.textSubcategory, 10, "datSubcategory", Main.db.getSubcategory(category, subcategory));
		type(line, R.id.textAmount, amount);
		App.click(line, R.id.buttonOk);
		handBack(list, line, r[0]);
	}

	/** Done on the split list, then OK on the entry. */
	private static void save(ActItem item, ActSplitItems list, ShadowActivity.IntentForResult request) {
		App.click(list, R.id.done);
		handBack(item, list, request);
		App.click(item, R.id.buttonOk);
		assertTrue(item.isFinishing());
	}

	private static DatItem header(String account) {
		for (DatItem d : Main.db.getItems(account, 0, 99991231))
			if (d.isSplitItemsHeader())
				return d;
		throw new AssertionError("no split header");
	}

	private static long expense(String target) {
		return Main.db.getTotals(0, 0, target).firstElement().totalExpense;
	}

	@Test
	public void expenseSplitOverTwoClassesIsStoredAndCounted() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		ActItem item = newEntry(DatItem.TYPE_EXPENSE, "Supermarket", "");
		ActSplitItems list = openSplit(item, r);
		addLine(list, "Household", "Food", "Groceries", "30.00");
		addLine(list, "Business", "Food", "Groceries", "12.50");
		assertEquals("42.50", text(list, R.id.total));
		// rows: two lines and the placeholder
		assertEquals(3, list.getListView().getAdapter().getCount());

		// edit the second line: the total follows
		ShadowActivity.IntentForResult[] e = new ShadowActivity.IntentForResult[1];
		ListView view = list.getListView();
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, 1);
		ActSplitItem line = child(list, 1, e);
		assertEquals("Business", text(line, R.id.textTarget));
		assertEquals(View.GONE, line.findViewById(R.id.textPayee).getVisibility());
		type(line, R.id.textAmount, "15.00");
		App.click(line, R.id.buttonOk);
		handBack(list, line, e[0]);
		assertEquals("45.00", text(list, R.id.total));

		// a third line, deleted again from its editor's menu
		addLine(list, "Personal", "Food", "Groceries", "5.00");
		assertEquals("50.00", text(list, R.id.total));
		view.performItemClick(view.getAdapter().getView(2, null, view), 2, 2);
		line = child(list, 1, e);
		shadowOf(line).clickMenuItem(android.view.Menu.FIRST + 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		handBack(list, line, e[0]);
		assertEquals("45.00", text(list, R.id.total));
		assertEquals(3, list.getListView().getAdapter().getCount());

		save(item, list, r[0]);
		assertEquals("45.00", text(item, R.id.textAmount));
		DatItem header = header("Cash");
		assertEquals(4500, header.amountAccount);
		Vector<DatSplitItem> lines = Main.db.getSplitItems(header);
		assertEquals(2, lines.size());
		assertEquals(3000, expense("Household"));
		assertEquals(1500, expense("Business"));
		assertTrue(Main.db.getTotals(0, 0, "Personal").isEmpty());
		// nothing memorised for a list split
		assertNull(Main.db.getSplitItems("Supermarket", 1, ""));

		// viewed read-only as Transactions' context menu opens it
		Main.listSplitItem = Main.db.getSplitItems(header);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.zalsara.moneyTrial", "com.zalsara.moneyTrial.ActSplitItems");
		intent.putExtra("datItem", header);
		ActSplitItems viewList = App.start(intent);
		view = viewList.getListView();
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("45.00", text(viewList, R.id.total));
		shadowOf(viewList).clearNextStartedActivities();
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		assertNull(shadowOf(viewList).getNextStartedActivity());
	}

	@Test
	public void memorisedSplitPrefillsTheNextEntry() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		ActItem item = newEntry(DatItem.TYPE_EXPENSE, "Supermarket", "Weekly");
		// the reason as the reason picker stores it
		DatReason reason = new DatReason();
		reason.payee = "Supermarket";
		reason.type = 1;
		reason.reason = "Weekly";
		assertEquals(0, Main.db.insertReason(reason));
		ActSplitItems list = openSplit(item, r);
		assertEquals("Supermarket - Weekly", text(list, R.id.name));
		addLine(list, "Household", "Food", "Groceries", "20.00");
		addLine(list, "Personal", "Food", "Groceries", "7.00");
		assertEquals(2, Main.db.getSplitItems("Supermarket", 1, "Weekly").size());
		assertEquals(2700, Main.db.getSplitItemsTotal("Supermarket", 1, "Weekly"));
		// a memorised line's text is its key: a second "Personal" line is refused
		App.click(list, R.id.item);
		ActSplitItem line = child(list, 2, new ShadowActivity.IntentForResult[1]);
		type(line, R.id.textReasonItem, "Personal");
		pick(line, R.id.textTarget, 8, "datTarget", Main.db.getTarget("Business"));
		pick(line, R.id.textCategory, 9, "datCategory", Main.db.getCategory("Food"));
		type(line, R.id.textAmount, "1.00");
		App.click(line, R.id.buttonOk);
		assertFalse(line.isFinishing());
		assertEquals(line.getString(R.string.msgSaveSplitItem),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		App.click(line, R.id.buttonCancel);
		assertEquals(2700, Main.db.getSplitItemsTotal("Supermarket", 1, "Weekly"));
		save(item, list, r[0]);
		assertEquals("Weekly", Main.recentReason);

		// the next entry with that payee and reason (the recent ones) starts with the split
		item = newEntry(DatItem.TYPE_EXPENSE, Main.recentPayee, Main.recentReason);
		assertEquals("27.00", text(item, R.id.textAmount));
		assertEquals(item.getString(R.string.splitItems), text(item, R.id.buttonSplit));
		assertEquals("", text(item, R.id.textTarget));
		App.click(item, R.id.buttonOk);
		assertTrue(item.isFinishing());
		assertEquals(2, Main.db.getSplitItems(header("Cash")).size());

		// picking the reason prefills its total as the amount
		item = newEntry(DatItem.TYPE_EXPENSE, "Supermarket", "");
		reason = Main.db.getReason("Supermarket", 1, "Weekly");
		pick(item, R.id.textReason, 7, "datReason", reason);
		assertEquals("27.00", text(item, R.id.textAmount));
		assertEquals(item.getString(R.string.splitItems), text(item, R.id.buttonSplit));
	}

	@Test
	public void splitTransferLineMovesTheOtherAccountsBalance() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		ActItem item = newEntry(DatItem.TYPE_EXPENSE, "Landlord", "");
		long cash = Main.db.getAccount("Cash").balance;
		long savings = Main.db.getAccount("Savings").balance;
		ActSplitItems list = openSplit(item, r);
		addLine(list, "Household", "Housing", "Rent", "30.00");
		ShadowActivity.IntentForResult[] t = new ShadowActivity.IntentForResult[1];
		App.click(list, R.id.transfer);
		ActSplitTransfer transfer = child(list, 2, t);
		pick(transfer, R.id.textAccount, 5, "datAccount", Main.db.getAccount("Savings"));
		type(transfer, R.id.textAmount, "20.00");
		App.click(transfer, R.id.buttonOk);
		handBack(list, transfer, t[0]);
		assertEquals("50.00", text(list, R.id.total));
		save(item, list, r[0]);
		assertEquals(cash - 5000, Main.db.getAccount("Cash").balance);
		assertEquals(savings + 2000, Main.db.getAccount("Savings").balance);
		assertEquals(3000, expense("Household"));
	}

	@Test
	public void incomeSplitListHasNoTransferAndReadsAsIncome() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		ActItem item = newEntry(DatItem.TYPE_INCOME, "Employer", "");
		ActSplitItems list = openSplit(item, r);
		assertEquals(list.getString(R.string.newIncome), text(list, R.id.item));
		assertEquals(View.GONE, list.findViewById(R.id.transfer).getVisibility());
	}

	@Test
	public void lineEditorRefusesIncompleteLinesAndCancels() {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		ActItem item = newEntry(DatItem.TYPE_EXPENSE, "Bakery", "");
		ActSplitItems list = openSplit(item, r);
		App.click(list, R.id.item);
		ActSplitItem line = child(list, 2, r);
		type(line, R.id.textAmount, "3.00");
		App.click(line, R.id.buttonOk);
		assertEquals(line.getString(R.string.msgTarget), ShadowToast.getTextOfLatestToast());
		pick(line, R.id.textTarget, 8, "datTarget", Main.db.getTarget("Household"));
		App.click(line, R.id.buttonOk);
		assertFalse(line.isFinishing());
		type(line, R.id.textAmount, "");
		pick(line, R.id.textCategory, 9, "datCategory", Main.db.getCategory("Food"));
		App.click(line, R.id.buttonOk);
		assertEquals(line.getString(R.string.msgAmount), ShadowToast.getTextOfLatestToast());
		App.click(line, R.id.buttonCancel);
		assertEquals(3, shadowOf(line).getResultCode());
		assertEquals(0, Main.totalSplit);
	}
}

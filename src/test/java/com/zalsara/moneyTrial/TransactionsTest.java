/*
 * Exercises the entry screens reached from ActTransactions: expense and income, transfer, the
 * trial limit at 100 stored items, period navigation in ActItems, input checks and cross-currency
 * rates. `press` starts a child screen and keeps its request in a field, so that `back` can later
 * hand the child's result code and intent to the parent. `pick` stands in for a picker screen by
 * returning RESULT_OK with the chosen Dat object under the extra name the screen reads. The tests
 * check balances in Main.db in hundredths, list texts, toasts and dialogs. The Media provider
 * answers the media store call that the camera button triggers.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 to 19: transactions, expense and income, transfer, trial limit, items of a period. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

	/**
	 * Holds the request from the last `press`. `back` uses it, so `back` must follow the `press`
	 * of the same child; `pick` uses a local request and leaves this one alone.
	 */
	private ShadowActivity.IntentForResult request;

	private static ActTransactions openTransactions() {
		ActMain main = App.startMain();
		// the search box shows the last search of the process, which filters the lists
		((EditText) main.findViewById(R.id.searchText)).setText("");
		App.click(main, R.id.btnTransactions);
		return App.next(main);
	}

	/** Presses the button and starts the screen it asks for, keeping the request. */
	private <T extends Activity> T press(Activity from, int button) {
		// The started screen is cast to whatever the caller assigns it to, so a different screen
		// than expected fails with a ClassCastException.
		App.click(from, button);
		request = shadowOf(from).getNextStartedActivityForResult();
		return App.start(request.intent);
	}

	/** Hands the child's result back to the screen that started it. */
	private void back(Activity from, Activity child) {
		shadowOf(from).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Presses a picker button and hands back what the picker returns. */
	private static void pick(Activity a, int button, String extra, Serializable value) {
		App.click(a, button);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// The result arrives at once and the picker screen itself is never created. The extra name
		// must match the one the entry screen reads.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(extra, value));
	}

	private static void amount(Activity a, String s) {
		((EditText) a.findViewById(R.id.textAmount)).setText(s);
	}

	private static DatCategory category() {
		return Main.db.getCategories(true).firstElement();
	}

	/** ActItem from Expense or Income with every field picked but the amount. */
	private ActItem fill(ActTransactions tr, int button, String payee, int type, String target) {
		// The account is picked first, because picking an account can fill in the payee and other
		// fields from its recent choices. Picking the later fields afterwards makes them stick.
		ActItem item = press(tr, button);
		pick(item, R.id.textAccount, "datAccount", Main.db.getAccount("Cash"));
		pick(item, R.id.textPayee, "datPayee", Main.db.getPayee(payee, type));
		pick(item, R.id.textTarget, "datTarget", Main.db.getTarget(target));
		pick(item, R.id.textCategory, "datCategory", category());
		return item;
	}

	private static String rows(ListActivity a) {
		ListView list = a.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(App.texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	private static long balance(String account) {
		return Main.db.getAccount(account).balance;
	}

	private static int firstOfType(ListActivity a, int type) {
		// Returns the first adapter position whose DatItem has the given type; the caller must
		// know that such an item exists.
		for (int i = 0;; i++)
			if (((DatItem) a.getListView().getAdapter().getItem(i)).type == type)
				return i;
	}

	/** Builds the row's context menu and selects the entry with that id. */
	private static void contextMenu(ListActivity a, int position, int id) {
		a.onContextItemSelected(App.contextMenu(a, a.getListView(), position).findItem(id));
	}

	/**
	 * Stores a 100-hundredths Bakery expense of type 1 on Cash, with the first category, directly
	 * in the database and without any screen.
	 */
	private static DatItem storeExpense(String target, int date) {
		DatItem d = new DatItem();
		d.account = "Cash";
		d.payee = "Bakery";
		d.target = target;
		d.category = category().category;
		d.type = 1;
		d.date = date;
		d.amountAccount = d.amountExpense = 100;
		assertEquals(0, Main.db.insertItems(d, null));
		return d;
	}

	/**
	 * Stands in for the media store: for an app that targets SDK 22 the platform has the camera's
	 * file scanned before the intent leaves, and Robolectric has no media provider.
	 */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Returns a file URI for the path passed in `arg` under EXTRA_STREAM; the other
			// methods give empty answers.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void expenseAndIncomeChangeTheBalanceAndShowInTransactionsAndItems() {
		ActTransactions tr = openTransactions();
		ActItem item = fill(tr, R.id.expense, "Supermarket", 1, "Household");
		// The 12.50 expense takes 1250 from Cash. The 100.00 income added later puts back 10000,
		// which leaves a balance of 8750.
		amount(item, "12.50");
		App.click(item, R.id.buttonOk);
		assertTrue(item.isFinishing());
		back(tr, item);
		// Cash now names Supermarket: picking Cash fills in that payee and its recent choices
		item = press(tr, R.id.expense);
		pick(item, R.id.textPayee, "datPayee", Main.db.getPayee("Bakery", 1));
		pick(item, R.id.textAccount, "datAccount", Main.db.getAccount("Cash"));
		assertEquals("Supermarket", App.text(item, R.id.textPayee));
		assertEquals("Household", App.text(item, R.id.textTarget));
		assertEquals(category().category, App.text(item, R.id.textCategory));
		DatPayee payer = new DatPayee();
		payer.payee = "Employer";
		payer.type = 2;
		Main.db.insertPayee(payer);
		item = fill(tr, R.id.income, "Employer", 2, "Household");
		assertEquals(Main.res.getString(R.string.payer), App.text(item, R.id.labelPayee));
		// the first of this month, through the date dialog
		int first = Main.recentDate / 100 * 100 + 1;
		App.click(item, R.id.textDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof DlgDatePicker);
		picker.updateDate(first / 10000, first / 100 % 100 - 1, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		amount(item, "100");
		App.click(item, R.id.buttonOk);
		back(tr, item);
		// The income is the last Cash item, so its date shows that the picker's choice was stored.
		assertEquals(first, Main.db.getItemsAccount("Cash", null, 0, 99999999).lastElement().date);

		assertEquals(8750, balance("Cash"));
		assertEquals("Cash", App.text(tr, R.id.title));
		assertTrue(App.text(tr, R.id.total), App.text(tr, R.id.total).endsWith("87.50"));
		String rows = rows(tr);
		assertTrue(rows, rows.contains("Supermarket") && rows.contains("Employer") && rows.contains("12.50"));

		// a new expense starts from the recent choices
		item = press(tr, R.id.expense);
		assertEquals("Cash", App.text(item, R.id.textAccount));
		assertEquals("Supermarket", App.text(item, R.id.textPayee));
		assertEquals("Household", App.text(item, R.id.textTarget));
		// the camera gets a file named after the payee
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		App.click(item, R.id.buttonCamera);
		Intent camera = shadowOf(item).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo file name is the payee followed by digits and ".jpg".
		assertTrue(photo.toString(), photo.getLastPathSegment().matches("Supermarket-\\d+\\.jpg"));

		// the account's items, as ActAccounts opens them; delete the expense there
		ActItems items = App.start(new Intent(Intent.ACTION_VIEW).putExtra("account", "Cash")
				.setClassName("com.zalsara.moneyTrial", "com.zalsara.moneyTrial.ActItems"));
		rows = rows(items);
		assertTrue(rows, rows.contains("Supermarket") && rows.contains("Employer"));
		// its green and red balances stay on the theme's background
		assertNull(items.getListView().getAdapter().getView(0, null, items.getListView()).findViewById(R.id.title).getBackground());
		ActTotals.changed = false;
		// Context item `Menu.FIRST + 1` deletes the row once `App.confirm` accepts. This sets
		// `ActTotals.changed` and removes the 1250 expense, so Cash returns to the income's 10000.
		contextMenu(items, firstOfType(items, 1), Menu.FIRST + 1);
		App.confirm();
		assertTrue(ActTotals.changed);
		assertEquals(10000, balance("Cash"));
		assertFalse(rows(items).contains("Supermarket"));
	}

	@Test
	public void headerRowsKeepTheirBalancesAndTextsReadable() {
		ActTransactions tr = openTransactions();
		storeExpense("Household", 20261201);
		// Theme 0 is set and the colours reloaded, then `refresh` redraws the list with them.
		Main.theme = 0;
		Main.setColors();
		tr.refresh();
		View row = tr.getListView().getAdapter().getView(0, null, tr.getListView());
		View screen = tr.getWindow().getDecorView();
		View[] in = {screen, screen, row};
		int[][] texts = {{R.id.title, R.id.total}, {R.id.title2, R.id.total2}, {R.id.date, R.id.total}};
		// Three cases are checked: the title and total of the screen's first header, those of its
		// second header, and the date and total of the first list row. The header is the parent of
		// the first text of each pair.
		for (int i = 0; i < 3; i++) {
			View header = (View) in[i].findViewById(texts[i][0]).getParent();
			// black when not negative, red when negative
			int[] colors = {Main.colorIncome2, Main.colorExpense, ((TextView) in[i].findViewById(texts[i][0])).getCurrentTextColor(),
					((TextView) in[i].findViewById(texts[i][1])).getCurrentTextColor()};
			for (int color : colors)
				assertTrue(i + ": " + Integer.toHexString(color), App.contrast(color, header) >= 3);
		}
	}

	@Test
	public void transferMovesBothBalancesKeepsItsReasonAndIsDeletedAsAPair() {
		ActTransactions tr = openTransactions();
		// A 200.00 transfer takes 20000 from Checking and adds 20000 to Savings, storing two
		// items.
		ActTransfer t = press(tr, R.id.transfer);
		pick(t, R.id.textFrom, "datAccount", Main.db.getAccount("Checking"));
		pick(t, R.id.textTo, "datAccount", Main.db.getAccount("Savings"));
		DatReason reason = new DatReason();
		reason.payee = "Savings";
		reason.reason = "Rent";
		reason.type = DatPayee.TYPE_TRANSFER;
		// The reason is handed back as a DatReason of transfer type, tied to the destination
		// Savings.
		pick(t, R.id.textReason, "datReason", reason);
		amount(t, "200");
		App.click(t, R.id.buttonOk);
		assertTrue(t.isFinishing());
		back(tr, t);
		assertEquals(-20000, balance("Checking"));
		assertEquals(20000, balance("Savings"));
		assertEquals(2, Main.db.getCountItems());

		// the reason is offered again for that destination
		t = press(tr, R.id.transfer);
		pick(t, R.id.textTo, "datAccount", Main.db.getAccount("Savings"));
		// Picking Savings as the destination again fills in the stored reason "Rent".
		assertEquals("Rent", App.text(t, R.id.textReason));

		// deleting the paying side from the list deletes both
		contextMenu(tr, firstOfType(tr, 1), Menu.FIRST + 1);
		App.confirm();
		assertEquals(0, Main.db.getCountItems());
		assertEquals(0, balance("Checking"));
		assertEquals(0, balance("Savings"));
	}

	@Test
	public void periodButtonsChangeTheItemsListed() {
		App.startMain();
		// One expense falls in one month and two in the month after. ActItems opens on the month
		// of the last entry, so it lists two items with a footer total of 2 × −1.00 = −2.00.
		storeExpense("Household", 20240310);
		storeExpense("Household", 20240420);
		storeExpense("Household", 20240421);
		// as ActTargets opens a class's items: the month of the last entry
		ActItems items = App.start(new Intent(Intent.ACTION_VIEW).putExtra("target", "Household")
				.setClassName("com.zalsara.moneyTrial", "com.zalsara.moneyTrial.ActItems"));
		assertEquals(2, items.getListView().getAdapter().getCount());
		assertEquals("2024", App.text(items, R.id.year));
		// the footer's total (rows have a total of their own)
		ViewGroup screen = (ViewGroup) items.getListView().getParent();
		// Child 2 of the list's parent is the footer. Each row also has a `total` view, so the
		// search starts there.
		String total = ((TextView) screen.getChildAt(2).findViewById(R.id.total)).getText().toString();
		assertTrue(total, total.endsWith("-2.00"));
		App.click(items, R.id.previous);
		assertEquals(1, items.getListView().getAdapter().getCount());
		App.click(items, R.id.next);
		assertEquals(2, items.getListView().getAdapter().getCount());
		// month list, entry 1: the whole year
		App.click(items, R.id.month);
		// Month list entry 1 is the whole year, which lists all three items; the next year lists
		// none.
		chooseInList(1);
		assertEquals(3, items.getListView().getAdapter().getCount());
		App.click(items, R.id.next);
		assertEquals(0, items.getListView().getAdapter().getCount());
		// year list, entry 1: all years
		App.click(items, R.id.year);
		// Year list entry 1 covers all years, which brings back all three items.
		chooseInList(1);
		assertEquals(3, items.getListView().getAdapter().getCount());
	}

	private static void chooseInList(int index) {
		// Clicks the given entry of the list in the latest dialog, then idles so the screen has
		// reloaded before it is counted.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		list.performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void withHundredItemsExpenseAndIncomeOpenTheTrialScreenAndAddNothing() {
		ActTransactions tr = openTransactions();
		// At 99 stored items the expense button still starts ActItem. After the 100th item, both
		// expense and income start ActTrial instead.
		for (int i = 0; i < 99; i++)
			storeExpense("Household", 20240101);
		// 99 stored: a new expense is still entered
		App.click(tr, R.id.expense);
		assertEquals(ActItem.class.getName(), shadowOf(tr).getNextStartedActivityForResult().intent.getComponent().getClassName());
		storeExpense("Household", 20240101);
		assertEquals(100, Main.db.getCountItems());

		ActTrial trial = press(tr, R.id.expense);
		assertEquals("com.zalsara.moneyTrial.ActTrial", request.intent.getComponent().getClassName());
		// ActTrial is started for a result with request code 0, no action and no extras.
		assertEquals(0, request.requestCode);
		assertNull(request.intent.getAction());
		assertNull(request.intent.getExtras());
		assertTrue(App.texts(trial.getWindow().getDecorView()).contains("100 entries"));
		App.click(trial, R.id.buttonOk);
		assertTrue(trial.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(trial).getResultCode());
		back(tr, trial);
		assertFalse(tr.isFinishing());

		trial = press(tr, R.id.income);
		// Leaving with Back gives RESULT_CANCELED just like OK, and nothing is stored, so the
		// count stays at 100.
		trial.onBackPressed();
		assertTrue(trial.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(trial).getResultCode());
		back(tr, trial);
		assertEquals(100, Main.db.getCountItems());

		// transfers are not counted
		App.click(tr, R.id.transfer);
		// The transfer button still starts ActTransfer, and without a result request.
		assertEquals(ActTransfer.class.getName(), shadowOf(tr).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertToast(int msg) {
		assertEquals(Main.res.getString(msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingOrUnreadableFieldsShowTheirMessageAndSaveNothing() {
		ActTransactions tr = openTransactions();
		ActItem item = press(tr, R.id.expense);
		// Each OK press shows one toast and the screen stays open. The checks run in the order
		// account, payee, amount, and finally an amount that cannot be read, such as "-".
		App.click(item, R.id.buttonOk);
		assertToast(R.string.msgAccount);
		pick(item, R.id.textAccount, "datAccount", Main.db.getAccount("Cash"));
		App.click(item, R.id.buttonOk);
		assertToast(R.string.msgPayee);
		pick(item, R.id.textPayee, "datPayee", Main.db.getPayee("Bakery", 1));
		pick(item, R.id.textTarget, "datTarget", Main.db.getTarget("Household"));
		pick(item, R.id.textCategory, "datCategory", category());
		App.click(item, R.id.buttonOk);
		assertToast(R.string.msgAmount);
		amount(item, "-");
		App.click(item, R.id.buttonOk);
		assertToast(R.string.msgAmountInvalid);
		assertFalse(item.isFinishing());

		ActTransfer t = press(tr, R.id.transfer);
		pick(t, R.id.textFrom, "datAccount", Main.db.getAccount("Checking"));
		pick(t, R.id.textTo, "datAccount", Main.db.getAccount("Savings"));
		amount(t, "-");
		App.click(t, R.id.buttonOk);
		assertToast(R.string.msgAmountInvalid);
		assertFalse(t.isFinishing());
		assertEquals(0, Main.db.getCountItems());
	}

	@Test
	public void crossCurrencyEntryAsksForTheRateAndStoresIt() {
		ActTransactions tr = openTransactions();
		DatTarget business = Main.db.getTarget("Business");
		// The Business class is switched to EUR. Entering on Cash then needs a USD→EUR rate, which
		// is asked for in DlgCurrencyRate before anything is saved.
		business.currency = "EUR";
		assertEquals(0, Main.db.updateTarget(business));
		// rates confirmed earlier in this process are kept in this list
		Main.listCurrencyRates = null;
		ActItem item = fill(tr, R.id.expense, "Pharmacy", 1, "Business");
		amount(item, "10");
		App.click(item, R.id.buttonOk);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DlgCurrencyRate);
		assertEquals(0, Main.db.getCountItems());
		((EditText) dialog.findViewById(R.id.textTo)).setText("0.9");
		dialog.findViewById(R.id.buttonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(item.isFinishing());

		DatItem stored = Main.db.getItemsAccount("Cash", null, 0, 99999999).firstElement();
		DatCurrencyRate rate = Main.db.getCurrencyRate("USD", "EUR", stored.date);
		assertNotNull(rate);
		// A rate of 0.9 is stored scaled by 10^9, as 900000000. The item keeps 1000 in the
		// account's currency and 1000 × 0.9 = 900 as the expense, and Cash drops by 1000.
		assertEquals(900000000L, rate.rate);
		assertEquals(1000, stored.amountAccount);
		assertEquals(900, stored.amountExpense);
		assertEquals(-1000, balance("Cash"));
	}
}

/*
 * Robolectric tests of the reminders list and the reminder editor: creating and editing reminders,
 * posting them as items, the one-year forecast, copying, deleting and split reminders. Most tests
 * put reminders and items straight into Main.db with the reminder and item helpers, then call
 * refresh() so the open list reloads. Each test calls openReminders or App.startMain before using
 * the database. The request field keeps the last request a screen started for a result, and done()
 * uses it to hand the child's result back. Rows are read as their texts joined by '|', which is
 * what the expected strings spell out.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21 and 22: reminders with their groups, posting and forecast; the reminder editor. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	/**
	 * Options-menu ids for clickMenuItem. MENU_POST and MENU_VIEW act on the list, MENU_DELETE on
	 * the editor, so the same value 2 does not clash.
	 */
	private static final int MENU_POST = 2;
	private static final int MENU_VIEW = 3;
	private static final int MENU_DELETE = 2;

	/**
	 * Overwritten by editor() and by the tests each time a screen is started for a result, and
	 * read by done().
	 */
	private ShadowActivity.IntentForResult request;

	/**
	 * Dates are ints of the form yyyymmdd, as the day, month and year arithmetic in the tests
	 * shows: 20261201 splits into 2026, 12 and 1.
	 */
	private static int today() {
		return Format.getDateNow();
	}

	/**
	 * Clears the search text first, then expects the reminders button to use request code 17 and
	 * starts the list from that request.
	 */
	private static ActReminders openReminders() {
		ActMain main = App.startMain();
		// the search box shows the last search of the process, which filters the list
		((EditText) main.findViewById(R.id.searchText)).setText("");
		App.click(main, R.id.btnReminders);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(17, request.requestCode);
		return App.start(request.intent);
	}

	/** A stored expense reminder from Cash for Household, Housing/Rent, repeated monthly. */
	private static DatReminder reminder(String payee, int date, long amount, int status, int count) {
		// Every helper reminder is an expense from Cash, and its account amount equals its expense
		// amount. Insert must return 0. The repeat cycle is not set here.
		DatReminder r = new DatReminder();
		r.account = "Cash";
		r.payee = payee;
		r.target = "Household";
		r.category = "Housing";
		r.subcategory = "Rent";
		r.type = DatItem.TYPE_EXPENSE;
		r.date = date;
		r.amountAccount = r.amountExpense = amount;
		r.status = status;
		r.repCount = count;
		assertEquals(0, Main.db.insertReminder(r, true));
		return r;
	}

	/** A transaction in Cash; an income gives the balances something to show. */
	private static void item(String payee, String target, String category, int type, long amount, boolean cleared) {
		// Every item is dated 20261201 in Cash. An income carries its amount as amountIncome,
		// anything else as amountExpense, and insert must return 0.
		DatItem item = new DatItem();
		item.account = "Cash";
		item.payee = payee;
		item.target = target;
		item.category = category;
		item.type = type;
		item.cleared = cleared;
		item.date = 20261201;
		item.amountAccount = amount;
		if (type == DatItem.TYPE_INCOME)
			item.amountIncome = amount;
		else
			item.amountExpense = amount;
		assertEquals(0, Main.db.insertItems(item, null));
	}

	/**
	 * Unlike PayeesTest, line breaks become '|' and nothing is trimmed, so each expected row ends
	 * with '|'.
	 */
	private static String rows(ListActivity list) {
		ListView view = list.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			sb.append(App.texts(view.getAdapter().getView(i, null, view)).replace('\n', '|')).append('\n');
		return sb.toString();
	}

	/**
	 * A freshly inflated view for the position, not the one on screen. Colours and texts are read
	 * from it.
	 */
	private static View row(ListActivity list, int position) {
		ListView view = list.getListView();
		return view.getAdapter().getView(position, null, view);
	}

	private static int color(ActReminders reminders, int position, int id) {
		// The background must be a ColorDrawable, otherwise the cast fails.
		return ((ColorDrawable) row(reminders, position).findViewById(id).getBackground()).getColor();
	}

	private static String header(ActReminders reminders) {
		return App.texts(reminders.findViewById(R.id.header));
	}

	/** Opens the editor with a list button (Expense, Income) and keeps its request. */
	private ActReminder editor(ActReminders reminders, int button) {
		// Keeps the request in the field so the test can later pass the editor's result back with
		// done().
		App.click(reminders, button);
		request = shadowOf(reminders).getNextStartedActivityForResult();
		return App.start(request.intent);
	}

	/** Runs a list picker the editor opened: clicks the named row and hands its result back. */
	private static void pickRow(Activity editor, int id, String name) {
		// The picker is run by hand. A row matches only when the name is a whole line of its
		// texts, so "Cash" does not match a longer name that starts or ends with it.
		App.click(editor, id);
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		ListActivity picker = App.start(request.intent);
		int position = 0;
		while (!("\n" + App.texts(row(picker, position))).contains("\n" + name + "\n"))
			position++;
		// The view and the position, used also as the id, are passed so the picker's click handler
		// sees a real row.
		picker.getListView().performItemClick(row(picker, position), position, position);
		done(editor, picker, request);
	}

	private static void done(Activity parent, Activity child, ShadowActivity.IntentForResult request) {
		// The child must have finished. Its result then goes to the parent, and the looper is
		// idled so the parent's handling has run.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Long press on a row; runs the entry with that label, or returns the menu when label is 0. */
	private static ContextMenuBuilder contextMenu(ListActivity list, int position, int label) {
		// Label 0 means the menu is only inspected, not used.
		if (label == 0)
			return App.contextMenu(list, list.getListView(), position);
		App.contextItem(list, list.getListView(), position, label);
		return null;
	}

	@Test
	public void newMonthlyReminderShowsInItsGroupWithTheBalance() {
		ActReminders reminders = openReminders();
		// An income of 100000 hundredths, shown as $ 1000.00, so the balance is not zero.
		item("Employer", "Business", "Income", DatItem.TYPE_INCOME, 100000, false);
		ActReminder editor = editor(reminders, R.id.expense);
		assertEquals(2, request.requestCode);
		assertEquals(Main.title + editor.getString(R.string.newExpense), editor.getTitle().toString());
		pickRow(editor, R.id.textAccount, "Cash");
		pickRow(editor, R.id.textPayee, "Landlord");
		pickRow(editor, R.id.textTarget, "Household");
		pickRow(editor, R.id.textCategory, "Housing");
		pickRow(editor, R.id.textSubcategory, "Rent");
		App.click(editor, R.id.textDate);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		int today = today();
		// DatePicker months start at 0, so 20261201 becomes updateDate(2026, 11, 1).
		date.updateDate(today / 10000, today / 100 % 100 - 1, today % 100);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		setText(editor, R.id.textAmount, "750");
		setText(editor, R.id.textCount, "11");
		Spinner unit = editor.findViewById(R.id.spinnerUnit);
		// The repeat-unit spinner has four entries, and index 2 (months) is selected by default.
		assertEquals(4, unit.getCount());
		assertEquals(Main.strRepUnit[2], unit.getSelectedItem());
		App.click(editor, R.id.buttonOk);
		done(reminders, editor, request);

		Vector<DatReminder> saved = Main.db.getReminders(false);
		assertEquals(1, saved.size());
		DatReminder r = saved.firstElement();
		assertEquals(DatReminder.STATUS_POSTABLE, r.status);
		assertEquals(today, r.date);
		assertEquals(75000, r.amountExpense);
		assertEquals(11, r.repCount);
		// The cycle packs unit and step as unit × 10000 + step: months (2) every 1 gives 20001.
		assertEquals(2 * 10000 + 1, r.repCycle);
		// Row: date, balance after it ($1000 − $750 = $250), payee, amount, account,
		// category/subcategory and the repeat text.
		assertEquals(Format.formatDateLong(today) + "|$ 250.00|Landlord|$ 750.00|Cash|Housing/Rent|Repeat 11 \u00D7 1 months|\n",
				rows(reminders));
		assertEquals("Current balance USD\n$ 1000.00\n", header(reminders));

		// the balances can be hidden and shown again
		shadowOf(reminders).clickMenuItem(MENU_VIEW);
		assertEquals(View.GONE, reminders.findViewById(R.id.header).getVisibility());
		shadowOf(reminders).clickMenuItem(MENU_VIEW);
		assertEquals("Current balance USD\n$ 1000.00\n", header(reminders));
	}

	@Test
	public void postedReminderMakesAnItemAndMovesOnAMonth() {
		ActReminders reminders = openReminders();
		int today = today();
		reminder("Landlord", today, 75000, DatReminder.STATUS_POSTABLE, 2);
		reminders.refresh();

		// cancelled in the entry screen: nothing is posted
		contextMenu(reminders, 0, R.string.postItem);
		request = shadowOf(reminders).getNextStartedActivityForResult();
		// Posting from the row opens the item editor with request code 16, titled as an expense
		// edit.
		assertEquals(16, request.requestCode);
		ActItem item = App.start(request.intent);
		App.click(item, R.id.buttonCancel);
		done(reminders, item, request);
		assertEquals(today, Main.db.getReminders(false).firstElement().date);

		contextMenu(reminders, 0, R.string.postItem);
		request = shadowOf(reminders).getNextStartedActivityForResult();
		item = App.start(request.intent);
		assertEquals(Main.title + item.getString(R.string.editExpense), item.getTitle().toString());
		App.click(item, R.id.buttonOk);
		done(reminders, item, request);

		Vector<DatItem> items = Main.db.getItems(null, "Housing", "Rent", null, 0, 99991231);
		assertEquals(1, items.size());
		assertEquals(today, items.firstElement().date);
		assertEquals(75000, items.firstElement().amountExpense);
		assertEquals("Landlord", items.firstElement().payee);
		DatReminder moved = Main.db.getReminders(false).firstElement();
		// The date moves one month on, and the repeat count drops from 2 to 1.
		assertEquals(Format.getNextDate(today, 2, 1), moved.date);
		assertEquals(1, moved.repCount);
		// No income here: −$750 posted, then −$750 for the moved reminder, gives −$1500.
		assertTrue(rows(reminders), rows(reminders).startsWith(Format.formatDateLong(moved.date) + "|$ -1500.00|"));
	}

	@Test
	public void postItemsPostsTheDueReminders() {
		ActReminders reminders = openReminders();
		int today = today();
		int yesterday = Format.getNextDate(today, 0, -1);
		int later = Format.getNextDate(today, 0, 10);
		reminder("Bakery", yesterday, 500, DatReminder.STATUS_ONLY_PLANNING, 1);
		reminder("Landlord", today, 75000, DatReminder.STATUS_POSTABLE, 0);
		reminder("Pharmacy", today, 1200, DatReminder.STATUS_NOT_POSTABLE, 0);
		reminder("Supermarket", later, 3000, DatReminder.STATUS_POSTABLE, 0);
		reminders.refresh();
		// urgency: due groups in the colour of priority 5, one in ten days in that of priority 2
		assertEquals(Main.colorTitle[5], color(reminders, 0, R.id.title));
		assertEquals(Main.colorTitle[2], color(reminders, 3, R.id.title));
		// The left bar takes its colour from the reminder's status, used as an index into
		// Main.colorBar.
		assertEquals(Main.colorBar[DatReminder.STATUS_ONLY_PLANNING], color(reminders, 0, R.id.bar));

		shadowOf(reminders).clickMenuItem(MENU_POST);

		// only the postable due one became an item; the planned one moved on without one
		Vector<DatItem> items = Main.db.getItems(null, "Housing", "Rent", null, 0, 99991231);
		assertEquals(1, items.size());
		assertEquals("Landlord", items.firstElement().payee);
		assertEquals(today, items.firstElement().date);
		Vector<DatReminder> left = Main.db.getReminders(false);
		assertEquals(3, left.size());
		// The expected order follows the dates: today, in ten days, then a month after yesterday.
		assertEquals("Pharmacy", left.get(0).payee);
		assertEquals("Supermarket", left.get(1).payee);
		assertEquals("Bakery", left.get(2).payee);
		assertEquals(Format.getNextDate(yesterday, 2, 1), left.get(2).date);
		assertEquals(0, left.get(2).repCount);
		assertEquals(3, reminders.getListView().getAdapter().getCount());
	}

	@Test
	public void forecastListsTheRepeatsOfTheYear() {
		ActReminders reminders = openReminders();
		int today = today();
		reminder("Landlord", today, 75000, DatReminder.STATUS_POSTABLE, 20);
		reminders.refresh();
		// The transfer button switches the list to the forecast. The title becomes "forecast", and
		// the button then offers the way back.
		App.click(reminders, R.id.transfer);
		assertEquals(Main.title + reminders.getString(R.string.forecast), reminders.getTitle().toString());
		assertEquals(reminders.getString(R.string.current), ((Button) reminders.findViewById(R.id.transfer)).getText().toString());
		String rows = rows(reminders);
		assertEquals(rows, 13, reminders.getListView().getAdapter().getCount());
		int date = today;
		// The i-th repeat shows the running balance −750 × (i+1): the first repeat shows
		// −$1500.00.
		for (int i = 1; i < 13; i++) {
			date = Format.getNextDate(date, 2, 1);
			assertTrue(rows, rows.contains(Format.formatDateLong(date) + "|$ " + Format.formatDecimal(-75000L * (i + 1), 2) + "|"));
		}
		// 13 payments of $750 from a zero balance leave −$9750.00 at the last date.
		assertEquals("Current balance USD\n$ 0.00\nBalance USD " + Format.formatDate(date) + "\n$ -9750.00\n", header(reminders));
		// a date row keeps its date and a black or white balance readable
		View first = row(reminders, 0);
		for (int color : new int[] {((TextView) first.findViewById(R.id.date)).getCurrentTextColor(), Main.colorIncome2, Main.colorExpense2})
			assertTrue(App.contrast(color, first.findViewById(R.id.title)) >= 3);
		// forecast rows are not edited, and nothing is posted from the forecast
		assertEquals(0, contextMenu(reminders, 1, 0).size());
		shadowOf(reminders).clickMenuItem(MENU_POST);
		assertTrue(Main.db.getItems(null, "Housing", null, null, 0, 99991231).isEmpty());

		// Switching back shows the single stored reminder, and its repeat count is still 20, so
		// the forecast did not change it.
		App.click(reminders, R.id.transfer);
		assertEquals(1, reminders.getListView().getAdapter().getCount());
		assertEquals(20, Main.db.getReminders(false).firstElement().repCount);
	}

	@Test
	public void forecastShowsWhereTheBalancePeaks() {
		ActReminders reminders = openReminders();
		item("Employer", "Business", "Income", DatItem.TYPE_INCOME, 100000, false);
		int today = today();
		reminder("Bakery", today, 25000, DatReminder.STATUS_POSTABLE, 0);
		DatReminder salary = new DatReminder();
		salary.account = "Cash";
		salary.payee = "Employer";
		salary.target = "Business";
		salary.type = DatItem.TYPE_INCOME;
		salary.date = Format.getNextDate(today, 0, 7);
		salary.amountAccount = salary.amountIncome = 50000;
		assertEquals(0, Main.db.insertReminder(salary, true));
		int last = Format.getNextDate(today, 0, 14);
		reminder("Landlord", last, 100000, DatReminder.STATUS_POSTABLE, 0);
		reminders.refresh();
		App.click(reminders, R.id.transfer);
		assertEquals("Current balance USD\n$ 1000.00\n"
				+ "Peak USD " + Format.formatDate(salary.date) + "\n$ 1250.00\n"
				+ "Balance USD " + Format.formatDate(last) + "\n$ 250.00\n", header(reminders));
	}

	@Test
	public void reminderFromAClearedTransactionKeepsItsAmount() {
		ActMain main = App.startMain();
		item("Landlord", "Household", "Housing", DatItem.TYPE_EXPENSE, 75000, true);
		App.click(main, R.id.btnCategories);
		ActCategories categories = App.start(shadowOf(main).getNextStartedActivityForResult().intent);
		int position = 0;
		while (!categories.getListView().getAdapter().getItem(position).toString().equals("Housing"))
			position++;
		contextMenu(categories, position, R.string.menu_viewItems);
		ActItems items = App.start(shadowOf(categories).getNextStartedActivityForResult().intent);
		contextMenu(items, 0, R.string.menu_reminder);
		request = shadowOf(items).getNextStartedActivityForResult();
		ActReminder editor = App.start(request.intent);
		assertEquals(Main.title + editor.getString(R.string.editExpense), editor.getTitle().toString());
		// The editor opens as an expense edit with the item's 75000 shown as 750.00.
		assertEquals("750.00", ((EditText) editor.findViewById(R.id.textAmount)).getText().toString());
		App.click(editor, R.id.buttonOk);
		done(items, editor, request);
		DatReminder r = Main.db.getReminders(false).firstElement();
		assertEquals(DatItem.TYPE_EXPENSE, r.type);
		assertEquals(75000, r.amountExpense);
		assertEquals(20261201, r.date);
		assertEquals(DatReminder.STATUS_POSTABLE, r.status);
	}

	@Test
	public void statusFollowsWhatIsFilledIn() {
		ActReminders reminders = openReminders();
		DatPayee employer = new DatPayee();
		employer.payee = "Employer";
		employer.type = DatItem.TYPE_INCOME;
		assertEquals(0, Main.db.insertPayee(employer));
		// an amount is needed, and one that cannot be read is refused
		ActReminder editor = editor(reminders, R.id.income);
		assertEquals(Main.title + editor.getString(R.string.newIncome), editor.getTitle().toString());
		App.click(editor, R.id.buttonOk);
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.msgAmount), ShadowToast.getTextOfLatestToast());
		setText(editor, R.id.textAmount, "-");
		App.click(editor, R.id.buttonOk);
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.msgAmountInvalid), ShadowToast.getTextOfLatestToast());

		// without a class it cannot be posted
		pickRow(editor, R.id.textAccount, "Savings");
		pickRow(editor, R.id.textPayee, "Employer");
		setText(editor, R.id.textAmount, "20");
		App.click(editor, R.id.buttonOk);
		done(reminders, editor, request);
		DatReminder r = Main.db.getReminders(false).firstElement();
		assertEquals(DatReminder.STATUS_NOT_POSTABLE, r.status);
		assertEquals(2000, r.amountIncome);
		assertEquals(0, r.amountExpense);
		// The long-press entry with id 5 is absent while the reminder is not postable.
		assertNull(contextMenu(reminders, 0, 0).findItem(5));

		// a row edits; with a class it can be posted, unless it is for planning only
		reminders.getListView().performItemClick(row(reminders, 0), 0, 0);
		request = shadowOf(reminders).getNextStartedActivityForResult();
		// A row click opens the editor with request code 1. Picking a target makes the reminder
		// postable, and the id-5 entry appears.
		assertEquals(1, request.requestCode);
		editor = App.start(request.intent);
		pickRow(editor, R.id.textTarget, "Personal");
		App.click(editor, R.id.buttonOk);
		done(reminders, editor, request);
		assertEquals(DatReminder.STATUS_POSTABLE, Main.db.getReminders(false).firstElement().status);
		assertNotNull(contextMenu(reminders, 0, 0).findItem(5));

		reminders.getListView().performItemClick(row(reminders, 0), 0, 0);
		request = shadowOf(reminders).getNextStartedActivityForResult();
		editor = App.start(request.intent);
		((CheckBox) editor.findViewById(R.id.checkPlanning)).setChecked(true);
		App.click(editor, R.id.buttonOk);
		done(reminders, editor, request);
		assertEquals(DatReminder.STATUS_ONLY_PLANNING, Main.db.getReminders(false).firstElement().status);
	}

	@Test
	public void aTargetInAnotherCurrencyAsksForTheRate() {
		DatTarget travel = new DatTarget();
		ActReminders reminders = openReminders();
		travel.target = "Travel";
		travel.currency = "EUR";
		assertEquals(0, Main.db.insertTarget(travel));
		ActReminder editor = editor(reminders, R.id.expense);
		pickRow(editor, R.id.textAccount, "Cash");
		pickRow(editor, R.id.textPayee, "Landlord");
		pickRow(editor, R.id.textTarget, "Travel");
		setText(editor, R.id.textAmount, "100");
		App.click(editor, R.id.buttonOk);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DlgCurrencyRate);
		assertFalse(editor.isFinishing());
		((EditText) dialog.findViewById(R.id.textTo)).setText("0.9");
		dialog.findViewById(R.id.buttonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		done(reminders, editor, request);
		assertEquals("Travel", Main.db.getReminders(false).firstElement().target);
		assertNotNull(Main.db.getCurrencyRate("USD", "EUR", today()));
	}

	@Test
	public void copyAndDeleteFromTheListAndTheEditor() {
		ActReminders reminders = openReminders();
		reminder("Landlord", today(), 75000, DatReminder.STATUS_POSTABLE, 0);
		reminders.refresh();
		contextMenu(reminders, 0, R.string.menu_copyReminder);
		request = shadowOf(reminders).getNextStartedActivityForResult();
		ActReminder editor = App.start(request.intent);
		setText(editor, R.id.textAmount, "800");
		App.click(editor, R.id.buttonOk);
		done(reminders, editor, request);
		assertEquals(2, Main.db.getReminders(false).size());

		// Deleting row 0 leaves the copy with 80000, so the original is the one at row 0.
		contextMenu(reminders, 0, R.string.menu_deleteReminder);
		App.confirm();
		Vector<DatReminder> left = Main.db.getReminders(false);
		assertEquals(1, left.size());
		assertEquals(80000, left.firstElement().amountExpense);

		reminders.getListView().performItemClick(row(reminders, 0), 0, 0);
		request = shadowOf(reminders).getNextStartedActivityForResult();
		editor = App.start(request.intent);
		// Deleting from the editor also finishes it. The list reloads on the result and is then
		// empty.
		shadowOf(editor).clickMenuItem(MENU_DELETE);
		App.confirm();
		done(reminders, editor, request);
		assertTrue(Main.db.getReminders(false).isEmpty());
		assertEquals(0, reminders.getListView().getAdapter().getCount());
	}

	@Test
	public void splitReminderShowsItsLinesAndPostsThemAll() {
		ActReminders reminders = openReminders();
		int today = today();
		DatReminder r = new DatReminder();
		r.account = "Cash";
		r.payee = "Supermarket";
		r.reason = "Weekly";
		r.type = DatItem.TYPE_EXPENSE;
		r.date = today;
		r.amountAccount = 5000;
		r.status = DatReminder.STATUS_POSTABLE;
		r.repCount = 1;
		// Unit 1 with step 1, so after posting the date moves by getNextDate(today, 1, 1).
		r.setRepCycle(1, 1);
		Vector<DatSplitItem> lines = new Vector<DatSplitItem>();
		for (String category : new String[] { "Food", "Miscellaneous" }) {
			DatSplitItem line = new DatSplitItem();
			line.target = "Household";
			line.category = category;
			line.amount = 2500;
			// Row id 0 on each line before insertReminders stores it with the reminder.
			line.rowid = 0;
			lines.add(line);
		}
		assertEquals(0, Main.db.insertReminders(r, lines));
		reminders.refresh();
		assertEquals(1, reminders.getListView().getAdapter().getCount());

		contextMenu(reminders, 0, R.string.menu_viewSplitItems);
		Intent intent = shadowOf(reminders).getNextStartedActivityForResult().intent;
		assertEquals("com.zalsara.moneyTrial.ActSplitItems", intent.getComponent().getClassName());
		assertEquals("Supermarket", ((DatItem) intent.getSerializableExtra("datItem")).payee);

		shadowOf(reminders).clickMenuItem(MENU_POST);
		assertEquals(2500, Main.db.getItems(null, "Food", null, null, 0, 99991231).firstElement().amountExpense);
		assertEquals(2500, Main.db.getItems(null, "Miscellaneous", null, null, 0, 99991231).firstElement().amountExpense);
		DatReminder moved = Main.db.getReminders(false).firstElement();
		assertEquals(Format.getNextDate(today, 1, 1), moved.date);
		assertEquals(2, Main.db.getSplitItems(moved).size());
	}

	@Test
	public void onlyTheClearedBoxChangedIsSaved() {
		ActReminders reminders = openReminders();
		reminder("Landlord", today(), 75000, DatReminder.STATUS_POSTABLE, 0);
		reminders.refresh();
		reminders.getListView().performItemClick(row(reminders, 0), 0, 0);
		request = shadowOf(reminders).getNextStartedActivityForResult();
		ActReminder editor = App.start(request.intent);
		App.click(editor, R.id.checkCleared);
		App.click(editor, R.id.buttonOk);
		assertEquals(editor.getString(R.string.msgReminderUpdated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dateRowsShowTheBalanceInTheirOwnCurrency() {
		App.startMain();
		Main.initCurrency("JPY", "\u00a5", "Yen", 0);
		DatAccount yen = new DatAccount();
		yen.account = "Yen";
		yen.currency = "JPY";
		Main.db.insertAccount(yen);
		ActReminders reminders = App.start(AccountsTest.intent(Intent.ACTION_MAIN, ActReminders.class));
		reminder("Landlord", today(), 75000, DatReminder.STATUS_POSTABLE, 0);
		// a later reminder of the yen account is read last
		DatReminder r = new DatReminder();
		r.account = "Yen";
		r.payee = "Landlord";
		r.type = DatItem.TYPE_EXPENSE;
		r.date = Format.getNextDate(today(), 1, 1);
		r.amountAccount = r.amountExpense = 500;
		assertEquals(0, Main.db.insertReminder(r, true));
		reminders.refresh();
		assertTrue(rows(reminders), rows(reminders).startsWith(Format.formatDateLong(today()) + "|$ -750.00|"));
	}
}

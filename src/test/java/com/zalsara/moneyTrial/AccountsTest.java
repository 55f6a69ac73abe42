/*
 * Drives the account and class screens through Robolectric as a user would, from the main menu,
 * pickers and editors, then checks both the list rows and the database (Main.db). The static
 * helpers share one pattern: a screen starts a child for a result, request takes that intent,
 * App.start builds the child, and back returns the child's result code and intent to the caller.
 * The list helpers read rows as single-line text joined by "|", so assertions can match whole rows
 * such as "|Wallet € 12.50 pocket|". Each test begins with App.startMain, which leaves the seeded
 * accounts and classes in place.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import java.io.InputStream;
import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: accounts and classes; the list helpers are shared with CurrenciesTest. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Assumes a ListActivity-style layout whose list has the platform id android.R.id.list.
	 */
	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The texts of each row on one line, rows ended by "|". */
	static String rows(Activity a) {
		// Each row is inflated anew through getView with no recycled view, so off-screen rows are
		// read as well; newlines become spaces, so a two-line row reads as one line.
		ListView list = list(a);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(App.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('|');
		return sb.toString();
	}

	/**
	 * Returns the first row that contains the text, not an exact match, so "Holiday" also matches
	 * a "Holidays" row; the "|" must be escaped because split takes a regex.
	 */
	static int row(Activity a, String text) {
		String[] rows = rows(a).split("\\|");
		for (int i = 0; i < rows.length; i++)
			if (rows[i].contains(text))
				return i;
		// A missing row fails the test at once instead of returning -1.
		throw new AssertionError("no row " + text);
	}

	/**
	 * The position doubles as the row id; idle(0) then runs only the main-looper tasks that are
	 * already due, such as the started activity or a list refresh.
	 */
	static void clickRow(Activity a, int position) {
		ListView list = list(a);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		App.idle(0);
	}

	/** Builds the row's context menu as a long press does and selects the item with that title. */
	static void contextItem(Activity a, int position, int title) {
		App.contextItem(a, list(a), position, title);
	}

	/**
	 * Resolves expected texts from the app's own resources, so the assertions hold in whatever
	 * language those resources load.
	 */
	static String str(int id) {
		return Main.res.getString(id);
	}

	/**
	 * Sets the text directly, without key events, so any text watcher sees a single change.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads the latest alert dialog; it is used where the editor reports a refused save in a
	 * dialog rather than a toast.
	 */
	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Takes the request off the shadow's queue, so a second call returns the next one; the
	 * assertion fails the test when nothing was started for a result.
	 */
	static ShadowActivity.IntentForResult request(Activity a) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(r);
		return r;
	}

	/** Hands the finished child's result back to its caller. */
	static void back(Activity caller, ShadowActivity.IntentForResult r, Activity child) {
		assertTrue(child.isFinishing());
		// Passing r.intent lets the caller match the result to the request it made; the child's
		// own result code and data are forwarded unchanged.
		shadowOf(caller).receiveResult(r.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		App.idle(0);
	}

	/** Clicks the row with that text in the picker the editor started. */
	static void pick(Activity editor, String text) {
		ShadowActivity.IntentForResult r = request(editor);
		// The editor must start the picker with ACTION_PICK; that is what makes ActCurrencies or
		// ActAccounts return a choice instead of opening an item.
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		Activity picker = App.start(r.intent);
		clickRow(picker, row(picker, text));
		back(editor, r, picker);
	}

	/**
	 * Fails unless the picker has already finished with RESULT_OK, then returns the object stored
	 * under key, for example "datAccount".
	 */
	static Serializable result(Activity a, String key) {
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getSerializableExtra(key);
	}

	static Intent intent(String action, Class<?> c) {
		// An explicit component in the app's package, so the activity starts with no intent
		// resolution.
		return new Intent(action).setClassName("com.zalsara.moneyTrial", c.getName());
	}

	/**
	 * Inserts straight into the database, skipping the editor; insertAccount returns 0 on success.
	 */
	static void account(String name, String currency, long balance, int state) {
		DatAccount a = new DatAccount();
		a.account = name;
		a.currency = currency;
		a.balance = balance;
		a.state = state;
		assertEquals(0, Main.db.insertAccount(a));
	}

	@Test
	public void accountsFromMainMenu() {
		ActMain main = App.startMain();
		App.click(main, R.id.btnAccounts);
		ActAccounts accounts = App.next(main);
		// The four seeded accounts start at zero balance and are sorted by name, followed by the
		// "new account" placeholder row.
		assertEquals("Cash $ 0.00|Checking $ 0.00|Credit card $ 0.00|Savings $ 0.00|+ New account|", rows(accounts));

		// new through the placeholder row, with the currency picked in ActCurrencies
		clickRow(accounts, row(accounts, str(R.string.newAccount2)));
		// A click on the placeholder starts ActAccount for a result instead of ending the
		// activity.
		ShadowActivity.IntentForResult r = request(accounts);
		ActAccount editor = App.start(r.intent);
		type(editor, R.id.textAccount, "Wallet");
		App.click(editor, R.id.textCurrency);
		pick(editor, "EUR");
		type(editor, R.id.textBalance, "12.50");
		type(editor, R.id.textNote, "pocket");
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgAccountInserted), ShadowToast.getTextOfLatestToast());
		back(accounts, r, editor);
		assertTrue(rows(accounts).contains("|Wallet € 12.50 pocket|"));
		// startsWith, because the header goes on to list the other currencies' totals.
		assertTrue(App.texts(accounts.findViewById(R.id.header)).startsWith("Total balance EUR\n€ 12.50\n"));

		// edit: obsolete hides it until the menu shows all accounts
		contextItem(accounts, row(accounts, "Wallet"), R.string.menu_editAccount);
		r = request(accounts);
		editor = App.start(r.intent);
		// The editor shows the stored balance with two decimals.
		assertEquals("12.50", App.text(editor, R.id.textBalance));
		editor.findViewById(R.id.checkObsolete).performClick();
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgAccountUpdated), ShadowToast.getTextOfLatestToast());
		back(accounts, r, editor);
		assertFalse(rows(accounts).contains("Wallet"));
		assertFalse(App.texts(accounts.findViewById(R.id.header)).contains("EUR"));
		// Menu item 3 switches the list to all accounts, obsolete ones included.
		shadowOf(accounts).clickMenuItem(3);
		assertTrue(rows(accounts).contains("|Wallet € 12.50 pocket|"));

		// view: the context menu opens ActItems, a click ActTransactions
		contextItem(accounts, row(accounts, "Wallet"), R.string.menu_viewItems);
		// getNextStartedActivity takes plain starts; the context menu and the row click both pass
		// the account name in the "account" extra.
		Intent view = shadowOf(accounts).getNextStartedActivity();
		assertEquals("com.zalsara.moneyTrial.ActItems", view.getComponent().getClassName());
		assertEquals("Wallet", view.getStringExtra("account"));
		clickRow(accounts, row(accounts, "Checking"));
		view = shadowOf(accounts).getNextStartedActivity();
		assertEquals("com.zalsara.moneyTrial.ActTransactions", view.getComponent().getClassName());
		assertEquals("Checking", view.getStringExtra("account"));

		contextItem(accounts, row(accounts, "Wallet"), R.string.menu_deleteAccount);
		// Deleting asks first; the row and the database record go only after the positive button.
		App.confirm();
		assertFalse(rows(accounts).contains("Wallet"));
		assertNull(Main.db.getAccount("Wallet"));
	}

	@Test
	public void accountPickerReturnsTheClickedOrNewAccount() {
		App.startMain();
		// In pick mode a row click ends ActAccounts with that account, not ActTransactions.
		Intent pick = intent(Intent.ACTION_PICK, ActAccounts.class).putExtra("account", "Cash");
		ActAccounts picker = App.start(pick);
		clickRow(picker, row(picker, "Savings"));
		assertEquals("Savings", ((DatAccount) result(picker, "datAccount")).account);

		// an account saved in the editor becomes the pick
		picker = App.start(pick);
		// In a picker, the placeholder opens the editor, and the saved account is then returned as
		// the pick without a further click.
		clickRow(picker, row(picker, str(R.string.newAccount2)));
		ShadowActivity.IntentForResult r = request(picker);
		ActAccount editor = App.start(r.intent);
		type(editor, R.id.textAccount, "Travel");
		App.click(editor, R.id.buttonOk);
		back(picker, r, editor);
		assertEquals("Travel", ((DatAccount) result(picker, "datAccount")).account);
	}

	@Test
	public void accountEditorRefusesAnEmptyOrDuplicateName() {
		App.startMain();
		ActAccount editor = App.start(intent(Intent.ACTION_INSERT, ActAccount.class).putExtra("datAccount", new DatAccount()));
		// An empty name gets a toast and nothing else.
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgAccount), ShadowToast.getTextOfLatestToast());
		type(editor, R.id.textAccount, "Cash");
		type(editor, R.id.textBalance, "5");
		App.click(editor, R.id.buttonOk);
		// A duplicate name is refused with a dialog; the editor stays open and the existing Cash
		// keeps its balance of 0, so the save made no change.
		assertEquals(str(R.string.msgSaveAccount), message());
		assertFalse(editor.isFinishing());
		assertEquals(0, Main.db.getAccount("Cash").balance);
		assertEquals(4, Main.db.getAccounts(true).size());
	}

	@Test
	public void editorsUseThePickedCurrencyAndKeepItOverARecreate() {
		App.startMain();
		// Adds JPY with no decimals, so amounts in it are stored as typed: "1250" is saved as 1250
		// and not as 125000.
		Main.initCurrency("JPY", "\u00a5", "Yen", 0);
		ActAccount editor = App.start(intent(Intent.ACTION_INSERT, ActAccount.class).putExtra("datAccount", new DatAccount()));
		type(editor, R.id.textAccount, "Tokyo");
		App.click(editor, R.id.textCurrency);
		pick(editor, "JPY");
		type(editor, R.id.textBalance, "1250");
		App.click(editor, R.id.buttonOk);
		assertEquals(1250, Main.db.getAccount("Tokyo").balance);

		ActivityController<ActAccount> account = Robolectric.buildActivity(ActAccount.class,
				intent(Intent.ACTION_INSERT, ActAccount.class).putExtra("datAccount", new DatAccount())).setup();
		type(account.get(), R.id.textAccount, "Osaka");
		App.click(account.get(), R.id.textCurrency);
		pick(account.get(), "JPY");
		// recreate rebuilds the activity as a configuration change does; the currency picked
		// before it must survive, or Osaka would be saved in the default currency.
		account.recreate();
		type(account.get(), R.id.textBalance, "300");
		App.click(account.get(), R.id.buttonOk);
		assertEquals("JPY", Main.db.getAccount("Osaka").currency);
		assertEquals(300, Main.db.getAccount("Osaka").balance);

		ActivityController<ActTarget> target = Robolectric.buildActivity(ActTarget.class,
				intent(Intent.ACTION_INSERT, ActTarget.class).putExtra("datTarget", new DatTarget())).setup();
		type(target.get(), R.id.textTarget, "Travel");
		App.click(target.get(), R.id.textCurrency);
		pick(target.get(), "GBP");
		target.recreate();
		// After recreate the target editor's currency field still shows GBP.
		assertEquals("GBP", App.text(target.get(), R.id.textCurrency));
		App.click(target.get(), R.id.buttonOk);
		assertEquals("GBP", Main.db.getTarget("Travel").currency);
	}

	@Test
	public void headerTotalsCountOnlyIncludedAccountsPerCurrency() {
		App.startMain();
		account("Wallet", "EUR", 1250, 0);
		account("Loan", "USD", -2500, 0);
		// Of the three accounts below, Old (state 1) is hidden from the list and Aside (state 2)
		// is listed but left out of the totals.
		account("Old", "USD", 10000, 1);
		account("Aside", "USD", 700, 2);
		ActAccounts accounts = App.start(intent(Intent.ACTION_MAIN, ActAccounts.class));
		ViewGroup header = accounts.findViewById(R.id.header);
		// USD totals only Loan, -2500 shown as -25.00; Old's 10000 and Aside's 700 are excluded.
		assertEquals("Total balance EUR\n€ 12.50\nTotal balance USD\n$ -25.00\n", App.texts(header));
		// A negative total is drawn in the expense colour; child 1 is the USD line.
		assertEquals(Main.colorExpense, ((TextView) header.getChildAt(1).findViewById(R.id.total)).getCurrentTextColor());
		// the excluded account is listed, the obsolete one is not
		assertTrue(rows(accounts).startsWith("Aside $ 7.00|"));
		assertFalse(rows(accounts).contains("Old"));
	}

	@Test
	public void renamingOntoAnExistingNameMergesAccountsAndClasses() {
		App.startMain();
		DatItem item = new DatItem();
		item.account = "Savings";
		item.target = "Business";
		item.type = DatItem.TYPE_EXPENSE;
		item.date = 20250214;
		// An expense booked on Savings and Business, so the merges below can be checked through
		// the item's date.
		assertEquals(0, Main.db.insertItem(item, true, true, false));

		DatAccount savings = Main.db.getAccount("Savings");
		savings.account = "Cash";
		savings.balance = 500;
		// Renaming Savings to the existing Cash merges the two: Savings disappears, Cash takes the
		// edited balance 500, the accounts drop from 4 to 3, and the item now counts under Cash.
		assertEquals(0, Main.db.updateAccount(savings));
		assertNull(Main.db.getAccount("Savings"));
		assertEquals(500, Main.db.getAccount("Cash").balance);
		assertEquals(3, Main.db.getAccounts(true).size());
		assertEquals(20250214, Main.db.getMaxDate("Cash", null, null, 0, null, null));

		DatTarget business = Main.db.getTarget("Business");
		business.target = "Household";
		// Renaming a class onto an existing one merges it the same way, moving its items to
		// Household.
		assertEquals(0, Main.db.updateTarget(business));
		assertNull(Main.db.getTarget("Business"));
		assertEquals(20250214, Main.db.getMaxDate(null, "Household", null, 0, null, null));
	}

	@Test
	public void classesFromMainMenu() {
		ActMain main = App.startMain();
		App.click(main, R.id.btnClasses);
		ActTargets targets = App.next(main);
		assertEquals("Business USD|Household USD|Personal USD|+ New class|", rows(targets));

		// Menu item 2 opens the editor for a new class, like the placeholder row.
		shadowOf(targets).clickMenuItem(2);
		ShadowActivity.IntentForResult r = request(targets);
		ActTarget editor = App.start(r.intent);
		type(editor, R.id.textTarget, "Holiday");
		App.click(editor, R.id.textCurrency);
		pick(editor, "GBP");
		type(editor, R.id.textNote, "summer");
		editor.findViewById(R.id.checkTransfer).performClick();
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgTargetInserted), ShadowToast.getTextOfLatestToast());
		back(targets, r, editor);
		assertTrue(rows(targets).contains("|Holiday GBP summer|"));

		contextItem(targets, row(targets, "Holiday"), R.string.menu_editTarget);
		r = request(targets);
		editor = App.start(r.intent);
		// The transfer flag is stored and loaded back into the editor.
		assertTrue(((CheckBox) editor.findViewById(R.id.checkTransfer)).isChecked());
		type(editor, R.id.textTarget, "Holidays");
		editor.findViewById(R.id.checkObsolete).performClick();
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgTargetUpdated), ShadowToast.getTextOfLatestToast());
		back(targets, r, editor);
		// Checking "Holiday" also rules out "Holidays", since contains matches both.
		assertFalse(rows(targets).contains("Holiday"));
		shadowOf(targets).clickMenuItem(3);
		assertTrue(rows(targets).contains("|Holidays GBP summer|"));
		// With transfer and obsolete both ticked, the stored state is 3.
		assertEquals(3, Main.db.getTarget("Holidays").state);

		contextItem(targets, row(targets, "Holidays"), R.string.menu_viewItems);
		Intent view = shadowOf(targets).getNextStartedActivity();
		assertEquals("com.zalsara.moneyTrial.ActItems", view.getComponent().getClassName());
		assertEquals("Holidays", view.getStringExtra("target"));

		contextItem(targets, row(targets, "Holidays"), R.string.menu_deleteTarget);
		App.confirm();
		assertFalse(rows(targets).contains("Holiday"));
		assertNull(Main.db.getTarget("Holidays"));
	}

	@Test
	public void classPickerReturnsTheClassAndTheEditorRefusesADuplicate() {
		App.startMain();
		ActTargets picker = App.start(intent(Intent.ACTION_PICK, ActTargets.class));
		clickRow(picker, row(picker, "Personal"));
		assertEquals("Personal", ((DatTarget) result(picker, "datTarget")).target);

		ActTarget editor = App.start(intent(Intent.ACTION_INSERT, ActTarget.class).putExtra("datTarget", new DatTarget()));
		type(editor, R.id.textTarget, "Personal");
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgSaveTarget), message());
		assertFalse(editor.isFinishing());
		// The three seeded classes remain, so the refused duplicate was not inserted.
		assertEquals(3, Main.db.getTargets(true).size());
	}

	@Test
	public void helpMenuOpensAPageForEachScreen() throws Exception {
		App.startMain();
		Intent[] screens = { intent(Intent.ACTION_MAIN, ActAccounts.class),
				intent(Intent.ACTION_INSERT, ActAccount.class).putExtra("datAccount", new DatAccount()),
				intent(Intent.ACTION_VIEW, ActTargets.class),
				intent(Intent.ACTION_INSERT, ActTarget.class).putExtra("datTarget", new DatTarget()),
				intent(Intent.ACTION_VIEW, ActCurrencies.class),
				intent(Intent.ACTION_INSERT, ActCurrency.class).putExtra("datCurrency", new DatCurrency()),
				intent(Intent.ACTION_VIEW, ActCurrencyRates.class).putExtra("currency", "EUR"),
				intent(Intent.ACTION_INSERT, ActCurrencyRate.class).putExtra("datCurrencyRate", new DatCurrencyRate()) };
		// Each screen's menu item 1 opens help with a "topic" extra; the matching asset page must
		// exist and contain an h2 heading, and the topic names the failing screen.
		for (Intent screen : screens) {
			Activity a = App.start(screen);
			shadowOf(a).clickMenuItem(1);
			String topic = shadowOf(a).getNextStartedActivity().getStringExtra("topic");
			try (InputStream in = a.getAssets().open(str(R.string.helpDir) + "/" + topic + ".html")) {
				assertTrue(topic, new String(in.readAllBytes()).contains("<h2>"));
			}
		}
	}
}

/*
 * Robolectric tests that drive the payee and payer lists, the payee editor and the reason picker
 * through their screens, then check both the rows shown and what Main.db holds. The helpers read
 * each list row as one line of text, click rows, context-menu entries and dialog buttons, and idle
 * the main looper after each action so posted work has run. Robolectric does not route a finished
 * child's result back to its parent, so save and the split-transfer test pass it on with
 * receiveResult. Every test starts the main screen first, and main() clears the search text
 * because that text carries over from one test to the next.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: payees and payers, reasons of a payee. */
@RunWith(RobolectricTestRunner.class)
public class PayeesTest {

	/**
	 * Resolves a string resource through Main.res, so the expected texts are the ones the screens
	 * render.
	 */
	private static String str(int id) {
		return Main.res.getString(id);
	}

	/** The texts of every row of a list screen, one a line. */
	private static String rows(ListActivity a) {
		// Each row gets a fresh view from the adapter (null convertView), and its texts are
		// collected by App.texts. Line breaks inside a row become spaces and the result is
		// trimmed, so a two-line row "Weekly" / "25.00" reads "Weekly 25.00" on one line.
		ListView list = a.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(App.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('\n');
		return sb.toString();
	}

	/**
	 * Returns the index of the first row that starts with the given text, so "Bakery" also matches
	 * a row "Bakery 12.00". When no row matches, the AssertionError lists every row so the failure
	 * shows what the list held.
	 */
	private static int row(ListActivity a, String text) {
		String[] lines = rows(a).split("\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith(text))
				return i;
		throw new AssertionError(text + " not in " + rows(a));
	}

	/**
	 * Clicks with a null view and id 0, then idles the main looper so the started activity or
	 * dialog exists before the test looks for it.
	 */
	private static void click(ListActivity a, int position) {
		a.getListView().performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-press menu of a row: picks the entry with that title. */
	private static void context(ListActivity a, int position, int title) {
		App.contextItem(a, a.getListView(), position, title);
	}

	/**
	 * Idling after the click lets the dialog's listener and anything it posts finish before the
	 * caller asserts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a name into the reason dialog and presses OK. */
	private static void name(String name) {
		// Relies on the reason dialog being the latest alert dialog shown, and on its custom view
		// being the EditText itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The intent ActItem and ActReminder send to a picker. */
	private static Intent pick(String activity, String payee, int type) {
		// The casts pick the CharSequence overload of putExtra, so payee and reason are stored as
		// CharSequence extras. The reason is sent empty.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setClassName(Main.main, "com.zalsara.moneyTrial." + activity);
		intent.putExtra("payee", (CharSequence) payee);
		intent.putExtra("type", type);
		intent.putExtra("reason", (CharSequence) "");
		return intent;
	}

	/** Saves the editor with that name and hands its result to the list. */
	private static void save(ListActivity list, ShadowActivity.IntentForResult r, String name) {
		// Starts the editor from the intent the list asked for, saves it, and requires it to
		// finish before passing its result code and intent back to the list.
		ActPayee editor = App.start(r.intent);
		((EditText) editor.findViewById(R.id.textPayee)).setText(name);
		editor.findViewById(R.id.buttonOk).performClick();
		assertTrue(editor.isFinishing());
		shadowOf(list).receiveResult(r.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/**
	 * The caller's assignment decides T. A mismatched type fails with a ClassCastException where
	 * the value is used, not here. A cancelled picker fails on the RESULT_OK check.
	 */
	private static <T> T result(Activity picker, String key) {
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		@SuppressWarnings("unchecked")
		T t = (T) shadowOf(picker).getResultIntent().getSerializableExtra(key);
		return t;
	}

	/** The main menu with an empty search text (Main.searchText outlives a test). */
	private static ActMain main() {
		// Shows the main screen with an empty search box so that a search left by an earlier test
		// cannot filter the lists.
		ActMain main = App.startMain();
		((EditText) main.findViewById(R.id.searchText)).setText("");
		return main;
	}

	/**
	 * Payees are type 1 and payers type 2. Each list shows only its own type, ends with its "new"
	 * row and carries the search text in its title.
	 */
	@Test
	public void mainMenuListsPayeesAndPayersByTypeFilteredBySearchText() {
		ActMain main = main();
		// A payer of type 2, which must appear only in the payers list.
		DatPayee payer = new DatPayee();
		payer.payee = "Employer";
		payer.type = 2;
		Main.db.insertPayee(payer);
		// a transfer row (type 3) is no payee
		Main.db.setPayeeTransfer("Savings", "Cash", "");

		// The payees list must include the seeded Supermarket and end with the "new payee" row,
		// with neither the payer nor the transfer row in it.
		main.findViewById(R.id.btnPayees).performClick();
		ActPayees payees = App.next(main);
		assertEquals(Main.title + str(R.string.payees), payees.getTitle().toString());
		String rows = rows(payees);
		assertTrue(rows, rows.contains("Supermarket\n") && rows.endsWith(str(R.string.newPayee2) + "\n"));
		assertFalse(rows.contains("Employer") || rows.contains("Savings"));

		main.findViewById(R.id.btnPayers).performClick();
		ActPayees payers = App.next(main);
		// Only the payer inserted above is of type 2, so the payers list is that payer plus its
		// "new payer" row.
		assertEquals("Employer\n" + str(R.string.newPayer2) + "\n", rows(payers));

		((EditText) main.findViewById(R.id.searchText)).setText("BAK");
		main.findViewById(R.id.btnPayees).performClick();
		payees = App.next(main);
		assertEquals(Main.title + str(R.string.payees) + " [bak]", payees.getTitle().toString());
		assertEquals("Bakery\n" + str(R.string.newPayee2) + "\n", rows(payees));
	}

	@Test
	public void payerIsCreatedEditedAndDeletedFromItsList() {
		// Runs one payer from creation to deletion. Row 0 is the "new payer" row while the list
		// holds no payers.
		ActMain main = main();
		main.findViewById(R.id.btnPayers).performClick();
		ActPayees list = App.next(main);

		// The "new payer" row opens the editor with ACTION_INSERT and a DatPayee already set to
		// type 2.
		click(list, 0);
		ShadowActivity.IntentForResult r = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_INSERT, r.intent.getAction());
		assertEquals(2, ((DatPayee) r.intent.getSerializableExtra("datPayee")).type);
		save(list, r, "Employer");
		assertEquals(2, Main.db.getPayee("Employer", 2).type);
		// After the result comes back the list shows the saved payer at row 0, so it reloads on
		// the result.
		assertEquals("Employer", rows(list).split("\n")[0]);
		// A split item memorised under the payer's old name, used to check that renaming carries
		// it over.
		DatSplitItem split = new DatSplitItem();
		split.payee = "Employer";
		split.type = 2;
		split.reason = "Salary";
		split.amount = 100;
		Main.db.insertSplitItem(split);

		// Edit is reached from the long-press menu and opens the editor with ACTION_EDIT.
		context(list, 0, R.string.editPayer);
		r = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, r.intent.getAction());
		save(list, r, "Employer Ltd");
		assertEquals("Employer Ltd\n" + str(R.string.newPayer2) + "\n", rows(list));
		// its memorised split items follow the new name
		assertEquals(100, Main.db.getSplitItemsTotal("Employer Ltd", 2, "Salary"));

		// Viewing items starts ActItems with the payee's current name as the "payee" extra.
		context(list, 0, R.string.menu_viewItems);
		Intent items = shadowOf(list).getNextStartedActivity();
		assertEquals("com.zalsara.moneyTrial.ActItems", items.getComponent().getClassName());
		assertEquals("Employer Ltd", items.getStringExtra("payee"));

		// Removing asks for confirmation first. Only the positive button deletes the row and takes
		// it off the list.
		context(list, 0, R.string.removePayer);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(Main.db.getPayee("Employer Ltd", 2));
		assertEquals(str(R.string.newPayer2) + "\n", rows(list));
	}

	@Test
	public void entryScreenPicksAPayeeWithItsRecentsOrANewOne() {
		// Bakery is a seeded type-1 payee. Its recent reason, target, category and subcategory are
		// stored so the picker can return them.
		App.startMain();
		DatPayee bakery = Main.db.getPayee("Bakery", 1);
		bakery.recentReason = "Bread";
		bakery.recentTarget = "Household";
		bakery.recentCategory = "Food";
		bakery.recentSubcategory = "Groceries";
		Main.db.updatePayee(bakery);

		// In ACTION_PICK mode the list is titled "select payee". A click finishes it with the
		// chosen DatPayee, recents included.
		ActPayees picker = App.start(pick("ActPayees", "Supermarket", 1));
		assertEquals(Main.title + str(R.string.selectPayee), picker.getTitle().toString());
		click(picker, row(picker, "Bakery"));
		DatPayee picked = result(picker, "datPayee");
		assertEquals("Bakery", picked.payee);
		assertEquals("Bread", picked.recentReason);
		assertEquals("Household", picked.recentTarget);
		assertEquals("Groceries", picked.recentSubcategory);

		// Picking the "new payee" row opens the editor. Once it is saved, the picker returns the
		// new payee with the type it was asked for.
		picker = App.start(pick("ActPayees", "", 1));
		click(picker, row(picker, str(R.string.newPayee2)));
		save(picker, shadowOf(picker).getNextStartedActivityForResult(), "Butcher");
		picked = result(picker, "datPayee");
		assertEquals("Butcher", picked.payee);
		assertEquals(1, picked.type);
	}

	@Test
	public void reasonIsCreatedPickedWithItsSplitTotalRenamedAndDeleted() {
		// Reasons belong to a payee and a type. A new name is trimmed and stored, a known name
		// returns the stored reason, and rename and delete keep the list open.
		App.startMain();
		Intent pick = pick("ActReasons", "Supermarket", 1);
		ActReasons reasons = App.start(pick);
		// With no reasons stored, the list holds only the "new reason" row.
		assertEquals(str(R.string.newReason2) + "\n", rows(reasons));
		click(reasons, 0);
		// The surrounding spaces are trimmed before the reason is stored, and the stored row id
		// comes back in the result.
		name(" Weekly ");
		DatReason created = result(reasons, "datReason");
		assertEquals("Weekly", created.reason);
		assertEquals("Supermarket", created.payee);
		assertTrue(created.rowid > 0);

		// A split item under the reason makes the row show its total, formatted with the account
		// currency's scale, after the name.
		DatSplitItem split = new DatSplitItem();
		split.payee = "Supermarket";
		split.type = 1;
		split.reason = "Weekly";
		split.amount = 2500;
		Main.db.insertSplitItem(split);
		reasons = App.start(pick);
		assertEquals("Weekly " + Format.formatDecimal(2500, Main.datCurrencyAccount.scale), rows(reasons).split("\n")[0]);
		click(reasons, 0);
		assertEquals(2500, ((DatReason) result(reasons, "datReason")).total);

		// an existing name returns that reason
		reasons = App.start(pick);
		click(reasons, 1);
		name("Weekly");
		assertEquals(created.rowid, ((DatReason) result(reasons, "datReason")).rowid);
		assertEquals(1, Main.db.getReasons("Supermarket", 1).size());

		reasons = App.start(pick);
		// The rename dialog opens holding the current name. Renaming keeps the picker open and
		// carries the split total over to the new name.
		context(reasons, 0, R.string.menu_renameReason);
		assertEquals("Weekly", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		name("Monthly");
		assertFalse(reasons.isFinishing());
		assertTrue(rows(reasons).startsWith("Monthly "));
		assertNull(Main.db.getReason("Supermarket", 1, "Weekly"));
		assertEquals(2500, Main.db.getReason("Supermarket", 1, "Monthly").total);

		// The delete entry asks first. After the positive button the list is back to its "new
		// reason" row and nothing is stored for the payee.
		context(reasons, 0, R.string.menu_deleteReason);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.newReason2) + "\n", rows(reasons));
		assertTrue(Main.db.getReasons("Supermarket", 1).isEmpty());
	}

	@Test
	public void transferReasonsBelongToTheDestinationAccount() {
		// Transfer reasons are stored under the payee and TYPE_TRANSFER, so they stay apart from
		// type-1 reasons of a payee with the same name.
		App.startMain();
		// as ActTransfer does before it opens the picker
		Main.db.setPayeeTransfer("Savings", "Cash", "");
		ActReasons reasons = App.start(pick("ActReasons", "Savings", DatPayee.TYPE_TRANSFER));
		click(reasons, 0);
		name("Holiday fund");
		DatReason picked = result(reasons, "datReason");
		assertEquals("Holiday fund", picked.reason);
		assertEquals(DatPayee.TYPE_TRANSFER, picked.type);
		assertEquals("Savings", picked.payee);
		// Savings has no type-1 reasons, yet the transfer picker lists Holiday fund again.
		assertTrue(Main.db.getReasons("Savings", 1).isEmpty());
		assertEquals("Holiday fund\n" + str(R.string.newReason2) + "\n",
				rows(App.start(pick("ActReasons", "Savings", DatPayee.TYPE_TRANSFER))));
	}

	@Test
	public void splitTransferSendsPayeeAndTypeToThePickersAndTakesThePickedReason() {
		// The split editor passes its item's type to the payee picker, then the picked payee and
		// that type to the reason picker.
		App.startMain();
		DatSplitItem split = new DatSplitItem();
		split.payee = "Supermarket";
		split.type = 1;
		Intent edit = new Intent(Intent.ACTION_EDIT);
		edit.setClassName(Main.main, "com.zalsara.moneyTrial.ActSplitTransfer");
		edit.putExtra("datSplitItem", split);
		ActSplitTransfer editor = App.start(edit);

		// The payee picker is started by the test, and its result is handed to the editor by hand.
		App.click(editor, R.id.textPayee);
		ShadowActivity.IntentForResult r = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(1, r.intent.getIntExtra("type", 0));
		ActPayees payees = App.start(r.intent);
		click(payees, row(payees, "Bakery"));
		shadowOf(editor).receiveResult(r.intent, shadowOf(payees).getResultCode(), shadowOf(payees).getResultIntent());

		// The reason request must carry Bakery, the payee just picked, not the split item's
		// Supermarket.
		App.click(editor, R.id.textReason);
		r = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals("Bakery", r.intent.getStringExtra("payee"));
		assertEquals(1, r.intent.getIntExtra("type", 0));
		ActReasons reasons = App.start(r.intent);
		click(reasons, 0);
		name("Rolls");
		shadowOf(editor).receiveResult(r.intent, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
		// The picked reason shows on the reason button and is stored under Bakery and type 1.
		assertEquals("Rolls", ((android.widget.Button) editor.findViewById(R.id.textReason)).getText().toString());
		assertTrue(Main.db.getReason("Bakery", 1, "Rolls") != null);
	}

	@Test
	public void emptyNamesAreRefused() {
		// A name of only spaces is refused with a toast. The reason picker stays open and nothing
		// is stored.
		App.startMain();
		ActReasons reasons = App.start(pick("ActReasons", "Supermarket", 1));
		click(reasons, 0);
		name("   ");
		assertEquals(str(R.string.msgReason), ShadowToast.getTextOfLatestToast());
		assertFalse(reasons.isFinishing());
		assertTrue(Main.db.getReasons("Supermarket", 1).isEmpty());

		// OK in a payee editor with no name shows the payee message and keeps the editor open.
		ActPayees payees = App.start(pick("ActPayees", "", 1));
		click(payees, row(payees, str(R.string.newPayee2)));
		ActPayee editor = App.start(shadowOf(payees).getNextStartedActivityForResult().intent);
		editor.findViewById(R.id.buttonOk).performClick();
		assertEquals(str(R.string.msgPayee), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}
}

/*
 * Runs the export and import screens end to end on seeded items, comparing the database and the
 * written DAT, CSV and QIF files with expected text. seed fills a few items into Cash and Checking
 * along with their payees and reasons. items turns an account's items for the tested month into
 * sorted lines plus its balance, so a snapshot taken before can be compared with the state after
 * an export that deletes and an import that restores. Exports and imports run on a worker thread
 * behind a ProgressDialog, so result waits for that dialog to go and returns the message shown
 * afterwards; tests call it before looking at files or data.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 25 and 26: export and import through the main menu's Export and Import. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * The current test's main screen, set by seed, which every test calls first; the menu helpers
	 * open their screens from it.
	 */
	private ActMain main;

	// ---- seeded data and what the database holds

	/** Items of January 2024 (and one of Checking), with their payees and reasons stored. */
	private void seed() {
		// the export options of a fresh install (Main's statics outlive a test)
		Main.deleteItems = false;
		main = App.startMain();
		// Cash gets an expense of 1250, an income of 5000 and an expense of 300, for a balance of
		// 5000 - 1250 - 300 = 3450, the figure the DAT account line carries. The first note holds
		// a newline, to test how each format writes it.
		item("Cash", "Shop", 1, 1250, 20240105, true, "bread\nand milk");
		item("Cash", "Boss", 2, 5000, 20240106, false, "");
		item("Cash", "Shop", 1, 300, 20240120, false, "");
		item("Checking", "Shop", 1, 700, 20240110, false, "");
	}

	/**
	 * Inserts one item and asserts a 0 return, then stores its payee unless one with that name and
	 * type exists, and adds a reason named after the amount. Type 1 fills the expense amount; any
	 * other type fills the income amount.
	 */
	private static void item(String account, String payee, int type, long amount, int date, boolean cleared, String note) {
		DatItem item = new DatItem();
		item.account = account;
		item.target = "Household";
		item.category = "Food";
		item.subcategory = "Groceries";
		item.payee = payee;
		item.reason = "r" + amount;
		item.note = note;
		item.date = date;
		item.type = type;
		item.cleared = cleared;
		item.amountAccount = amount;
		if (type == 1)
			item.amountExpense = amount;
		else
			item.amountIncome = amount;
		assertEquals(0, Main.db.insertItem(item, true, false, true));
		if (Main.db.getPayee(payee, type) == null) {
			DatPayee datPayee = new DatPayee();
			datPayee.payee = payee;
			datPayee.type = type;
			Main.db.insertPayee(datPayee);
		}
		DatReason datReason = new DatReason();
		datReason.payee = payee;
		datReason.type = type;
		datReason.reason = item.reason;
		Main.db.insertReason(datReason);
	}

	/** The items of an account (or all) of January 2024, one a line, and the account's balance. */
	private static String items(String account) {
		// Lines are sorted so the snapshot does not depend on the order the database returns them.
		// The balance line is left out for the all-accounts label, which names no single account.
		List<String> lines = new ArrayList<String>();
		for (DatItem i : Main.db.getItems(account, 20240101, 20240131))
			lines.add(i.date + " " + i.type + " " + i.account + " " + i.payee + " " + i.reason + " " + i.target + " "
					+ i.category + ":" + i.subcategory + " " + i.amountAccount + " " + i.amountExpense + " "
					+ i.amountIncome + " " + i.cleared + " [" + i.note + "]");
		Collections.sort(lines);
		if (!account.equals(Main.res.getString(R.string.allAccounts1)))
			lines.add("balance " + Main.db.getAccount(account).balance);
		return String.join("\n", lines);
	}

	// ---- the screens

	private <T extends Activity> T open(int menuItem) {
		// Menu items 2 and 3 open the export and import screens, and the started activity is
		// returned as the screen under test.
		shadowOf(main).clickMenuItem(menuItem);
		return App.next(main);
	}

	/** Picks a value from the list dialog that the button opens. */
	private static void pick(Activity activity, int button, String value) {
		// Looks for the first ListView in the dialog that the button opened and clicks the entry
		// equal to the value; a missing entry fails with the value named.
		App.click(activity, button);
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(value)) {
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(value + " not offered");
	}

	private static void date(Activity activity, int button, int year, int month, int day) {
		// The date picker takes a zero-based month, hence month - 1.
		App.click(activity, button);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void check(Activity activity, int id, boolean checked) {
		((CheckBox) activity.findViewById(id)).setChecked(checked);
	}

	private static void text(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void select(Activity activity, int id, int position) {
		((Spinner) activity.findViewById(id)).setSelection(position);
	}

	/** Lets the worker thread finish and returns the message the screen shows then. */
	private static String result() throws InterruptedException {
		// Waits up to 500 rounds of 10 ms, about five seconds, while a ProgressDialog is still the
		// latest alert. Each round idles the main looper, so the worker's posted result can
		// replace the progress dialog.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse("still working", dialog instanceof ProgressDialog);
		// If the wait ran out, this assertion reports the stuck state instead of reading a
		// progress message.
		return shadowOf(dialog).getMessage().toString();
	}

	private static void starts(String prefix, String message) {
		assertTrue(message, message.startsWith(prefix));
	}

	/**
	 * Depth-first search from the view, the view itself included, for the first instance of the
	 * type; returns null when none is found.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String read(File file) throws Exception {
		// Files are read and compared as UTF-8 text.
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}

	// ---- job 25 and 26: DAT

	private ActExport exportDat(String name, boolean email) throws InterruptedException {
		// Shared by the DAT tests: exports every item to the named file and checks that the final
		// message ends with the exported-count text.
		ActExport export = open(2);
		pick(export, R.id.textFileType, "DAT");
		text(export, R.id.textFileName, name);
		check(export, R.id.checkEmail, email);
		App.click(export, R.id.buttonExport);
		String message = result();
		assertTrue(message, message.endsWith(" " + Main.res.getString(R.string.itemsExported)));
		return export;
	}

	@Test
	public void aTurnedScreenStaysTheOneTheExportReportsTo() throws Exception {
		seed();
		// The activity is built through a controller from the intent the menu started, so that a
		// configuration change can be applied to it while the export runs.
		shadowOf(main).clickMenuItem(2);
		ActivityController<ActExport> controller = Robolectric.buildActivity(ActExport.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ActExport export = controller.get();
		pick(export, R.id.textFileType, "DAT");
		text(export, R.id.textFileName, "turned");
		check(export, R.id.checkEmail, false);
		App.click(export, R.id.buttonExport);
		Configuration turned = new Configuration(export.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Turning the screen mid-export must keep the same activity instance alive, and the
		// worker's result must still reach it.
		controller.configurationChange(turned);
		assertSame(export, controller.get());
		assertFalse(export.isDestroyed());
		String message = result();
		assertTrue(message, message.endsWith(" " + Main.res.getString(R.string.itemsExported)));
	}

	@Test
	public void datBackupIsSentByMailAndRestoresEverything() throws Exception {
		seed();
		// With two recipients and an empty CC, the share intent should carry both addresses and no
		// CC extra, and the To setting is written into the backup.
		Main.emailTo = "me@example.com,you@example.com";
		Main.emailCC = "";
		// Snapshot of all items and of both accounts, compared later with the state after the
		// restore.
		String before = items(Main.res.getString(R.string.allAccounts1)) + "\n" + items("Cash") + "\n" + items("Checking");

		ActExport export = exportDat("backup", true);
		// The period controls are hidden while DAT is the chosen type.
		assertEquals(View.GONE, export.findViewById(R.id.period).getVisibility());

		File file = new File(Environment.getExternalStorageDirectory(), "gbaMoney/backup.dat");
		assertEquals(file.getAbsolutePath(), Main.exportPath);
		String dat = read(file);
		// The DAT file holds an account line with Cash's 3450 balance, item lines in which the
		// note's newline is written as a backslash, and a settings line for emailTo.
		assertTrue(dat.contains("A\tCash\t3450\tUSD\t"));
		assertTrue(dat.contains("20240105\t101\tCash\tShop\tr1250\tHousehold\tFood\tGroceries\t1250\t1250\t0\tbread\\and milk\t"));
		assertTrue(dat.contains("\nE\tS\temailTo\tme@example.com,you@example.com\n"));

		// the share intent carries the provider's content URI, the subject and the stored To
		Intent chooser = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI names the provider authority and the file's path under external storage, not the
		// raw file path.
		assertEquals("content://com.zalsara.moneyTrial.provider/external/gbaMoney/backup.dat", uri.toString());
		assertEquals("backup", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(2, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertFalse(send.hasExtra(Intent.EXTRA_CC));
		ProviderInfo provider = main.getPackageManager().resolveContentProvider("com.zalsara.moneyTrial.provider", 0);
		// The provider is not exported. It is created here so that the content resolver can answer
		// the query below.
		assertFalse(provider.exported);
		Robolectric.buildContentProvider(FileProvider.class).create(provider);
		// the provider maps the URI back to the file
		try (Cursor cursor = main.getContentResolver().query(uri, null, null, null, null)) {
			// The query returns the file's name and its size in bytes, proving that the URI maps
			// back to the written file.
			assertTrue(cursor.moveToFirst());
			assertEquals("backup.dat", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}

		// changes after the backup, then a restore over an emptied database
		item("Cash", "Bakery", 1, 99, 20240115, false, "");
		Main.db.deleteAccount(Main.db.getAccount("Checking"));
		Main.emailTo = "";
		ActImport restore = open(3);
		pick(restore, R.id.textFileType, "DAT");
		text(restore, R.id.textFileName, "backup");
		// Delete-all empties the database first and has to be confirmed before the import starts.
		check(restore, R.id.checkDeleteAll, true);
		App.click(restore, R.id.buttonImport);
		App.confirm();
		// every line of the backup is restored
		int lines = dat.split("\n").length;
		assertEquals(lines + " " + Main.res.getString(R.string.itemsImported) + "\n" + lines + " "
				+ Main.res.getString(R.string.linesRead), result());
		assertEquals(before, items(Main.res.getString(R.string.allAccounts1)) + "\n" + items("Cash") + "\n" + items("Checking"));
		// The settings line restores the To setting as well as the items.
		assertEquals("me@example.com,you@example.com", Main.emailTo);
	}

	/** Restoring a backup over the same data skips every item and leaves no transaction open. */
	@Test
	public void datRestoreOverTheSameItemsCommits() throws Exception {
		seed();
		String before = items(Main.res.getString(R.string.allAccounts1));
		// Exporting without mail and importing the same file back into unchanged data makes each
		// of the four seeded items a duplicate.
		exportDat("same", false);

		ActImport restore = open(3);
		pick(restore, R.id.textFileType, "DAT");
		text(restore, R.id.textFileName, "same");
		App.click(restore, R.id.buttonImport);
		assertTrue(result().contains("\n4 " + Main.res.getString(R.string.itemsDuplicate)));
		// the worker thread must not keep the database: another thread reads it at once
		Thread reader = new Thread(() -> Main.db.getCountItems());
		// As a daemon, a reader left blocked on the database does not keep the JVM alive, and join
		// waits at most five seconds for it.
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertFalse("database left in an open transaction", reader.isAlive());
		assertEquals(before, items(Main.res.getString(R.string.allAccounts1)));
	}

	// ---- CSV

	@Test
	public void csvOfAnAccountAndPeriodImportsBack() throws Exception {
		seed();
		String before = items("Cash");

		ActExport export = open(2);
		pick(export, R.id.textFileType, "CSV");
		// Unlike DAT, CSV shows the period controls.
		assertEquals(View.VISIBLE, export.findViewById(R.id.period).getVisibility());
		pick(export, R.id.textAccount, "Cash");
		// Only Cash items in the chosen period are exported: the 1250 expense and the 5000 income,
		// but not the later 300 expense.
		date(export, R.id.textFrom, 2024, 1, 1);
		date(export, R.id.textTo, 2024, 1, 10);
		text(export, R.id.textFileName, "csv");
		check(export, R.id.checkEmail, false);
		check(export, R.id.checkOnlyNew, false);
		// Delete removes the exported items and Adjust balance takes their amounts out of the
		// balance; the export asks for confirmation first.
		check(export, R.id.checkDelete, true);
		check(export, R.id.checkAdjustBalance, true);
		App.click(export, R.id.buttonExport);
		App.confirm();
		assertEquals("2 " + Main.res.getString(R.string.itemsExported), result());

		File file = new File(Main.exportPath);
		// The file name is built from the entered name, the account and the period's first and
		// last day.
		assertEquals("csv-Cash-20240101-20240110.csv", file.getName());
		// CSV amounts have two decimals with expenses negative, the note's newline again becomes a
		// backslash, and lines end with CRLF.
		assertEquals("Date,Type,Account,Payee,Reason,Class,Category,Subcategory,Amount,Expense,Income,Notes,Currency\r\n"
				+ "2024-01-05,101,Cash,Shop,r1250,Household,Food,Groceries,-12.50,12.50,0.00,bread\\and milk,USD\r\n"
				+ "2024-01-06,2,Cash,Boss,r5000,Household,Food,Groceries,50.00,0.00,50.00,,USD\r\n", read(file));
		// deleted after the export, the balance adjusted
		assertEquals("20240120 1 Cash Shop r300 Household Food:Groceries 300 300 0 false []\nbalance -300", items("Cash"));

		// The balance above is 3450 - (5000 - 1250) = -300. Importing the CSV with Adjust balance
		// brings both items back, and with them the 3450 balance.
		ActImport imp = open(3);
		pick(imp, R.id.textFileType, "CSV");
		text(imp, R.id.textFileName, file.getName());
		check(imp, R.id.checkAdjustBalance, true);
		App.click(imp, R.id.buttonImport);
		starts("2 " + Main.res.getString(R.string.itemsImported), result());
		assertEquals(before, items("Cash"));
	}

	// ---- QIF

	@Test
	public void qifWithTheScreensOptionsImportsBack() throws Exception {
		seed();
		String before = items("Cash");

		ActExport export = open(2);
		// In the expected file, date format option 1 writes day/month/year, decimal option 1
		// writes a comma, and X marks the cleared item.
		pick(export, R.id.textFileType, "QIF");
		pick(export, R.id.textAccount, "Cash");
		pick(export, R.id.textTarget, "Personal");
		select(export, R.id.spinnerDateFormat, 1);
		select(export, R.id.spinnerDecimalPoint, 1);
		text(export, R.id.textClearedChar, "X");
		text(export, R.id.textFileName, "qif");
		check(export, R.id.checkEmail, false);
		check(export, R.id.checkOnlyNew, false);
		check(export, R.id.checkClass, true);
		// With Payee description on, payee and reason are joined as Shop/r1250 in the P line, and
		// the note's newline turns into a space in the M line.
		check(export, R.id.checkPayeeDescr, true);
		check(export, R.id.checkDelete, true);
		check(export, R.id.checkAdjustBalance, true);
		App.click(export, R.id.buttonExport);
		App.confirm();
		// All three Cash items go out; with delete and adjust balance, Cash ends at 3450 - 3450 =
		// 0.
		assertEquals("3 " + Main.res.getString(R.string.itemsExported), result());

		File file = new File(Main.exportPath);
		assertEquals("qif-Cash-20240101-20240120.qif", file.getName());
		assertEquals("!Account\nNCash\nTBank\n^\n!Type:Bank\n"
				+ "D5/1/2024\nPShop/r1250\nMbread and milk\nCX\nU-12,50\nT-12,50\nLFood:Groceries\n^\n"
				+ "D6/1/2024\nPBoss/r5000\nU50,00\nT50,00\nLFood:Groceries\n^\n"
				+ "D20/1/2024\nPShop/r300\nU-3,00\nT-3,00\nLFood:Groceries\n^\n", read(file));
		assertEquals("balance 0", items("Cash"));

		ActImport imp = open(3);
		pick(imp, R.id.textFileType, "QIF");
		pick(imp, R.id.textAccount, "Cash");
		pick(imp, R.id.textTarget, "Household");
		// The import uses the same date format and decimal options as the export, and Household is
		// picked as the class so the items come back with their seeded class.
		select(imp, R.id.spinnerDateFormat, 1);
		select(imp, R.id.spinnerDecimalPoint, 1);
		text(imp, R.id.textFileName, file.getName());
		check(imp, R.id.checkPayeeDescr, true);
		check(imp, R.id.checkAdjustBalance, true);
		App.click(imp, R.id.buttonImport);
		// three records read, each counted once
		starts("3 " + Main.res.getString(R.string.itemsImported), result());
		// the note went into the memo line with the reason, and comes back as the note
		assertEquals(before.replace("[bread\nand milk]", "[bread and milk]"), items("Cash"));
	}

	// ---- refused input

	@Test
	public void missingFileOrNameIsRefusedAndChangesNothing() throws Exception {
		seed();
		String before = items(Main.res.getString(R.string.allAccounts1));

		ActImport imp = open(3);
		pick(imp, R.id.textFileType, "DAT");
		// A blank name is refused on the spot: focus moves to the name field and no progress
		// dialog appears.
		text(imp, R.id.textFileName, " ");
		imp.findViewById(R.id.textFileType).requestFocus();
		assertFalse(imp.findViewById(R.id.textFileName).hasFocus());
		App.click(imp, R.id.buttonImport);
		assertTrue(imp.findViewById(R.id.textFileName).hasFocus());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		// A name with no file behind it gets as far as the worker, whose message reports the
		// failed read with FileNotFoundException, and no data changes.
		text(imp, R.id.textFileName, "nothing-here");
		App.click(imp, R.id.buttonImport);
		String message = result();
		assertTrue(message, message.startsWith(Main.res.getString(R.string.msgFileRead)));
		assertTrue(message.contains("FileNotFoundException"));
		assertEquals(before, items(Main.res.getString(R.string.allAccounts1)));

		ActExport export = open(2);
		// On export, an empty name likewise opens no dialog, so the latest dialog stays the one
		// from before, and focus moves to the name field.
		text(export, R.id.textFileName, "");
		export.findViewById(R.id.textFileType).requestFocus();
		assertFalse(export.findViewById(R.id.textFileName).hasFocus());
		Dialog last = ShadowDialog.getLatestDialog();
		App.click(export, R.id.buttonExport);
		assertEquals(last, ShadowDialog.getLatestDialog());
		assertTrue(export.findViewById(R.id.textFileName).hasFocus());
	}
}

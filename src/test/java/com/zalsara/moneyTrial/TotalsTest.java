/*
 * Seeds items and a budget straight into Main.db, opens ActTotals from the main menu and checks
 * its tree of rows, which runs from class through category and subcategory down to payee. Rows are
 * read through the list adapter as joined texts. Clicks go through `performItemClick` and are
 * followed by a main-looper idle, so the list has been rebuilt before it is read. Context menu
 * actions are run by building the row's menu and passing an item to `onContextItemSelected`. The
 * chart views are inspected through their private fields `datTotal`, `columnWidth` and
 * `budgetType` using ReflectionHelpers.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;


import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 23 and 24: totals of a period down to payees, export, history and category charts. */
@RunWith(RobolectricTestRunner.class)
public class TotalsTest {

	/**
	 * `MENU_EXPORT` is an options menu id, while the `MENU_ITEM_*` ids belong to the row context
	 * menu. The two export ids share a value because they live in different menus.
	 */
	private static final int MENU_EXPORT = Menu.FIRST + 1;
	private static final int MENU_ITEM_EXPORT = Menu.FIRST + 1;
	private static final int MENU_ITEM_CHART = Menu.FIRST + 2;
	private static final int MENU_ITEM_HISTORY = Menu.FIRST + 3;

	/**
	 * Stores one Cash item. Amounts are in hundredths, so 1250 shows as "$ 12.50". Income goes
	 * into `amountIncome` and every other type into `amountExpense`, while `amountAccount` is
	 * always set. `insertItems` must return 0.
	 */
	private static void item(String target, String category, String subcategory, String payee, int type,
			long amount, int date) {
		DatItem item = new DatItem();
		item.account = "Cash";
		item.target = target;
		item.category = category;
		item.subcategory = subcategory;
		item.payee = payee;
		item.type = type;
		item.date = date;
		item.amountAccount = amount;
		if (type == DatItem.TYPE_INCOME)
			item.amountIncome = amount;
		else
			item.amountExpense = amount;
		assertEquals(0, Main.db.insertItems(item, null));
	}

	/** Main menu → Totals, with items in two classes (March and February 2024) and a month budget. */
	private static ActTotals startTotals() {
		ActMain main = App.startMain();
		item("Household", "Food", "Groceries", "Supermarket", DatItem.TYPE_EXPENSE, 1250, 20240305);
		item("Household", "Food", "Groceries", "Bakery", DatItem.TYPE_EXPENSE, 300, 20240310);
		item("Household", "Food", "Restaurants", "Pizzeria", DatItem.TYPE_EXPENSE, 2000, 20240312);
		item("Business", "Income", "Salary", "Employer", DatItem.TYPE_INCOME, 100000, 20240301);
		item("Household", "Food", "Groceries", "Supermarket", DatItem.TYPE_EXPENSE, 500, 20240215);
		DatBudget budget = new DatBudget();
		budget.target = "Household";
		budget.category = "Food";
		budget.fromDate = 20240100;
		budget.amount = 5000;
		assertEquals(0, Main.db.insertBudget(budget));
		// The totals button starts ActTotals for a result with request code 4 and ACTION_VIEW;
		// `App.start` then launches that exact intent.
		App.click(main, R.id.btnTotals);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(4, request.requestCode);
		assertEquals(Intent.ACTION_VIEW, request.intent.getAction());
		return App.start(request.intent);
	}

	private static ListView list(ActTotals totals) {
		return (ListView) totals.findViewById(android.R.id.list);
	}

	private static View row(ActTotals totals, int position) {
		ListView list = list(totals);
		// Each call builds a fresh row view from the adapter's current state, so a row fetched
		// before a click does not reflect that click.
		return list.getAdapter().getView(position, null, list);
	}

	/** All rows, one a line, each row's texts joined by "|". */
	private static String rows(ActTotals totals) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list(totals).getAdapter().getCount(); i++)
			sb.append(App.texts(row(totals, i)).trim().replace('\n', '|')).append('\n');
		return sb.toString();
	}

	private static void click(ActTotals totals, int position) {
		list(totals).performItemClick(row(totals, position), position, 0);
		// Idling the main looper runs the work posted by the click before the rows are read again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a context menu item on a row as a long press would. */
	private static void contextItem(ActTotals totals, int position, int id) {
		// Builds the row's context menu as a long press would, then runs the item with the given
		// id directly.
		totals.onContextItemSelected(App.contextMenu(totals, list(totals), position).findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewChartBar findChart(View view) {
		if (view instanceof ViewChartBar)
			return (ViewChartBar) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ViewChartBar chart = findChart(((ViewGroup) view).getChildAt(i));
				if (chart != null)
					return chart;
			}
		return null;
	}

	private static DatTotal chartTotal(ViewChartBar chart) {
		return ReflectionHelpers.getField(chart, "datTotal");
	}

	@Test
	public void monthTotalsWithBudgetOpenDownToPayees() {
		ActTotals totals = startTotals();
		// the month of the latest item
		assertEquals("March", App.text(totals, R.id.month));
		assertEquals("2024", App.text(totals, R.id.year));
		assertEquals("Totals", App.text(totals, R.id.title));
		// The total is income minus expenses for the month: 1000.00 − (12.50 + 3.00 + 20.00) =
		// 964.50. The Household row shows its own 35.50.
		assertEquals("$ 964.50", App.text(totals, R.id.total));
		assertEquals("Business|$ 1000.00\nHousehold|$ 35.50\n", rows(totals));
		// A closed row that has children shows `drawableOpen`; once opened, it shows
		// `drawableClose`.
		assertSame(Main.drawableOpen, ((ImageView) row(totals, 1).findViewById(R.id.icon)).getDrawable());

		click(totals, 1);
		assertEquals("Business|$ 1000.00\nHousehold|$ 35.50\nFood|$ 35.50\n", rows(totals));
		assertSame(Main.drawableClose, ((ImageView) row(totals, 1).findViewById(R.id.icon)).getDrawable());
		DatTotal food = (DatTotal) list(totals).getAdapter().getItem(2);
		assertEquals(5000, food.budgetMonth);
		// A budget amount of 5000 appears as `budgetMonth`, and the bar's `budgetType` is 1 in a
		// month view; the whole-year test expects 2.
		assertEquals(1, (int) ReflectionHelpers.getField(row(totals, 2).findViewById(R.id.bar), "budgetType"));

		click(totals, 2);
		click(totals, 3);
		// Groceries sums its payees, 3.00 + 12.50 = 15.50, and the payees are listed Bakery before
		// Supermarket.
		assertEquals("Business|$ 1000.00\nHousehold|$ 35.50\nFood|$ 35.50\nGroceries|$ 15.50\n"
				+ "Bakery|$ 3.00\nSupermarket|$ 12.50\nRestaurants|$ 20.00\n", rows(totals));
		// A payee row has no children, so it shows `drawableView`; clicking it opens the item list
		// instead.
		assertSame(Main.drawableView, ((ImageView) row(totals, 5).findViewById(R.id.icon)).getDrawable());

		// closing a row hides its whole branch
		click(totals, 1);
		assertEquals("Business|$ 1000.00\nHousehold|$ 35.50\n", rows(totals));
	}

	@Test
	public void previousNextAndWholeYearChangeTheFigures() {
		ActTotals totals = startTotals();
		click(totals, 1);
		click(totals, 2);
		// The previous month holds only the 5.00 Supermarket expense and no income, so the
		// Business row drops out.
		App.click(totals, R.id.previous);
		assertEquals("February", App.text(totals, R.id.month));
		// open rows stay open in the new period
		assertEquals("Household|$ 5.00\nFood|$ 5.00\nGroceries|$ 5.00\n", rows(totals));

		// whole year from the month list: sums of the year, year budgets on the bars
		App.click(totals, R.id.month);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView months = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Entry 1 of the month list selects the whole year. The year sums are then Groceries 12.50
		// + 3.00 + 5.00 = 20.50 and Household 20.50 + 20.00 = 40.50.
		months.performItemClick(null, 1, 1);
		assertEquals("2024", App.text(totals, R.id.year));
		assertEquals("Business|$ 1000.00\nHousehold|$ 40.50\nFood|$ 40.50\nGroceries|$ 20.50\nRestaurants|$ 20.00\n",
				rows(totals));
		assertEquals(2, (int) ReflectionHelpers.getField(row(totals, 1).findViewById(R.id.bar), "budgetType"));

		// The year after has no items, so there are no rows and the total text is empty rather
		// than zero.
		App.click(totals, R.id.next);
		assertEquals("2025", App.text(totals, R.id.year));
		assertEquals("", rows(totals));
		assertEquals("", App.text(totals, R.id.total));
	}

	@Test
	public void payeeRowOpensItsItemsAndChangedItemsAreReadAgain() {
		ActTotals totals = startTotals();
		click(totals, 1);
		click(totals, 2);
		click(totals, 3);
		// Position 5 is the Supermarket payee row; clicking it starts ActItems for a result,
		// filtered by all four names and without buttons.
		click(totals, 5);
		ShadowActivity.IntentForResult request = shadowOf(totals).getNextStartedActivityForResult();
		Intent intent = request.intent;
		assertEquals("com.zalsara.moneyTrial.ActItems", intent.getComponent().getClassName());
		assertEquals("Household", intent.getStringExtra("target"));
		assertEquals("Food", intent.getStringExtra("category"));
		assertEquals("Groceries", intent.getStringExtra("subcategory"));
		assertEquals("Supermarket", intent.getStringExtra("payee"));
		assertFalse(intent.getBooleanExtra("buttonsShown", true));

		// an item added in ActItems: it sets changed, the totals are read again on return
		item("Household", "Food", "Groceries", "Supermarket", DatItem.TYPE_EXPENSE, 1000, 20240320);
		ActTotals.changed = true;
		// With `changed` set, any returned result makes ActTotals read its figures again and reset
		// the flag. The extra 10.00 raises Supermarket to 22.50, Groceries to 25.50 and Food and
		// Household to 45.50.
		shadowOf(totals).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertFalse(ActTotals.changed);
		assertTrue(rows(totals), rows(totals).contains("Household|$ 45.50\nFood|$ 45.50\nGroceries|$ 25.50\n"
				+ "Bakery|$ 3.00\nSupermarket|$ 22.50\n"));
	}

	@Test
	public void exportWritesTotalsShownAndDetailsOfARow() throws Exception {
		ActTotals totals = startTotals();
		click(totals, 1);
		// With Household open, three rows are shown and exported: Business, Household and Food.
		// The file name ends in the period's year and month, and the message ends with the full
		// path.
		shadowOf(totals).clickMenuItem(MENU_EXPORT);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("3 rows exported\n"));
		assertTrue(Main.exportPath.endsWith("-totals-202403.html"));
		assertTrue(message.endsWith(Main.exportPath));
		String html = new String(Files.readAllBytes(new File(Main.exportPath).toPath()), "UTF-8");
		assertTrue(html, html.contains("<h1>Totals - March 2024</h1>"));
		assertTrue(html.contains("Business") && html.contains("$ 1000.00") && html.contains("Food")
				&& html.contains("$ 35.50"));
		// a payee row names its payee
		click(totals, 2);
		click(totals, 3);
		shadowOf(totals).clickMenuItem(MENU_EXPORT);
		html = new String(Files.readAllBytes(new File(Main.exportPath).toPath()), "UTF-8");
		// A payee row's HTML has the name cell, an empty middle cell and then the amount cell.
		assertTrue(html, html.contains(">Bakery</td>\n<td valign=top align=right></td>\n<td valign=top align=right>$ 3.00<"));

		// details of the Food row: its items of the month
		contextItem(totals, 2, MENU_ITEM_EXPORT);
		message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("3 transactions exported\n"));
		html = new String(Files.readAllBytes(new File(Main.exportPath).toPath()), "UTF-8");
		assertTrue(html.contains("Supermarket") && html.contains("Bakery") && html.contains("Pizzeria"));
		assertFalse(html.contains("Employer"));
	}

	@Test
	public void historyChartHasOneColumnPerPeriodAndASwipeMovesIt() {
		ActTotals totals = startTotals();
		click(totals, 1);
		// The history of the Food row has six monthly columns ending at the shown month. The
		// column before it holds the 500 expense. `budgetMonth` is −1 for months before the
		// budget's start and 5000 from that month on.
		contextItem(totals, 2, MENU_ITEM_HISTORY);
		ActChartHist hist = App.next(totals);
		ViewChartBar chart = findChart(hist.getWindow().getDecorView());
		DatTotal chartTotal = chartTotal(chart);
		Vector<DatTotal> columns = chartTotal.list;
		assertEquals(6, columns.size());
		assertEquals("October", columns.get(0).period);
		assertEquals("March", columns.get(5).period);
		assertEquals(500, columns.get(4).totalExpense);
		assertEquals(3550, columns.get(5).totalExpense);
		assertEquals(-1, columns.get(2).budgetMonth);
		assertEquals(5000, columns.get(3).budgetMonth);
		assertEquals(5000, chartTotal.totalExpense);

		// a swipe from right to left over two columns shows two periods later
		int width = ReflectionHelpers.getField(chart, "columnWidth");
		assertTrue(width > 0);
		// The press goes down at three column widths and up just under one, so the finger moves a
		// little over two widths to the left. The window shifts two periods later, which puts the
		// shown month at index 3 instead of 5.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3 * width, 10, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width - 1, 10, 0));
		columns = chartTotal(chart).list;
		assertEquals("December", columns.get(0).period);
		assertEquals(3550, columns.get(3).totalExpense);
		assertEquals("May", columns.get(5).period);
		// the period stays where the user left it
		assertEquals(20240300, Period.getDateFrom());
	}

	@Test
	public void categoryChartShowsTheChildrenOfARow() {
		ActTotals totals = startTotals();
		// The chart action on the Household row shows a dialog whose chart lists the row's
		// children with its own title. It does not open the row, so the list still has two rows.
		contextItem(totals, 1, MENU_ITEM_CHART);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		DatTotal chartTotal = chartTotal(findChart(dialog.getWindow().getDecorView()));
		assertEquals("Household - March 2024", chartTotal.period);
		assertEquals(1, chartTotal.list.size());
		assertEquals("Food", chartTotal.list.get(0).category);
		assertEquals(3550, chartTotal.list.get(0).totalExpense);
		// the row stays closed
		assertEquals(2, list(totals).getAdapter().getCount());
	}
}

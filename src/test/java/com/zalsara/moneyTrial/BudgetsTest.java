/*
 * Tests the budget screens through Robolectric: creating, editing, deleting and refused saving in
 * ActBudget from the ActBudgets list, and how budgets show up in ActTotals. openBudgets fills the
 * fields with the seeded class, category and subcategory, and later steps reuse them. Picker
 * buttons are answered with a hand-made RESULT_OK intent instead of a real picker activity. Year
 * and month are chosen by row index in a list dialog: year row 2 is the current year, row 3 the
 * year before; month row 1 is the whole year and row 4 is March, which is stored as fromDate
 * year*10000+300. Amounts are stored in cents for two-decimal currencies, so "150.00" becomes
 * 15000.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: budgets, from the main menu's Budgets button. */
@RunWith(RobolectricTestRunner.class)
public class BudgetsTest {

	/**
	 * Kept so later steps can open ActTotals from the same main menu and use it as the context of
	 * explicit intents.
	 */
	private ActMain main;
	private DatTarget target;
	private DatCategory category;
	private DatSubcategory subcategory;

	/** Main menu → Budgets, with a class, category and subcategory of the seeded data at hand. */
	private ActBudgets openBudgets() {
		main = App.startMain();
		// The first of each seeded list; the subcategory belongs to the chosen category.
		target = Main.db.getTargets(true).firstElement();
		category = Main.db.getCategories(true).firstElement();
		subcategory = Main.db.getSubcategories(category.category, true).firstElement();
		App.click(main, R.id.btnBudgets);
		return App.next(main);
	}

	/** Clicks a row of the budget list; returns the ActBudget it starts. */
	private ActBudget clickRow(ActBudgets budgets, int row) {
		ListView list = budgets.getListView();
		// Clicks with no row view and the adapter's id, which is enough for the list's item click
		// handler.
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		return App.next(budgets);
	}

	/** Presses a picker button and hands back what the real picker returns. */
	private void pick(ActBudget budget, int button, String key, Serializable dat) {
		App.click(budget, button);
		ShadowActivity.IntentForResult r = shadowOf(budget).getNextStartedActivityForResult();
		// No picker runs: the same key and object that a picker returns are fed straight back with
		// RESULT_OK.
		shadowOf(budget).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(key, dat));
	}

	/** Presses the year or month button and picks a row of its list_dialog choice. */
	private void choose(ActBudget budget, int button, int row) {
		App.click(budget, button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's ListView is found by searching its view tree, because the dialog exposes no
		// list.
		ListView list = findList(dialog.getWindow().getDecorView());
		list.performItemClick(null, row, row);
		// A choice must close the dialog.
		assertFalse(dialog.isShowing());
	}

	/**
	 * Depth-first search; returns the first ListView found, or null if the tree has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses OK in ActBudget and hands its result back to the list. */
	private void save(ActBudgets budgets, ActBudget budget) {
		App.click(budget, R.id.buttonOk);
		assertTrue(budget.isFinishing());
		// Takes the request that opened ActBudget from the list's queue, so the result reaches the
		// list as it would on a device.
		ShadowActivity.IntentForResult r = shadowOf(budgets).getNextStartedActivityForResult();
		shadowOf(budgets).receiveResult(r.intent, shadowOf(budget).getResultCode(),
				shadowOf(budget).getResultIntent());
	}

	private String row(ActBudgets budgets, int row) {
		ListView list = budgets.getListView();
		// The row's visible texts, one per line.
		return App.texts(list.getAdapter().getView(row, null, list));
	}

	/** A new budget for the current year and March, with class, category, subcategory, amount and note. */
	private ActBudgets createBudget() {
		ActBudgets budgets = openBudgets();
		// An empty list still has one row, the "new budget" placeholder, so row 0 opens an insert.
		assertEquals(1, budgets.getListView().getCount());
		ActBudget budget = clickRow(budgets, 0);
		assertEquals(Intent.ACTION_INSERT, budget.getIntent().getAction());
		pick(budget, R.id.textTarget, "datTarget", target);
		pick(budget, R.id.textCategory, "datCategory", category);
		pick(budget, R.id.textSubcategory, "datSubcategory", subcategory);
		// Year row 2 is the current year and month row 4 is March, as the stored fromDate shows.
		choose(budget, R.id.textYear, 2);
		choose(budget, R.id.textMonth, 4);
		((EditText) budget.findViewById(R.id.textAmount)).setText("150.00");
		((EditText) budget.findViewById(R.id.textNote)).setText("spring");
		save(budgets, budget);
		assertEquals(Main.res.getString(R.string.msgBudgetInserted), ShadowToast.getTextOfLatestToast());
		return budgets;
	}

	@Test
	public void createsABudgetFromTheMainMenu() {
		ActBudgets budgets = createBudget();
		Vector<DatBudget> saved = Main.db.getBudgets(null, null, null);
		assertEquals(1, saved.size());
		DatBudget b = saved.firstElement();
		// toString joins class, category and subcategory as class:category/subcategory.
		assertEquals(target.target + ":" + category.category + "/" + subcategory.subcategory, b.toString());
		// March of the current year: year*10000 + 3*100.
		assertEquals(Main.currentYear * 10000 + 300, b.fromDate);
		assertEquals(15000, b.amount);
		assertEquals("spring", b.note);
		// The new budget comes first and the placeholder stays last.
		assertEquals(2, budgets.getListView().getCount());
		String text = row(budgets, 0);
		assertTrue(text, text.contains(category.category + "/" + subcategory.subcategory));
		assertTrue(text, text.contains(target.target));
		assertTrue(text, text.contains("150.00"));
		assertTrue(text, text.contains(Main.currentYear + "-03"));
		assertEquals(Main.res.getString(R.string.newBudget2) + "\n", row(budgets, 1));
	}

	@Test
	public void editsABudgetFromItsRow() {
		ActBudgets budgets = createBudget();
		ActBudget budget = clickRow(budgets, 0);
		// A click on a saved budget opens it for editing, with its amount formatted with two
		// decimals.
		assertEquals(Intent.ACTION_EDIT, budget.getIntent().getAction());
		EditText amount = budget.findViewById(R.id.textAmount);
		assertEquals("150.00", amount.getText().toString());
		amount.setText("80.50");
		// picking a year sets the month back to the whole year
		choose(budget, R.id.textYear, 3);
		save(budgets, budget);
		assertEquals(Main.res.getString(R.string.msgBudgetUpdated), ShadowToast.getTextOfLatestToast());
		DatBudget b = Main.db.getBudgets(null, null, null).firstElement();
		assertEquals(8050, b.amount);
		// Year row 3 is the previous year; choosing a year resets the month, so the month part is
		// 0 (the whole year) and the row's date shows only the year.
		assertEquals((Main.currentYear - 1) * 10000, b.fromDate);
		View row = budgets.getListView().getAdapter().getView(0, null, budgets.getListView());
		assertTrue(App.texts(row).contains("80.50"));
		assertEquals(String.valueOf(Main.currentYear - 1), ((TextView) row.findViewById(R.id.date)).getText().toString());
	}

	@Test
	public void deletesABudgetFromTheContextMenu() {
		ActBudgets budgets = createBudget();
		ListView list = budgets.getListView();
		// The list needs a layout pass before getChildAt(0) returns a row view.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// A long press shows the row's menu as an alert list; delete is item 1.
		assertEquals(Main.res.getString(R.string.menu_deleteBudget), items.getAdapter().getItem(1).toString());
		items.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Main.res.getString(R.string.deleteConfirmationBudget), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Main.db.getBudgets(null, null, null).isEmpty());
		// Only the placeholder row remains.
		assertEquals(1, list.getCount());
	}

	@Test
	public void refusedInputSavesNothingAndSaysWhy() {
		ActBudgets budgets = createBudget();
		// no class
		ActBudget budget = clickRow(budgets, 1);
		((EditText) budget.findViewById(R.id.textAmount)).setText("10");
		App.click(budget, R.id.buttonOk);
		// Without a class, OK shows a toast and ActBudget stays open.
		assertEquals(Main.res.getString(R.string.msgTarget), ShadowToast.getTextOfLatestToast());
		assertFalse(budget.isFinishing());
		// the same class, category, subcategory and start as the existing budget
		pick(budget, R.id.textTarget, "datTarget", target);
		pick(budget, R.id.textCategory, "datCategory", category);
		pick(budget, R.id.textSubcategory, "datSubcategory", subcategory);
		choose(budget, R.id.textYear, 2);
		choose(budget, R.id.textMonth, 4);
		App.click(budget, R.id.buttonOk);
		assertFalse(budget.isFinishing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// A second budget with the same class, category, subcategory and start is refused with a
		// dialog; the count stays 1.
		assertEquals(Main.res.getString(R.string.msgSaveBudget), shadowOf(error).getMessage().toString());
		assertEquals(1, Main.db.getBudgets(null, null, null).size());
	}

	@Test
	public void aRefusedUpdateIsTriedAgainAndAPickedClassKeepsItsScale() {
		createBudget();
		DatBudget march = Main.db.getBudgets(null, null, null).firstElement();
		DatBudget april = new DatBudget();
		april.target = target.target;
		april.category = category.category;
		april.subcategory = subcategory.subcategory;
		april.fromDate = Main.currentYear * 10000 + 400;
		// Inserted directly, so the April start is already taken when March is edited.
		Main.db.insertBudget(april);
		// March moved onto the April budget: refused, and refused again on a second OK
		ActBudget budget = App.start(new Intent(Intent.ACTION_EDIT).setClassName(main, ActBudget.class.getName())
				.putExtra("datBudget", march));
		// Month row 5 is April, which now collides with the inserted budget.
		choose(budget, R.id.textMonth, 5);
		App.click(budget, R.id.buttonOk);
		assertEquals(Main.res.getString(R.string.msgSaveBudget), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A second OK must be refused the same way, not slip through after the first refusal.
		App.click(budget, R.id.buttonOk);
		assertFalse(budget.isFinishing());

		// a class in a currency without decimals, picked before the screen is made anew
		Main.initCurrency("JPY", "\u00a5", "Yen", 0);
		DatTarget yen = new DatTarget();
		yen.target = "Japan";
		yen.currency = "JPY";
		Main.db.insertTarget(yen);
		ActivityController<ActBudget> controller = Robolectric.buildActivity(ActBudget.class,
				new Intent(Intent.ACTION_INSERT).setClassName(main, ActBudget.class.getName()).putExtra("datBudget", new DatBudget())).setup();
		pick(controller.get(), R.id.textTarget, "datTarget", yen);
		// The class is picked before recreate; if it were lost, "1500" would be stored with the
		// default two decimals instead of as 1500.
		controller.recreate();
		((EditText) controller.get().findViewById(R.id.textAmount)).setText("1500");
		App.click(controller.get(), R.id.buttonOk);
		// Filters by class, with empty category and subcategory.
		assertEquals(1500, Main.db.getBudgets("Japan", "", "").firstElement().amount);
	}

	private static DatTotal totalRow(ActTotals totals, int position, int budgetType) {
		ListView list = totals.getListView();
		View bar = list.getAdapter().getView(position, null, list).findViewById(R.id.bar);
		// The bar view keeps its budget type in a private field, so it is read by reflection.
		assertEquals(budgetType, (int) ReflectionHelpers.getField(bar, "budgetType"));
		return (DatTotal) list.getAdapter().getItem(position);
	}

	private void chooseTotals(ActTotals totals, int button, int row) {
		App.click(totals, button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Like choose, but without checking that the dialog closed.
		findList(dialog.getWindow().getDecorView()).performItemClick(null, row, row);
	}

	@Test
	public void monthAndYearBudgetsShowInTheTotalsOfTheirPeriods() {
		ActBudgets budgets = openBudgets();
		// March of this year, and this whole year, for a class alone
		for (int[] b : new int[][] { { 4, 5000 }, { 1, 60000 } }) {
			// The placeholder is always the last row, so each pass creates a new budget.
			ActBudget budget = clickRow(budgets, budgets.getListView().getCount() - 1);
			pick(budget, R.id.textTarget, "datTarget", target);
			choose(budget, R.id.textYear, 2);
			choose(budget, R.id.textMonth, b[0]);
			((EditText) budget.findViewById(R.id.textAmount)).setText(String.valueOf(b[1] / 100));
			save(budgets, budget);
		}
		// Two budgets plus the placeholder.
		assertEquals(3, budgets.getListView().getCount());

		App.click(main, R.id.btnTotals);
		ActTotals totals = App.next(main);
		// Month row 4 selects March of the current year in the totals too.
		chooseTotals(totals, R.id.month, 4);
		assertEquals(Main.currentYear * 10000 + 300, Period.getDateFrom());
		DatTotal row = totalRow(totals, 0, DatTotal.BUDGET_TYPE_MONTHLY);
		assertEquals(target.target, row.target);
		assertEquals(5000, row.budgetMonth);
		// February: the month budget has not started yet
		App.click(totals, R.id.previous);
		// -1 marks that no month budget applies in February.
		assertEquals(-1, totalRow(totals, 0, DatTotal.BUDGET_TYPE_MONTHLY).budgetMonth);
		// the whole year
		chooseTotals(totals, R.id.month, 1);
		assertEquals(Main.currentYear * 10000, Period.getDateFrom());
		row = totalRow(totals, 0, DatTotal.BUDGET_TYPE_YEARLY);
		assertEquals(60000, row.budgetYear);
		// For the whole year only the year budget applies; the month field stays -1, and the class
		// takes a single row.
		assertEquals(-1, row.budgetMonth);
		assertEquals(1, totals.getListView().getCount());
	}

	@Test
	public void helpPagesOfBothScreens() throws Exception {
		ActBudgets budgets = openBudgets();
		shadowOf(budgets).clickMenuItem(1);
		assertEquals("ActBudgets", shadowOf(budgets).getNextStartedActivity().getStringExtra("topic"));
		ActBudget budget = clickRow(budgets, 0);
		shadowOf(budget).clickMenuItem(1);
		assertEquals("ActBudget", shadowOf(budget).getNextStartedActivity().getStringExtra("topic"));
		for (String topic : new String[] { "ActBudgets", "ActBudget" })
			try (InputStream in = budget.getAssets().open("help/" + topic + ".html")) {
				// "udget" matches both "Budget" and "budget".
				assertTrue(new String(in.readAllBytes()).contains("udget"));
			}
	}
}

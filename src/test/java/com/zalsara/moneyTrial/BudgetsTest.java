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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: budgets, from the main menu's Budgets button. */
@RunWith(RobolectricTestRunner.class)
public class BudgetsTest {

	private DatTarget target;
	private DatCategory category;
	private DatSubcategory subcategory;

	/** Main menu → Budgets, with a class, category and subcategory of the seeded data at hand. */
	private ActBudgets openBudgets() {
		ActMain main = App.startMain();
		target = Main.db.getTargets(true).firstElement();
		category = Main.db.getCategories(true).firstElement();
		subcategory = Main.db.getSubcategories(category.category, true).firstElement();
		App.click(main, R.id.btnBudgets);
		return App.next(main);
	}

	/** Clicks a row of the budget list; returns the ActBudget it starts. */
	private ActBudget clickRow(ActBudgets budgets, int row) {
		ListView list = budgets.getListView();
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		return App.next(budgets);
	}

	/** Presses a picker button and hands back what the real picker returns. */
	private void pick(ActBudget budget, int button, String key, Serializable dat) {
		App.click(budget, button);
		ShadowActivity.IntentForResult r = shadowOf(budget).getNextStartedActivityForResult();
		shadowOf(budget).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(key, dat));
	}

	/** Presses the year or month button and picks a row of its list_dialog choice. */
	private void choose(ActBudget budget, int button, int row) {
		App.click(budget, button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		list.performItemClick(null, row, row);
		assertFalse(dialog.isShowing());
	}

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
		ShadowActivity.IntentForResult r = shadowOf(budgets).getNextStartedActivityForResult();
		shadowOf(budgets).receiveResult(r.intent, shadowOf(budget).getResultCode(),
				shadowOf(budget).getResultIntent());
	}

	private String row(ActBudgets budgets, int row) {
		ListView list = budgets.getListView();
		return App.texts(list.getAdapter().getView(row, null, list));
	}

	/** A new budget for the current year and March, with class, category, subcategory, amount and note. */
	private ActBudgets createBudget() {
		ActBudgets budgets = openBudgets();
		assertEquals(1, budgets.getListView().getCount());
		ActBudget budget = clickRow(budgets, 0);
		assertEquals(Intent.ACTION_INSERT, budget.getIntent().getAction());
		pick(budget, R.id.textTarget, "datTarget", target);
		pick(budget, R.id.textCategory, "datCategory", category);
		pick(budget, R.id.textSubcategory, "datSubcategory", subcategory);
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
		assertEquals(target.target + ":" + category.category + "/" + subcategory.subcategory, b.toString());
		assertEquals(Main.currentYear * 10000 + 300, b.fromDate);
		assertEquals(15000, b.amount);
		assertEquals("spring", b.note);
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
		assertEquals((Main.currentYear - 1) * 10000, b.fromDate);
		View row = budgets.getListView().getAdapter().getView(0, null, budgets.getListView());
		assertTrue(App.texts(row).contains("80.50"));
		assertEquals(String.valueOf(Main.currentYear - 1), ((TextView) row.findViewById(R.id.date)).getText().toString());
	}

	@Test
	public void deletesABudgetFromTheContextMenu() {
		ActBudgets budgets = createBudget();
		ListView list = budgets.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		assertEquals(Main.res.getString(R.string.menu_deleteBudget), items.getAdapter().getItem(1).toString());
		items.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Main.res.getString(R.string.deleteConfirmationBudget), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Main.db.getBudgets(null, null, null).isEmpty());
		assertEquals(1, list.getCount());
	}

	@Test
	public void refusedInputSavesNothingAndSaysWhy() {
		ActBudgets budgets = createBudget();
		// no class
		ActBudget budget = clickRow(budgets, 1);
		((EditText) budget.findViewById(R.id.textAmount)).setText("10");
		App.click(budget, R.id.buttonOk);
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
		assertEquals(Main.res.getString(R.string.msgSaveBudget), shadowOf(error).getMessage().toString());
		assertEquals(1, Main.db.getBudgets(null, null, null).size());
	}

	/**
	 * The rule ActTotals' rows rest on: Database.getTotals merges the budgets valid on the period's
	 * first day, a month budget as budgetMonth, a year budget (month 0) as budgetYear.
	 */
	@Test
	public void monthAndYearBudgetsJoinTheTotalsOfTheirPeriods() {
		App.startMain();
		String t = Main.db.getTargets(true).firstElement().target;
		DatBudget month = new DatBudget();
		month.target = t;
		month.fromDate = 20240300;
		month.amount = 5000;
		assertEquals(0, Main.db.insertBudget(month));
		DatBudget year = new DatBudget();
		year.target = t;
		year.fromDate = 20240000;
		year.amount = 60000;
		assertEquals(0, Main.db.insertBudget(year));

		DatTotal march = Main.db.getTotals(20240301, 20240331, "").firstElement();
		assertEquals(t, march.target);
		assertEquals(5000, march.budgetMonth);
		DatTotal whole = Main.db.getTotals(20240101, 20241231, "").firstElement();
		assertEquals(60000, whole.budgetYear);
		assertEquals(-1, whole.budgetMonth);
		// before the year budget starts, neither applies
		assertTrue(Main.db.getTotals(20230101, 20231231, "").isEmpty());
		DatTotal feb = Main.db.getTotals(20240201, 20240229, "").firstElement();
		assertEquals(-1, feb.budgetMonth);
		assertEquals(60000, feb.budgetYear);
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
				assertTrue(new String(in.readAllBytes()).contains("udget"));
			}
	}
}

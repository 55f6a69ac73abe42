/*
 * Drives the category and subcategory screens under Robolectric and checks both what they show and
 * what ends up in Main.db. Most tests start from the main screen's Categories button; the
 * entry-screen case instead starts the lists with pick intents. Each test then walks the screens
 * as a user would: rows are clicked by their shown text, long-press menu items are chosen by
 * label, and name dialogs are filled in and confirmed. An editor started for a result never
 * reports back on its own, so finishEditor hands its result to the list that asked, and it may
 * only be called once the editor has finished.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.ListAdapter;
import android.widget.ListView;


import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: categories and their subcategories. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	/** The category list as the main menu's Categories button opens it. */
	private ActCategories openCategories() {
		// Every test opens the list this way, so it gets the same intent and request code as a
		// real button press; App.start then builds the list from that intent.
		ActMain main = App.startMain();
		App.click(main, R.id.btnCategories);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(4, request.requestCode);
		return App.start(request.intent);
	}

	/**
	 * Returns the first adapter position whose item's toString equals the name, or -1 when no row
	 * shows it. Tests use -1 to prove a row is gone, and a duplicated name resolves to the
	 * earliest row.
	 */
	private static int row(ListActivity list, String name) {
		ListAdapter adapter = list.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).toString().equals(name))
				return i;
		return -1;
	}

	private static void clickRow(ListActivity list, String name) {
		int position = row(list, name);
		assertTrue(name, position >= 0);
		ListView view = list.getListView();
		// The row view is built from the adapter so the click carries a real view, and the
		// position is passed as both the position and the id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		// Idling the main looper runs whatever the click posted, such as a started activity or a
		// shown dialog, before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long press on a row, then the context menu entry with that label. */
	private static void contextMenu(ListActivity list, String name, int label) {
		// An unknown name gives row -1 here and goes straight to App.contextItem, without the
		// presence assertion that clickRow makes.
		App.contextItem(list, list.getListView(), row(list, name), label);
	}

	/** Types the name into the open name dialog and presses OK. */
	private static void enterName(String name) {
		// Assumes the name dialog is the most recently shown alert dialog and that its custom view
		// is the EditText itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the editor the list started for a result and hands the result back. */
	private static void finishEditor(Activity list, Activity editor, ShadowActivity.IntentForResult request) {
		assertTrue(editor.isFinishing());
		// Feeds the editor's result code and intent to the list under the original request, so the
		// list's result handling runs. The isFinishing check above makes sure the editor has
		// closed first.
		shadowOf(list).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/**
	 * Surrounding spaces are trimmed before saving, so " Pets " is stored and listed as "Pets".
	 */
	@Test
	public void newCategoryFromTheMainMenu() {
		ActCategories categories = openCategories();
		clickRow(categories, categories.getString(R.string.newCategory2));
		enterName(" Pets ");
		assertNotNull(Main.db.getCategory("Pets"));
		assertTrue(row(categories, "Pets") >= 0);
	}

	@Test
	public void renameCarriesOverToItemsAndSubcategories() {
		ActCategories categories = openCategories();
		// An item filed under Food and Groceries is inserted before the rename, to prove that the
		// new name reaches stored items as well as subcategories.
		DatItem datItem = new DatItem();
		datItem.type = DatItem.TYPE_EXPENSE;
		datItem.account = Main.db.getAccounts(true).firstElement().account;
		datItem.category = "Food";
		datItem.subcategory = "Groceries";
		datItem.payee = "Market";
		datItem.note = "bread";
		datItem.date = 20240315;
		datItem.amountAccount = datItem.amountExpense = 250;
		assertEquals(0, Main.db.insertItems(datItem, null));

		contextMenu(categories, "Food", R.string.menu_renameCategory);
		// The rename dialog opens prefilled with the current name.
		assertEquals("Food", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		enterName("Meals");

		assertNull(Main.db.getCategory("Food"));
		assertTrue(row(categories, "Meals") >= 0);
		// Querying items under the new name over a wide date range must find exactly the one
		// seeded item, still carrying its note.
		Vector<DatItem> items = Main.db.getItems(null, "Meals", "Groceries", null, 0, 99991231);
		assertEquals(1, items.size());
		assertEquals("bread", items.firstElement().note);
		assertNotNull(Main.db.getSubcategory("Meals", "Groceries"));

		// View items starts the item list, with the category name passed as an extra.
		contextMenu(categories, "Meals", R.string.menu_viewItems);
		Intent intent = shadowOf(categories).getNextStartedActivity();
		assertEquals(ActItems.class.getName(), intent.getComponent().getClassName());
		assertEquals("Meals", intent.getStringExtra("category"));
	}

	@Test
	public void deleteAsksAndRemovesTheCategoryWithItsSubcategories() {
		ActCategories categories = openCategories();
		contextMenu(categories, "Clothing", R.string.menu_deleteCategory);
		// Choosing delete only asks; nothing is removed until App.confirm answers the dialog.
		assertNotNull(Main.db.getCategory("Clothing"));
		App.confirm();
		assertNull(Main.db.getCategory("Clothing"));
		// Deleting the category also drops its subcategories.
		assertTrue(Main.db.getSubcategories("Clothing", true).isEmpty());
		assertEquals(-1, row(categories, "Clothing"));
	}

	@Test
	public void subcategoriesOfACategory() {
		ActCategories categories = openCategories();
		clickRow(categories, "Health");
		// A plain click on a category row opens its subcategories, with the category passed in the
		// intent.
		ActSubcategories subs = App.next(categories);
		assertEquals("Health", subs.getIntent().getStringExtra("category"));

		// new
		clickRow(subs, subs.getString(R.string.newSubcategory2));
		ShadowActivity.IntentForResult request = shadowOf(subs).getNextStartedActivityForResult();
		ActSubcategory editor = App.start(request.intent);
		((EditText) editor.findViewById(R.id.textSubcategory)).setText("Physiotherapy");
		App.click(editor, R.id.buttonOk);
		// The subcategory editor is started for a result, so the list shows the new row only after
		// finishEditor passes that result back.
		finishEditor(subs, editor, request);
		assertNotNull(Main.db.getSubcategory("Health", "Physiotherapy"));
		assertTrue(row(subs, "Physiotherapy") >= 0);

		// edit: name, note, obsolete and, through the category picker, the category
		contextMenu(subs, "Physiotherapy", R.string.menu_editSubcategory);
		request = shadowOf(subs).getNextStartedActivityForResult();
		editor = App.start(request.intent);
		((EditText) editor.findViewById(R.id.textSubcategory)).setText("Physio");
		((EditText) editor.findViewById(R.id.textNote)).setText("knee");
		App.click(editor, R.id.checkObsolete);
		// Tapping the category field starts the category list as a picker for a result; its title
		// is Main.title followed by the select prompt.
		App.click(editor, R.id.textCategory);
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(9, pick.requestCode);
		ActCategories picker = App.start(pick.intent);
		assertEquals(Main.title + picker.getString(R.string.selectCategory), picker.getTitle().toString());
		clickRow(picker, "Leisure");
		// The picker's result goes back to the editor, which takes the new category before OK
		// saves everything.
		finishEditor(editor, picker, pick);
		App.click(editor, R.id.buttonOk);
		finishEditor(subs, editor, request);
		// Changing the category moves the row: the old key is gone, and the subcategory now exists
		// under Leisure with the new name, the note and, from the ticked box, state 1.
		assertNull(Main.db.getSubcategory("Health", "Physiotherapy"));
		DatSubcategory moved = Main.db.getSubcategory("Leisure", "Physio");
		assertEquals("knee", moved.note);
		assertEquals(1, moved.state);

		// view items, delete
		contextMenu(subs, "Pharmacy", R.string.menu_viewItems);
		Intent intent = shadowOf(subs).getNextStartedActivity();
		assertEquals(ActItems.class.getName(), intent.getComponent().getClassName());
		assertEquals("Pharmacy", intent.getStringExtra("subcategory"));
		contextMenu(subs, "Pharmacy", R.string.menu_deleteSubcategory);
		App.confirm();
		assertNull(Main.db.getSubcategory("Health", "Pharmacy"));
		assertEquals(-1, row(subs, "Pharmacy"));
	}

	@Test
	public void entryScreenPicksACategoryThenASubcategory() {
		// The main screen is started first because the picker intents are built on Main.main.
		App.startMain();
		// as ActItem asks for a category
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setClassName(Main.main, "com.zalsara.moneyTrial.ActCategories");
		// The cast selects the CharSequence overload of putExtra rather than the String one.
		intent.putExtra("category", (CharSequence) "");
		intent.putExtra("type", DatItem.TYPE_EXPENSE);
		ActCategories categories = App.start(intent);
		// In pick mode a row click returns the choice instead of opening subcategories: the list
		// finishes with RESULT_OK and the chosen DatCategory, which also carries a recent
		// subcategory.
		clickRow(categories, "Transport");
		assertTrue(categories.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
		DatCategory category = (DatCategory) shadowOf(categories).getResultIntent().getSerializableExtra("datCategory");
		assertEquals("Transport", category.category);
		assertNotNull(category.recentSubcategory);

		// then for a subcategory of it
		intent = new Intent(Intent.ACTION_PICK);
		intent.setClassName(Main.main, "com.zalsara.moneyTrial.ActSubcategories");
		intent.putExtra("category", (CharSequence) category.category);
		intent.putExtra("subcategory", (CharSequence) "");
		ActSubcategories subs = App.start(intent);
		// The subcategory picker answers the same way, returning a DatSubcategory that holds both
		// names.
		clickRow(subs, "Parking");
		assertEquals(Activity.RESULT_OK, shadowOf(subs).getResultCode());
		DatSubcategory subcategory = (DatSubcategory) shadowOf(subs).getResultIntent().getSerializableExtra("datSubcategory");
		assertEquals("Transport", subcategory.category);
		assertEquals("Parking", subcategory.subcategory);
	}

	@Test
	public void emptyOrTakenNamesAreRefused() {
		ActCategories categories = openCategories();
		// The count taken here must be unchanged after both refused attempts.
		int count = Main.db.getCategories(true).size();
		shadowOf(categories).clickMenuItem(2); // New category
		// A name made only of spaces is refused with a toast.
		enterName("   ");
		assertEquals(categories.getString(R.string.msgCategoryName), ShadowToast.getTextOfLatestToast());
		shadowOf(categories).clickMenuItem(2);
		// An existing name is refused with an alert rather than a toast.
		enterName("Food");
		assertEquals(categories.getString(R.string.msgSaveCategory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(count, Main.db.getCategories(true).size());

		clickRow(categories, "Food");
		ActSubcategories subs = App.next(categories);
		int subCount = Main.db.getSubcategories("Food", true).size();
		clickRow(subs, subs.getString(R.string.newSubcategory2));
		ActSubcategory editor = App.next(subs);
		// OK with an empty subcategory name keeps the editor open, shows a toast and saves
		// nothing.
		App.click(editor, R.id.buttonOk);
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.msgSubcategory), ShadowToast.getTextOfLatestToast());
		assertEquals(subCount, Main.db.getSubcategories("Food", true).size());
	}
}

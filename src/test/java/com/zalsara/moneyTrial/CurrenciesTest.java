/*
 * Checks the currency list, the currency and rate editors, and the rate dialog against what
 * Main.db stores, using helpers imported statically from AccountsTest for typing, row clicks,
 * results and dialogs. Rates are fixed-point longs in which ONE stands for 1.0, so 11 * ONE / 10
 * is shown as 1.100000000. An editor is started for a result, and its outcome is passed back to
 * the list before the list's rows are checked. A refused save must leave the editor open and the
 * stored rows as they were.
 */
package com.zalsara.moneyTrial;

import static com.zalsara.moneyTrial.AccountsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: currencies and currency rates. */
@RunWith(RobolectricTestRunner.class)
public class CurrenciesTest {

	/**
	 * One whole unit of a rate; nine decimal places follow, as the displayed rates show.
	 */
	private static final long ONE = 1000000000L;

	/**
	 * Inserts a rate straight into the database, bypassing the screens, and fails the test unless
	 * the insert returns 0.
	 */
	private static void rate(String from, String to, int date, long rate) {
		DatCurrencyRate r = new DatCurrencyRate();
		r.fromCurrency = from;
		r.toCurrency = to;
		r.fromDate = date;
		r.rate = rate;
		assertEquals(0, Main.db.insertCurrencyRate(r));
	}

	private static ActCurrencyRates rates(String currency) {
		// Opens one currency's rate list directly, without going through the main menu.
		return App.start(intent(Intent.ACTION_VIEW, ActCurrencyRates.class).putExtra("currency", currency));
	}

	private static String shown(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Sets the rate's date through its date button and DlgDatePicker. */
	private static void setDate(ActCurrencyRate editor, int year, int month, int day) {
		// The month is one-based here but zero-based in updateDate, hence month - 1. The dialog
		// title shows the long date form, while the date field shows the short one once OK is
		// pressed.
		App.click(editor, R.id.textDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof DlgDatePicker);
		picker.updateDate(year, month - 1, day);
		assertEquals(Format.formatDateLong(year, month, day), shadowOf(picker).getTitle().toString());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(0);
		assertEquals(Format.formatDate(year, month, day), App.text(editor, R.id.textDate));
	}

	@Test
	public void currenciesFromMainMenu() {
		ActMain main = App.startMain();
		// A Wallet account in EUR with a balance of 1250 is created before the list opens, so the
		// scale change below has an amount to convert.
		account("Wallet", "EUR", 1250, 0);
		App.click(main, R.id.btnCurrencies);
		ActCurrencies currencies = App.next(main);
		// Rows are sorted by code, each showing the code, a description and the symbol, with the
		// new-currency placeholder last.
		assertEquals("EUR Euro   €|GBP British Pound   £|USD US Dollar   $|+ New currency|", rows(currencies));

		// new: the list hands the new currency back and closes
		clickRow(currencies, row(currencies, str(R.string.newCurrency2)));
		ShadowActivity.IntentForResult r = request(currencies);
		ActCurrency editor = App.start(r.intent);
		type(editor, R.id.textCurrency, "CHF");
		type(editor, R.id.textSymbol, "Fr.");
		type(editor, R.id.textScale, "2");
		type(editor, R.id.textNote, "Swiss franc");
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgCurrencyInserted), ShadowToast.getTextOfLatestToast());
		back(currencies, r, editor);
		assertEquals("CHF", ((DatCurrency) result(currencies, "datCurrency")).currency);

		// edit: a changed scale converts the stored amounts once confirmed
		App.click(main, R.id.btnCurrencies);
		currencies = App.next(main);
		assertTrue(rows(currencies).startsWith("CHF Swiss franc   Fr.|"));
		contextItem(currencies, row(currencies, "EUR"), R.string.menu_editCurrency);
		r = request(currencies);
		editor = App.start(r.intent);
		assertEquals("2", App.text(editor, R.id.textScale));
		// Raising the scale from 2 to 3 asks before converting; once confirmed, Wallet's 1250
		// becomes 12500, ten times larger for the one extra digit.
		type(editor, R.id.textScale, "3");
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.updateScale), message());
		App.confirm();
		back(currencies, r, editor);
		assertEquals(3, Main.db.getCurrency("EUR").scale);
		assertEquals(12500, Main.db.getAccount("Wallet").balance);

		// delete: its rates go with it
		rate("CHF", "EUR", 20250101, ONE);
		contextItem(currencies, row(currencies, "CHF"), R.string.menu_deleteCurrency);
		App.confirm();
		assertFalse(rows(currencies).contains("CHF"));
		assertTrue(Main.db.getCurrencyRates("CHF").isEmpty());
	}

	@Test
	public void currencyEditorRefusesAnEmptyOrTakenCode() {
		App.startMain();
		ActCurrency editor = App.start(intent(Intent.ACTION_EDIT, ActCurrency.class)
				.putExtra("datCurrency", Main.db.getCurrency("USD")));
		// A code made only of a space is refused with a toast before any update is tried.
		type(editor, R.id.textCurrency, " ");
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgCurrency), ShadowToast.getTextOfLatestToast());
		// updateCurrency has no clash fallback: the unique index refuses another one's code
		type(editor, R.id.textCurrency, "EUR");
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgSaveCurrency), message());
		assertFalse(editor.isFinishing());
		// a second OK tries the refused update again
		App.click(editor, R.id.buttonOk);
		assertFalse(editor.isFinishing());
		// USD keeps its symbol and the list still holds three currencies, so neither attempt wrote
		// anything.
		assertEquals("$", Main.db.getCurrency("USD").symbol);
		assertEquals(3, Main.db.getCurrencies().size());
	}

	@Test
	public void ratesFromTheCurrencyList() {
		ActMain main = App.startMain();
		App.click(main, R.id.btnCurrencies);
		ActCurrencies currencies = App.next(main);
		contextItem(currencies, row(currencies, "EUR"), R.string.menu_viewCurrencyRates);
		ActCurrencyRates rates = App.next(currencies);
		// With no rates stored, the list holds only the placeholder row at position 0.
		assertEquals("+ New exchange rate|", rows(rates));

		// new: from the placeholder, prefilled with the currency and today
		clickRow(rates, 0);
		ShadowActivity.IntentForResult r = request(rates);
		ActCurrencyRate editor = App.start(r.intent);
		// A new rate is prefilled with the list's currency as From and with today's date.
		assertEquals("EUR", App.text(editor, R.id.textFrom));
		assertEquals(Format.formatDate(Format.getDateNow()), App.text(editor, R.id.textDate));
		App.click(editor, R.id.textTo);
		pick(editor, "USD");
		setDate(editor, 2025, 3, 1);
		// The typed 1.25 is stored and then shown with nine decimals.
		type(editor, R.id.textRate, "1.25");
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgCurrencyRateInserted), ShadowToast.getTextOfLatestToast());
		back(rates, r, editor);
		String march = " " + Format.formatDate(20250301) + "|+ New exchange rate|";
		assertEquals("EUR - USD   1.250000000" + march, rows(rates));

		// edit: the toggle swaps the currencies and inverts the rate
		contextItem(rates, 0, R.string.menu_editCurrencyRate);
		r = request(rates);
		editor = App.start(r.intent);
		// Toggle swaps From and To and inverts the rate: 1 / 1.25 gives 0.800000000, which is then
		// saved as a USD to EUR rate.
		App.click(editor, R.id.buttonToggle);
		assertEquals("USD", App.text(editor, R.id.textFrom));
		assertEquals("0.800000000", App.text(editor, R.id.textRate));
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgCurrencyRateUpdated), ShadowToast.getTextOfLatestToast());
		back(rates, r, editor);
		assertEquals("USD - EUR   0.800000000" + march, rows(rates));

		// Deleting the only rate leaves just the placeholder.
		contextItem(rates, 0, R.string.menu_deleteCurrencyRate);
		App.confirm();
		assertEquals("+ New exchange rate|", rows(rates));
	}

	@Test
	public void rateEditorRefusesAMissingRateAndAClashingDate() {
		App.startMain();
		// Two EUR to USD rates, 1.1 and 1.2, are stored on different dates, and the editor opens
		// on the later one.
		rate("EUR", "USD", 20250101, 11 * ONE / 10);
		rate("EUR", "USD", 20250301, 12 * ONE / 10);
		ActCurrencyRate editor = App.start(intent(Intent.ACTION_EDIT, ActCurrencyRate.class)
				.putExtra("datCurrencyRate", Main.db.getCurrencyRate("EUR", "USD", 20250301)));
		// An empty rate is refused with a toast before any update.
		type(editor, R.id.textRate, "");
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgCurrencyRate), ShadowToast.getTextOfLatestToast());
		// updateCurrencyRate has no clash fallback: the date of the other rate is refused
		type(editor, R.id.textRate, "1.3");
		// Moving the later rate onto the earlier one's date hits the stored row with the same key.
		// The save is refused and the editor stays open, on a second OK as well.
		setDate(editor, 2025, 1, 1);
		App.click(editor, R.id.buttonOk);
		assertEquals(str(R.string.msgSaveCurrencyRate), message());
		assertFalse(editor.isFinishing());
		App.click(editor, R.id.buttonOk);
		assertFalse(editor.isFinishing());
		// A lookup gives the rate in force on a date: a date between the two still finds 1.1, and
		// the later row still holds 1.2.
		assertEquals(11 * ONE / 10, Main.db.getCurrencyRate("EUR", "USD", 20250201).rate);
		assertEquals(12 * ONE / 10, Main.db.getCurrencyRate("EUR", "USD", 20250301).rate);
	}

	@Test
	public void rateDialogStoresTheRateOfTheEntryDate() {
		App.startMain();
		// A single older rate of 1.1 is stored; the entry date used below is later than it.
		rate("EUR", "USD", 20240101, 11 * ONE / 10);
		ActCurrencyRates host = rates("EUR");
		Main.listCurrencyRates = new Vector<DatCurrencyRate>();
		boolean[] ok = new boolean[1];

		// as its callers do: the stored rate valid on the entry's date, here an older one
		DlgCurrencyRate dialog = new DlgCurrencyRate(host, b -> ok[0] = b,
				Main.db.getCurrencyRate("EUR", "USD", 20250301), 20250301);
		// The dialog is given the older rate as the one valid on the entry date. It therefore
		// shows 1.1 between the two codes, followed by the entry date and the date of that older
		// rate.
		dialog.show();
		assertEquals("EUR 1.100000000 USD " + Format.formatDate(20250301) + " " + Format.formatDate(20240101),
				shown(dialog, R.id.labelFrom) + " " + shown(dialog, R.id.textTo) + " " + shown(dialog, R.id.labelTo) + " "
						+ shown(dialog, R.id.currentDate) + " " + shown(dialog, R.id.lastDate));
		((TextView) dialog.findViewById(R.id.textTo)).setText("");
		// An empty rate is refused with a toast, and the dialog stays up.
		dialog.findViewById(R.id.buttonOk).performClick();
		assertEquals(str(R.string.msgRate), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((TextView) dialog.findViewById(R.id.textTo)).setText("1.2");
		// 1.2 is inserted as a new row on the entry date and the callback receives true, while the
		// older 1.1 row still answers for the day before.
		dialog.findViewById(R.id.buttonOk).performClick();
		assertEquals(str(R.string.msgRateInserted), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertTrue(ok[0]);
		assertEquals(12 * ONE / 10, Main.db.getCurrencyRate("EUR", "USD", 20250301).rate);
		assertEquals(11 * ONE / 10, Main.db.getCurrencyRate("EUR", "USD", 20241231).rate);

		// the same date again, entered the other way round: the stored row is updated
		dialog = new DlgCurrencyRate(host, b -> ok[0] = b, Main.db.getCurrencyRate("EUR", "USD", 20250301), 20250301);
		dialog.show();
		// Entered the other way round, 0.8 is inverted back to 1 / 0.8 = 1.25 and replaces the row
		// on the same date, so the count stays at 2.
		dialog.findViewById(R.id.buttonToggle).performClick();
		assertEquals("USD", shown(dialog, R.id.labelFrom));
		((TextView) dialog.findViewById(R.id.textTo)).setText("0.8");
		dialog.findViewById(R.id.buttonOk).performClick();
		assertEquals(str(R.string.msgRateUpdated), ShadowToast.getTextOfLatestToast());
		assertEquals(125 * ONE / 100, Main.db.getCurrencyRate("EUR", "USD", 20250301).rate);
		assertEquals(2, Main.db.getCurrencyRates("EUR").size());
	}

	/** Robolectric's key map matches digits only (letters come as upper case). */
	private static void key(Activity a, int code) {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void keyJumpGoesToTheFirstMatchingToCurrency() {
		App.startMain();
		ActCurrencyRates rates = rates("EUR");
		// no match among the rates: the loop reaches the placeholder row, which has no toCurrency
		int before = list(rates).getSelectedItemPosition();
		key(rates, KeyEvent.KEYCODE_7);
		assertEquals(before, list(rates).getSelectedItemPosition());
		// Codes that start with digits make the rows reachable by digit keys. After reopening, key
		// 2 selects the 2BB row at position 1, and key 7, which matches no code, leaves the
		// selection there.
		rate("EUR", "1AA", 20250101, ONE);
		rate("EUR", "2BB", 20250101, ONE);
		rates = rates("EUR");
		key(rates, KeyEvent.KEYCODE_2);
		assertEquals(1, list(rates).getSelectedItemPosition());
		key(rates, KeyEvent.KEYCODE_7);
		assertEquals(1, list(rates).getSelectedItemPosition());
	}
}

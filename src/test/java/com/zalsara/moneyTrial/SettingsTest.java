/*
 * Drives the settings screen opened from ActMain's menu under Robolectric: each test starts the
 * main screen, opens ActSettings through openSettings, edits fields, presses OK or Cancel, and
 * then checks both SharedPreferences and Main's static fields. The @Before and @After pair saves
 * and puts back Main.theme and Main.dbName around every test. One test also hands the settings
 * result back to ActMain and starts the intro screen to see the unlock dialog that the saved PIN
 * causes.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the settings screen from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Values saved by keep() for restore(); cancelCahngesNothing also compares against them.
	 */
	private int theme;
	private String dbName;

	@Before
	public void keep() {
		// Main's statics outlive the test; these two are not reset by the next Main.onCreate.
		theme = Main.theme;
		dbName = Main.dbName;
	}

	@After
	public void restore() {
		// JUnit runs @After even when an assertion fails, so a changed theme or database name does
		// not carry into the next test.
		Main.theme = theme;
		Main.dbName = dbName;
	}

	/**
	 * ActMain's request for ActSettings, filled by openSettings; the first test delivers the
	 * settings result back through this same intent.
	 */
	private ShadowActivity.IntentForResult request;

	/**
	 * Clicks menu item 4, takes the request ActMain started for a result, checks that it targets
	 * ActSettings with request code 1, and starts the screen from that intent.
	 */
	private ActSettings openSettings(ActMain main) {
		shadowOf(main).clickMenuItem(4);
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.zalsara.moneyTrial.ActSettings", request.intent.getComponent().getClassName());
		assertEquals(1, request.requestCode);
		return App.start(request.intent);
	}

	/**
	 * The same private preferences file Main uses, opened through Main.main's context.
	 */
	private static SharedPreferences prefs() {
		return Main.main.getSharedPreferences(Main.SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/** Sets theme 1, decimal point ",", PIN 4711 and picks GBP through the currency picker. */
	private void change(ActSettings settings) {
		((Spinner) settings.findViewById(R.id.spinnerTheme)).setSelection(1);
		((Spinner) settings.findViewById(R.id.spinnerDecimalPoint)).setSelection(1);
		((EditText) settings.findViewById(R.id.textUnlockKey)).setText("4711");
		// The currency button starts a picker for a result rather than being edited in place.
		App.click(settings, R.id.textCurrency);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals("com.zalsara.moneyTrial.ActCurrencies", pick.intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Main.REQUEST_CODE_CURRENCY, pick.requestCode);
		// ActCurrencies (PICK) answers RESULT_OK with the row's DatCurrency under "datCurrency".
		Intent data = new Intent().putExtra("datCurrency", Main.db.getCurrency("GBP"));
		// Delivers the picked row to ActSettings' result handler, which then shows the currency's
		// code on the button.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, data);
		assertEquals("GBP", ((Button) settings.findViewById(R.id.textCurrency)).getText().toString());
	}

	@Test
	public void settingsAreStoredAppliedAndThePinAskedAtTheNextStart() {
		ActMain main = App.startMain();
		ActSettings settings = openSettings(main);
		// each field shows its stored value
		assertEquals(Main.theme, ((Spinner) settings.findViewById(R.id.spinnerTheme)).getSelectedItemPosition());
		assertEquals(Main.defaultCurrency, ((Button) settings.findViewById(R.id.textCurrency)).getText().toString());
		assertEquals(String.valueOf(Main.maxDays), ((EditText) settings.findViewById(R.id.textMaxDays)).getText().toString());
		assertEquals(Main.cameraDir, ((EditText) settings.findViewById(R.id.textCameraDir)).getText().toString());

		change(settings);
		App.click(settings, R.id.buttonOk);
		assertTrue(settings.isFinishing());
		// After OK the screen finishes with RESULT_REFRESH, which later makes ActMain rebuild
		// itself.
		assertEquals(Main.RESULT_REFRESH, shadowOf(settings).getResultCode());

		SharedPreferences prefs = prefs();
		assertEquals(1, prefs.getInt("theme", -1));
		assertEquals(",", prefs.getString("decimalPoint", null));
		assertEquals("GBP", prefs.getString("defaultCurrency", null));
		// The symbol is stored next to the code; it comes from the DatCurrency row handed back by
		// the picker.
		assertEquals("\u00a3", prefs.getString("defaultSymbol", null));
		assertEquals("4711", prefs.getString("unlockKey", null));

		assertEquals(1, Main.theme);
		// With "," as the decimal point and two decimals, 12345 formats as 123,45.
		assertEquals("123,45", Format.formatDecimal(12345, 2));
		assertEquals("GBP", Main.defaultCurrency);
		// the cached default currency of accounts and classes follows the new default
		assertEquals("GBP", Main.datCurrencyAccount.currency);
		assertEquals("GBP", Main.datCurrencyTarget.currency);

		// result 5: ActMain re-applies the colours (light palette of theme 1) and rebuilds itself
		shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
		assertEquals(0xff3c831a, Main.colorIncome);
		// Runs the rebuild that ActMain posted, so the old instance ends up destroyed.
		App.idle(1);
		assertTrue(main.isDestroyed());

		// the PIN set here is asked for at the next start
		App.startIntro();
		// The dialog that startIntro shows because an unlock key is now stored.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DlgUnlock);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void cancelChangesNothing() {
		ActMain main = App.startMain();
		ActSettings settings = openSettings(main);
		// A copy of the preferences, so later writes cannot change the snapshot taken before
		// editing.
		Map<String, ?> before = new HashMap<>(prefs().getAll());
		String point = Main.decimalPoint, currency = Main.defaultCurrency;
		change(settings);
		((EditText) settings.findViewById(R.id.textDbName)).setText("other");
		App.click(settings, R.id.buttonCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		assertEquals(before, prefs().getAll());
		assertEquals(theme, Main.theme);
		assertEquals(point, Main.decimalPoint);
		assertEquals(currency, Main.defaultCurrency);
		// The PIN typed in change() is not applied; the unlock key stays empty.
		assertEquals("", Main.unlockKey);
		assertEquals(dbName, Main.dbName);
	}

	@Test
	public void changedDatabaseNameAnswersExit() {
		ActMain main = App.startMain();
		// Title read before settings opens, to show that it does not change.
		String title = Main.title;
		ActSettings settings = openSettings(main);
		((EditText) settings.findViewById(R.id.textDbName)).setText("other");
		App.click(settings, R.id.buttonOk);
		// 4 makes ActMain end the app (System.exit), so it is not handed back here
		assertEquals(Main.RESULT_EXIT, shadowOf(settings).getResultCode());
		// Only the stored name changes; the running process keeps its open database and its title.
		assertEquals("other", prefs().getString("dbName", null));
		assertEquals(title, Main.title);
		assertNotEquals("other.db", Main.db.getDatabaseName());
	}
}

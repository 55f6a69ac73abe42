/*
 * Drives the start of the app through Robolectric with the App helpers: a first start that accepts
 * the licence and seeds the database, a refused licence, the PIN lock dialog, the main menu
 * buttons and the help screen. Each test starts a screen, acts on its views or menu, and then
 * checks the next started intent and the shared static state in Main, such as the settings, `db`,
 * `licenseAgreed` and `searchText`. Started screens are never launched on their own. Their intents
 * are read from the shadow queue, and results are handed back by hand with `receiveResult`.
 */
package com.zalsara.moneyTrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 4: start, licence, PIN lock, main menu, help. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsLicenceAndSeedsDatabase() {
		ActMain main = App.startMain();
		assertNotNull(main);
		// The stored `licenseAgreed` flag shows that reaching ActMain went through accepting the
		// licence.
		assertTrue(Main.main.getSharedPreferences(Main.SETTINGS_NAME, Context.MODE_PRIVATE)
				.getBoolean("licenseAgreed", false));
		assertNotNull(Main.db.getCurrency("USD"));
		assertNotNull(Main.db.getCurrency("EUR"));
		assertNotNull(Main.db.getCurrency("GBP"));
		// Fifteen categories are seeded. The loop uses each category's name as the failure
		// message, so a category without subcategories is named in the report.
		assertEquals(15, Main.db.getCategories(true).size());
		for (DatCategory category : Main.db.getCategories(true))
			assertFalse(category.category, Main.db.getSubcategories(category.category, true).isEmpty());
		assertFalse(Main.db.getTargets(true).isEmpty());
		assertFalse(Main.db.getAccounts(true).isEmpty());
		// Payees of type 1, the type the expense tests use, with an empty filter string.
		assertFalse(Main.db.getPayees(1, "").isEmpty());
	}

	@Test
	public void refusedLicenceEndsTheApp() {
		ActIntro intro = App.startIntro();
		// The request is kept because its intent is the key `receiveResult` needs to route the
		// licence screen's result back to the intro.
		ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
		ActLicense license = App.start(request.intent);
		license.findViewById(R.id.buttonCancel).performClick();
		// Robolectric does not return results by itself, so the licence's result code is forwarded
		// by hand, with no data intent.
		shadowOf(intro).receiveResult(request.intent, shadowOf(license).getResultCode(), null);
		assertTrue(intro.isFinishing());
		// the licence screen is the only one the intro started
		assertEquals(ActLicense.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		// The first call drained the queue, so null here means nothing was started after the
		// licence.
		assertNull(shadowOf(intro).getNextStartedActivity());
		assertFalse(Main.licenseAgreed);
	}

	/**
	 * Writes the licence flag and the unlock key "4711" into the settings. `getSettings` is then
	 * called so that Main holds these values before the intro starts; only then does the intro
	 * show the DlgUnlock that is returned.
	 */
	private Dialog startLocked() {
		Main.main.getSharedPreferences(Main.SETTINGS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("licenseAgreed", true).putString("unlockKey", "4711").commit();
		Main.main.getSettings();
		App.startIntro();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DlgUnlock);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Types the key into the unlock field and presses OK, as a user would.
	 */
	private void enter(Dialog dialog, String key) {
		((EditText) dialog.findViewById(R.id.textUnlock)).setText(key);
		dialog.findViewById(R.id.buttonOk).performClick();
	}

	@Test
	public void pinLockOpensMainOnTheRightPin() {
		Dialog dialog = startLocked();
		ActIntro intro = (ActIntro) dialog.getOwnerActivity();
		// An empty key leaves the dialog open, and so does a wrong key, which also switches the
		// dialog title to the invalid-code message.
		enter(dialog, "");
		assertTrue(dialog.isShowing());
		enter(dialog, "1234");
		assertTrue(dialog.isShowing());
		assertEquals(Main.res.getString(R.string.invalidUnlockCode), shadowOf(dialog).getTitle().toString());
		enter(dialog, "4711");
		assertFalse(dialog.isShowing());
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(ActMain.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void pinLockEndsTheAppOnTheThirdWrongPin() {
		Dialog dialog = startLocked();
		ActIntro intro = (ActIntro) dialog.getOwnerActivity();
		// Three wrong keys in a row close the dialog and finish the intro without starting the
		// main screen.
		enter(dialog, "1");
		enter(dialog, "2");
		enter(dialog, "3");
		assertFalse(dialog.isShowing());
		assertTrue(intro.isFinishing());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void mainMenuButtonStoresSearchTextAndStartsItsScreen() {
		ActMain main = App.startMain();
		((EditText) main.findViewById(R.id.searchText)).setText("  Rent ");
		main.findViewById(R.id.btnAccounts).performClick();
		assertEquals("rent", Main.searchText);
		assertEquals(" [rent]", Main.searchTitle);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.zalsara.moneyTrial.ActAccounts", started.intent.getComponent().getClassName());
		// Accounts is started for a result with request code 5. Currencies is started without a
		// result, so it is read from the plain started-activity queue.
		assertEquals(5, started.requestCode);
		main.findViewById(R.id.btnCurrencies).performClick();
		assertEquals("com.zalsara.moneyTrial.ActCurrencies",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpLoadsTheTopicPageFromTheAssets() throws Exception {
		ActMain main = App.startMain();
		// Options menu item 1 opens help; the intent's "topic" extra names the calling screen.
		shadowOf(main).clickMenuItem(1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("ActMain", intent.getStringExtra("topic"));
		ActHelp help = Robolectric.buildActivity(ActHelp.class, intent).setup().get();
		String dir = Main.res.getString(R.string.helpDir);
		WebView web = findWebView(help.getWindow().getDecorView());
		// The page URL is the asset path built from the `helpDir` string, followed by the topic
		// and ".html".
		assertEquals("file:///android_asset/" + dir + "/ActMain.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream in = help.getAssets().open(dir + "/ActMain.html")) {
			assertTrue(new String(in.readAllBytes()).contains("Main menu"));
		}

		// its menu shows the licence, and the version on the intro screen, which then stays
		MenuBuilder menu = new MenuBuilder(help);
		// The options menu is filled into a hand-built MenuBuilder so its items can be run by id:
		// id 1 starts the licence screen and id 2 returns to the intro.
		help.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(1, 0);
		assertEquals(ActLicense.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(2, 0);
		ActIntro intro = App.next(help);
		assertEquals(Main.res.getString(R.string.app_name) + " 1.0-1",
				((TextView) intro.findViewById(R.id.textVersion)).getText().toString());
		// Running pending main-looper work with App.idle(2) still leaves the intro with no started
		// screen.
		App.idle(2);
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView found, or null if there
	 * is none.
	 */
	private static WebView findWebView(android.view.View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}
}

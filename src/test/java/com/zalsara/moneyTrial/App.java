package com.zalsara.moneyTrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: drives the app from its launcher as a person would.
 */
public final class App {

	private App() {
	}

	/** The launcher intent of the manifest. */
	public static Intent launcher() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("com.zalsara.moneyTrial", "com.zalsara.moneyTrial.ActIntro");
		return intent;
	}

	/** Starts ActIntro and lets the splash delay run. */
	public static ActIntro startIntro() {
		ActIntro intro = Robolectric.buildActivity(ActIntro.class, launcher()).setup().get();
		idle(1);
		return intro;
	}

	/** Runs the main looper's tasks that are due within the given seconds. */
	public static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** From the first start to the main menu: splash, licence accepted. */
	public static ActMain startMain() {
		ActIntro intro = startIntro();
		if (!Main.licenseAgreed) {
			ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
			shadowOf(intro).getNextStartedActivity();
			ActLicense license = start(request.intent);
			license.findViewById(R.id.buttonOk).performClick();
			shadowOf(intro).receiveResult(request.intent, shadowOf(license).getResultCode(), null);
		}
		return next(intro);
	}

	/** Starts the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the given one started last. */
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
		return start(intent);
	}

	/** Clicks the view with that id. */
	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the text view with that id. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses the positive button of the latest alert dialog. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The context menu that a long press on that row of the list builds. */
	public static ContextMenuBuilder contextMenu(Activity activity, ListView list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
		return menu;
	}

	/** Long press on that row of the list, then the context menu entry with that title. */
	public static void contextItem(Activity activity, ListView list, int position, int title) {
		ContextMenuBuilder menu = contextMenu(activity, list, position);
		String text = activity.getString(title);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(text)) {
				activity.onContextItemSelected(menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu entry " + text);
	}

	/** The contrast ratio (WCAG) of a colour on the plain background of the view behind it. */
	public static double contrast(int color, View behind) {
		double a = luminance(color), b = luminance(((ColorDrawable) behind.getBackground()).getColor());
		return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
	}

	private static double luminance(int color) {
		double[] weight = {0.2126, 0.7152, 0.0722};
		double l = 0;
		for (int i = 0; i < 3; i++) {
			double c = (color >> (16 - 8 * i) & 0xff) / 255.0;
			l += weight[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	/** The texts of the visible text views below a view, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				sb.append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), sb);
		}
	}
}

package net.lansaria.mobileelogbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.lansaria.mobileelogbook.activities.RootActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import server.LogbookServer;

/**
 * Starts the app as the launcher would (README: the start command), with the server stand-in on
 * this machine: opens RootActivity, follows the screens it starts and closes, writes a PNG of the
 * screen it ends on to target/screen.png and prints its text. -Dpin=NNNNN types a PIN into a PIN
 * dialogue; -Duser=NAME -Dpassword=PW log in at the login dialogue. -Dtap="A;B;C" then goes on as
 * a user would: taps what shows each label in turn (a button or list row of the dialogue or screen,
 * a view whose id name it is, an options-menu item; "Back" that nothing shows presses Back), or
 * types value into the EditText of id name for a label name=value.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Screens as opened, the top last. requests runs parallel to it, index for index.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** How each screen of the stack was started (null for the first), to hand its result back. */
	private final List<IntentForResult> requests = new ArrayList<>();
	private Dialog answered;

	@Test
	public void start() throws Exception {
		LogbookServer server = LogbookServer.start();
		// A device always has an ANDROID_ID; this sets a fixed one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerAddress", server.address()).commit();
		stack.add(Robolectric.buildActivity(RootActivity.class).setup());
		// No request for the first screen keeps requests aligned with stack.
		requests.add(null);
		follow();
		// Splits on ';' and trims the spaces around each label. An unset property gives one empty
		// label, which is skipped.
		for (String label : System.getProperty("tap", "").split("\\s*;\\s*")) {
			if (label.isEmpty()) {
				continue;
			}
			// A '=' at index 0 does not count, so "=x" is tapped. The value is everything after
			// the first '=', and may itself contain '='.
			boolean typed = label.indexOf('=') > 0;
			boolean done = typed ? type(label.substring(0, label.indexOf('=')), label.substring(label.indexOf('=') + 1)) : tap(label);
			System.out.println((typed ? "type: " : "tap: ") + label + (done ? "" : "   <- nothing shows this: stopped here"));
			if (!done) {
				break;
			}
			follow();
		}
		Activity top = stack.get(stack.size() - 1).get();
		View screen = top.getWindow().getDecorView();
		View dialogView = dialogView();

		screen.jumpDrawablesToCurrentState(); // (ticks show ticked: no render thread ends their animation here)
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		StringBuilder text = new StringBuilder("Screen: " + top.getClass().getSimpleName() + "\n");
		collect(screen, text);
		if (dialogView != null) {
			// A black layer at alpha 0x80 (about half) dims the screen behind the dialog.
			canvas.drawARGB(0x80, 0, 0, 0);
			// Centres the dialog: a 1080-wide screen and a 900-wide dialog give an offset of 90.
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.jumpDrawablesToCurrentState();
			dialogView.draw(canvas);
			text.append("Dialog:\n");
			collect(dialogView, text);
		}
		File png = new File("target/screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(text + "Screenshot: " + png.getAbsolutePath());
		for (Object record : server.uploads()) {
			System.out.println("Uploaded to the server stand-in: " + record);
		}
		server.stop();
	}

	/** Lets the app settle, follows the screens started and closed, answers PIN and login dialogues. */
	private void follow() throws Exception {
		// At most 60 steps, so screens that keep starting each other cannot hang the run.
		for (int step = 0; step < 60; step++) {
			settle();
			Activity top = stack.get(stack.size() - 1).get();
			IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null) {
				// The screen below is paused and stopped, as when another screen opens over it.
				stack.get(stack.size() - 1).pause().stop();
				stack.add(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup());
				requests.add(next);
				continue;
			}
			// The first screen is never removed, so the stack always keeps one.
			if (top.isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				IntentForResult request = requests.remove(requests.size() - 1);
				// Restart, then deliver the result, then resume. This matches the platform, where
				// onActivityResult comes before onResume.
				Activity below = stack.get(stack.size() - 1).restart().get();
				// A negative request code means the screen was started without asking for a
				// result.
				if (request.requestCode >= 0) {
					shadowOf(below).receiveResult(request.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				}
				stack.get(stack.size() - 1).resume();
				continue;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Each dialog is answered once. If it is still showing afterwards, following stops
			// rather than answering it again.
			if (dialog == null || !dialog.isShowing() || dialog == answered || !answer(dialog)) {
				break;
			}
			answered = dialog;
		}
	}

	private static View dialogView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/** Taps what shows the label in the dialogue, else on the top screen, else the options-menu item of that title. */
	private boolean tap(String label) {
		Activity top = stack.get(stack.size() - 1).get();
		// The dialog is tried first, since it lies over the screen.
		if ((dialogView() != null && tap(dialogView(), label)) || tap(top.getWindow().getDecorView(), label)) {
			return true;
		}
		Menu menu = new RoboMenu(top);
		// Builds and prepares the options menu as the platform would, so its items can be chosen
		// by title.
		top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && label.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
				return top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
		// Back is pressed only when no view or menu item showed "Back".
		if (label.equals("Back")) {
			if (dialogView() != null) {
				ShadowDialog.getLatestDialog().onBackPressed();
			} else {
				top.onBackPressed();
			}
			return true;
		}
		return false;
	}

	/** Clicks the list row or the clickable view that shows the label (or whose id name it is). */
	private static boolean tap(View view, String label) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				// Rows come from the adapter, so rows scrolled out of view can also be tapped.
				View row = list.getAdapter().getView(i, null, list);
				if (shows(row, label)) {
					return list.performItemClick(row, i, list.getItemIdAtPosition(i));
				}
			}
			return false;
		}
		if (view.isClickable() && shows(view, label)) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean shows(View view, String label) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		// The label must match a whole collected line ("  label\n"), ignoring case, so it does not
		// match inside longer text. Id names count only for ids in the app's own package (0x7f),
		// so framework ids are never matched by name.
		return text.toString().toLowerCase().contains("  " + label.toLowerCase() + "\n")
				|| (view.getId() > 0 && (view.getId() >>> 24) == 0x7f && label.equals(view.getResources().getResourceEntryName(view.getId())));
	}

	/** Types the value into the EditText of that id name in the dialogue, else on the top screen. */
	private boolean type(String name, String value) {
		Activity top = stack.get(stack.size() - 1).get();
		int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
		View field = dialogView() != null && dialogView().findViewById(id) != null ? dialogView().findViewById(id) : top.findViewById(id);
		// Id 0 means no view has that name.
		if (id == 0 || !(field instanceof EditText)) {
			return false;
		}
		((EditText) field).setText(value);
		return true;
	}

	/** Types what the command line gives into a PIN or login dialogue; false when nothing fits. */
	private static boolean answer(Dialog dialog) {
		String pin = System.getProperty("pin");
		String user = System.getProperty("user");
		EditText first = dialog.findViewById(R.id.first_pin);
		EditText confirm = dialog.findViewById(R.id.confirm_pin);
		EditText username = dialog.findViewById(R.id.username);
		if (first != null && pin != null) {
			System.out.println("(PIN typed)");
			first.setText(pin);
			if (confirm != null) {
				confirm.setText(pin);
			}
			return true;
		}
		if (username != null && user != null) {
			System.out.println("(login dialogue answered for " + user + ")");
			// A locked username belongs to a stored account and is left as it is.
			if (username.isEnabled()) {
				username.setText(user);
			}
			((EditText) dialog.findViewById(R.id.password)).setText(System.getProperty("password", ""));
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}

	/** Lets the main looper (its clock too, so animations end) and the background tasks run until nothing more happens. */
	private static void settle() throws InterruptedException {
		// 40 rounds of 100 ms advance both the looper clock and real time, about 4 s in all, so
		// animations end and background tasks can post back.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// The hint is shown when a field is empty, so empty fields still show what they ask
			// for.
			CharSequence shown = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (shown != null && shown.length() > 0) {
				text.append("  ").append(shown).append('\n');
			}
			// "! " marks a field's error text.
			if (tv.getError() != null) {
				text.append("  ! ").append(tv.getError()).append('\n');
			}
		}
		if (view instanceof ListView) { // every row, also those scrolled off
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				collect(list.getAdapter().getView(i, null, list), text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}

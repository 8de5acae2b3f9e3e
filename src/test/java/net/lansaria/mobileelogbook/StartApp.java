package net.lansaria.mobileelogbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.lansaria.mobileelogbook.activities.RootActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.LogbookServer;

/**
 * Starts the app as the launcher would (README: the start command), with the server stand-in on
 * this machine: opens RootActivity, follows the screens it starts and closes, writes a PNG of the
 * screen it ends on to target/screen.png and prints its text. -Dpin=NNNNN types a PIN into a PIN
 * dialogue; -Duser=NAME -Dpassword=PW log in at the login dialogue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void start() throws Exception {
		LogbookServer server = LogbookServer.start();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ServerAddress", server.address()).commit();
		stack.add(Robolectric.buildActivity(RootActivity.class).setup());
		Dialog answered = null;
		for (int step = 0; step < 60; step++) {
			settle();
			Activity top = stack.get(stack.size() - 1).get();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				stack.get(stack.size() - 1).pause().stop();
				stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
				continue;
			}
			if (top.isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				stack.get(stack.size() - 1).restart().resume();
				continue;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog == null || !dialog.isShowing() || dialog == answered || !answer(dialog)) {
				break;
			}
			answered = dialog;
		}
		Activity top = stack.get(stack.size() - 1).get();
		View screen = top.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		StringBuilder text = new StringBuilder("Screen: " + top.getClass().getSimpleName() + "\n");
		collect(screen, text);
		if (dialogView != null) {
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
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
		server.stop();
	}

	/** Types what the command line gives into a PIN or login dialogue; false when nothing fits. */
	private static boolean answer(Dialog dialog) {
		String pin = System.getProperty("pin");
		String user = System.getProperty("user");
		EditText first = dialog.findViewById(R.id.first_pin);
		EditText confirm = dialog.findViewById(R.id.confirm_pin);
		EditText username = dialog.findViewById(R.id.username);
		if (first != null && pin != null) {
			first.setText(pin);
			if (confirm != null) {
				confirm.setText(pin);
			}
			return true;
		}
		if (username != null && user != null) {
			if (username.isEnabled()) {
				username.setText(user);
			}
			((EditText) dialog.findViewById(R.id.password)).setText(System.getProperty("password", ""));
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}

	/** Lets the main looper and the background tasks run until nothing more happens. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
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
			CharSequence shown = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (shown != null && shown.length() > 0) {
				text.append("  ").append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}

/*
 * Covers PIN handling. A first start with no stored PIN opens SetPinActivity, and setting a PIN
 * stores a bcrypt hash under the IdKey preference only when both entries match. With a PIN stored,
 * RootActivity asks for it unless PinLock.lastUnlockTime is recent enough. EnterPinActivity shows
 * a message on a wrong PIN; on the right one it finishes and records the unlock time. The helpers
 * read a dialog's visible message, list the started screens and type into dialog fields with the
 * looper drained, so the dialog has reacted before the next check.
 */
package net.lansaria.mobileelogbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.internal.play_billing.PinLock;

import net.lansaria.mobileelogbook.activities.EnterPinActivity;
import net.lansaria.mobileelogbook.activities.RootActivity;
import net.lansaria.mobileelogbook.activities.SetPinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

	/**
	 * Returns null when the dialog has no message view or it is not visible, so a plain first
	 * dialog can be told apart from one showing an error.
	 */
	private static String message(Dialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null || message.getVisibility() != android.view.View.VISIBLE ? null : message.getText().toString();
	}

	/** The screens an activity started, in order. */
	private static java.util.List<String> started(android.app.Activity activity) {
		java.util.List<String> names = new java.util.ArrayList<>();
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			// Each intent taken from the queue is inserted at index 0, so the list holds them in
			// the reverse of the order getNextStartedActivity returns them.
			names.add(0, i.getComponent().getClassName());
		}
		return names;
	}

	private static void type(Dialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
		// Idling the main looper lets the dialog handle the new text before the test looks at the
		// latest dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void storePin(String pin) {
		// Stores a hash with cost 4, the same form the set-pin screen writes, so the locked-start
		// test begins with a PIN already set.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("IdKey", BCrypt.hashpw(pin, BCrypt.gensalt(4))).commit();
	}

	@Test
	public void firstStartOpensSetPin() {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		assertEquals(SetPinActivity.class.getName(), started(root).get(0));
	}

	@Test
	public void setPinStoresHashOrAsksAgain() {
		SetPinActivity activity = Robolectric.buildActivity(SetPinActivity.class).setup().get();
		Dialog first = ShadowDialog.getLatestDialog();
		assertNull(message(first));
		type(first, R.id.first_pin, "12345");
		type(first, R.id.confirm_pin, "12399");
		// A mismatch replaces the dialog with a new one that carries the must-match message, and
		// nothing is stored.
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotEquals(first, again);
		assertEquals(activity.getString(R.string.set_pin_pins_must_match), message(again));
		assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("IdKey", null));

		type(again, R.id.first_pin, "12345");
		type(again, R.id.confirm_pin, "12345");
		String hash = PreferenceManager.getDefaultSharedPreferences(activity).getString("IdKey", null);
		// The prefix marks a bcrypt hash with the cost of 4, and checkpw confirms that it matches
		// the typed PIN.
		assertTrue(hash.startsWith("$2a$04$"));
		assertTrue(BCrypt.checkpw("12345", hash));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lockedStartAsksForPin() {
		storePin("24680");
		// An unlock time of zero forces the PIN prompt on start.
		PinLock.lastUnlockTime = 0;
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		assertEquals(EnterPinActivity.class.getName(), started(root).get(0));

		// An unlock 60000 ms (one minute) ago counts as recent, so no PIN screen may be among the
		// started ones.
		PinLock.lastUnlockTime = System.currentTimeMillis() - 60000L;
		RootActivity soon = Robolectric.buildActivity(RootActivity.class).setup().get();
		assertTrue(!started(soon).contains(EnterPinActivity.class.getName()));

		EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog);
		type(dialog, R.id.first_pin, "11111");
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals(pin.getString(R.string.enter_pin_incorrect), message(wrong));
		assertTrue(!pin.isFinishing());

		type(wrong, R.id.first_pin, "24680");
		assertTrue(pin.isFinishing());
		// The correct PIN must have set the unlock time just now, within 90000 ms of this check.
		assertTrue(System.currentTimeMillis() - PinLock.lastUnlockTime < 90000L);
	}
}

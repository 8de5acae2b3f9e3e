package com.google.android.gms.internal.play_billing;

/**
 * App state that the build merged into this class: the time the app was last paused or unlocked,
 * shared by every PIN-locked screen.
 */
public final class PinLock {
	public static long lastUnlockTime;
	// Columns of a Countries row as the country lists show them.
	public static final String[] COUNTRY_COLUMNS = {"_id", "Name"};
	// kotlinx-coroutines ThreadContextKt, merged here by the build (DeviceIdProvider.resumeWithResult):
	// NO_THREAD_ELEMENTS, and updateThreadContext/restoreThreadContext, which have no thread-context
	// elements to swap in this app.
	public static final Object NO_THREAD_ELEMENTS = new Object();

	/**
	 * Always returns NO_THREAD_ELEMENTS, whatever it is given.
	 */
	public static Object updateThreadContext(continuation.ResumeContext context, Object countOrElement) {
		return NO_THREAD_ELEMENTS;
	}

	/**
	 * Accepts that marker and does nothing, so the pair never changes any thread state.
	 */
	public static void restoreThreadContext(continuation.ResumeContext context, Object oldState) {
	}
}

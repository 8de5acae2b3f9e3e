package com.google.android.gms.internal.play_billing;

/**
 * App state that the build merged into this class: the time the app was last paused or unlocked,
 * shared by every PIN-locked screen.
 */
public final class q0_2 {
	public static long j;
	// Columns of a Countries row as the country lists show them.
	public static final String[] e = {"_id", "Name"};
	// kotlinx-coroutines ThreadContextKt, merged here by the build (DeviceIdProvider.resumeWithResult):
	// NO_THREAD_ELEMENTS, and updateThreadContext/restoreThreadContext, which have no thread-context
	// elements to swap in this app.
	public static final Object h = new Object();

	public static Object e(continuation.ResumeContext context, Object countOrElement) {
		return h;
	}

	public static void c(continuation.ResumeContext context, Object oldState) {
	}
}

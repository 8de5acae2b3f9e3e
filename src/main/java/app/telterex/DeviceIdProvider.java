/*
 * Combines a lazily computed device identifier with a routine that resumes a coroutine
 * continuation with a result, plus some constant tables. The identifier is a name-based UUID
 * derived from the platform's secure Android ID, cached in a static field and written to default
 * preferences. A resume either hands the continuation to its dispatcher, queues it on the current
 * thread's unconfined loop, or runs it inline on the calling thread after checking whether its job
 * was cancelled.
 */
package app.telterex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import collection.LongObjectArray;
import continuation.CoroutineContextKt;
import continuation.ResumeContext;
import continuation.Resumable;
import coroutines.CancellableResult;
import coroutines.FailedResult;
import coroutines.JobHandle;
import coroutines.JobState;
import coroutines.OperationProjection;
import coroutines.TaskDispatcher;
import coroutines.TaskLoop;
import coroutines.TaskLoops;
import coroutines.UndispatchedCompletion;
import dispatch.SimpleDispatcher;
import function.CancellationCallback;
import functional.Result;
import app.core.UninitializedValue;
import kotlinx.coroutines.internal.DispatchedContinuation;
import kotlinx.coroutines.internal.Symbol;

public abstract class DeviceIdProvider {
    /**
     * Column names with _id first, then operation, part id and part involvement.
     */
    public static final String[] partsColumns = new String[]{"_id", "Operation", "PartId", "PartInvolvement"};

    /**
     * Synchronized so that concurrent first calls compute and store the id only once; later calls
     * return the cached value without touching settings or preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        if (deviceId == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String deviceName = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID id;
            try {
                // The same Android ID always yields the same name-based (version 3) UUID, so the
                // id is reproducible rather than random.
                id = UUID.nameUUIDFromBytes(deviceName.getBytes("utf8"));
            } catch (UnsupportedEncodingException ignored) {
                // Reached only if the charset name is rejected; the id is then random and differs
                // each time a process first computes it.
                id = UUID.randomUUID();
            }
            deviceId = id.toString();
            // commit writes synchronously; this method never reads the stored value back and
            // relies on the static field instead.
            prefs.edit().putString("DeviceIdKey", deviceId).commit();
        }
        return deviceId;
    }

    /**
     * Null until the first getDeviceId call has finished.
     */
    public static String deviceId;

    public static final SimpleDispatcher defaultDispatcher = new SimpleDispatcher(1);

    /**
     * Shared empty instance backed by zero-length key and value arrays.
     */
    public static final LongObjectArray emptyBuffer = new LongObjectArray(new long[0], new Object[0]);

    public static final Symbol undefinedMarker =  new Symbol("UNDEFINED");

    static {
        // The created symbol is discarded; only its construction runs.
        new Symbol("REUSABLE_CLAIMED");
    }

    /**
     * Resumes the continuation with the given result, dispatching it first when the dispatcher requires it.
     */
    public static final void resumeWithResult(Resumable continuation, Object result, final CancellationCallback onCancellation) {
        // Only dispatched continuations go through the dispatch logic; any other continuation is
        // resumed directly at the end.
        if (continuation instanceof DispatchedContinuation) {
            DispatchedContinuation dispatched = (DispatchedContinuation) continuation;
            // A success is kept as is or paired with the cancellation callback, and a failure is
            // wrapped as a FailedResult; this state is what a later dispatched resume reads.
            Throwable exceptionOrNull = Result.exceptionOrNull(result);
            Object state;
            if (exceptionOrNull == null) {
                if (onCancellation != null) {
                    state = new CancellableResult(result, onCancellation);
                } else {
                    state = result;
                }
            } else {
                state = new FailedResult(exceptionOrNull, false);
            }
            TaskDispatcher dispatcher = dispatched.dispatcher;
            Resumable contT = dispatched.continuation;
            dispatched.getContext();
            // When the dispatcher requires it, store the state and resume mode, hand the
            // continuation to the dispatcher and return, so the resume happens later, wherever the
            // dispatcher runs it.
            if (dispatcher.needsDispatch()) {
                dispatched._state = state;
                dispatched.resumeMode = 1;
                dispatched.dispatcher.dispatch(dispatched.getContext(), dispatched);
                return;
            }
            // Otherwise, if this thread's loop is already running unconfined work, queue the
            // continuation there instead of nesting another resume on the stack.
            TaskLoop eventLoop = TaskLoops.current();
            if (eventLoop.isUnconfinedActive()) {
                dispatched._state = state;
                dispatched.resumeMode = 1;
                eventLoop.dispatchUnconfined(dispatched);
                return;
            }
            // Counts this thread as running unconfined work for the length of the inline resume;
            // the finally block always undoes the increment.
            eventLoop.incrementUseCount(true);
            try {
                boolean cancelled = false;
                // If the context's job is no longer active, the continuation is resumed with its
                // cancellation exception instead of the result.
                JobHandle job = (JobHandle) dispatched.getContext().get(UninitializedValue.key);
                if (job != null && !job.isActive()) {
                    CancellationException cause = ((JobState) job).getCancellationException();
                    dispatched.a(state, cause);
                    dispatched.resumeWith(OperationProjection.failure(cause));
                    cancelled = true;
                }
                if (!cancelled) {
                    // The continuation's thread context values are installed before resuming and
                    // restored afterwards, even if the resume throws.
                    ResumeContext context = contT.getContext();
                    Object oldValue = com.google.android.gms.internal.play_billing.PinLock.updateThreadContext(context, dispatched.countOrElement);
                    UndispatchedCompletion undispatchedCompletion = oldValue != com.google.android.gms.internal.play_billing.PinLock.NO_THREAD_ELEMENTS ? CoroutineContextKt.updateCompletion(contT, context, oldValue) : null;
                    try {
                        contT.resumeWith(result);
                    } finally {
                        if (undispatchedCompletion != null) {
                            throw null;
                        }
                        com.google.android.gms.internal.play_billing.PinLock.restoreThreadContext(context, oldValue);
                    }
                }
                // Drains continuations queued on this loop during the resume before returning.
                do {
                } while (eventLoop.processUnconfinedEvent());
            } catch (final Throwable su) {
                dispatched.f(su, null);
            } finally {
                eventLoop.decrementUseCount(true);
            }
            return;
        }
        // Continuations that are not dispatched resume immediately on the calling thread with the
        // raw result.
        continuation.resumeWith(result);
    }

    public static final byte[] keyBytesA = new byte[]{'0', '1', '5', 0};
    public static final byte[] keyBytesB = new byte[]{'0', '1', '0', 0};
    public static final byte[] keyBytesC = new byte[]{'0', '0', '9', 0};
    public static final byte[] keyBytesD = new byte[]{'0', '0', '5', 0};
    public static final byte[] keyBytesE = new byte[]{'0', '0', '1', 0};
    public static final byte[] keyBytesF = new byte[]{'0', '0', '1', 0};
    public static final byte[] keyBytesG = new byte[]{'0', '0', '2', 0};

}

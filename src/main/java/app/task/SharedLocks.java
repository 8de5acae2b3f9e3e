/*
 * Holds one process-wide lock object, created once at class initialization.
 */
package app.task;

import shared.LockObject;

public abstract class SharedLocks {
    public static final LockObject globalLock = new LockObject();
}

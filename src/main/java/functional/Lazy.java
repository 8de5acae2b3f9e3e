package functional;

import java.io.Serializable;

import function.LazyInitializer;
import app.util.ChangeDetector;
import app.core.UninitializedValue;

/**
 * Representation of a value with lazy initialization.
 */
public final class Lazy implements Serializable {
	/**
	 * Cleared after the first successful initialization so the initializer and what it captures
	 * can be collected.
	 */
	public LazyInitializer initializer;
	public volatile Object value;
	public final Object lock;

	public Lazy(LazyInitializer initializer) {
		super();
		this.initializer = initializer;
		this.value = UninitializedValue.INSTANCE;
		// The instance itself is the monitor, so outside code synchronizing on this Lazy contends
		// with initialization.
		this.lock = this;
	}

	/**
	 *  Gets the lazily initialized value of the current lazy instance. If the value
	 *  was not initialized yet, it will become initialized during the call.
	 */
	public final Object getValue() {
		// Fast path: a volatile read avoids locking once the value is set.
		final Object _v1 = this.value;
		if ((_v1 != UninitializedValue.INSTANCE)) return _v1;
		synchronized (this.lock) {
			// Re-read under the lock because another thread may have initialized while this one
			// waited.
			Object _v2 = this.value;
			if ((_v2 == UninitializedValue.INSTANCE)) {
				final LazyInitializer initializer = this.initializer;
				ChangeDetector.checkNotNull(initializer);
				// If the initializer throws, value stays uninitialized and the initializer is
				// kept, so the next call retries.
				final Object newValue = initializer.invoke();
				this.value = newValue;
				this.initializer = null;
				_v2 = newValue;
			}
			return _v2;
		}
	}

	@Override
	public final String toString() {
		// Checked directly so toString never triggers initialization.
		final boolean initialized = !(this.value == UninitializedValue.INSTANCE);
		return initialized ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
	}
}

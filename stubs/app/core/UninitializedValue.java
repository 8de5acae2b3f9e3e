// Stand-in for the Kotlin singleton objects that the build merged into one holder (also called
// values.UninitializedValue and keys.UninitializedValue): kotlin.UNINITIALIZED_VALUE, the
// coroutine Job and CoroutineExceptionHandler keys, and emoji2's per-API config helpers
// (new UninitializedValue(0) / (1)).
package app.core;

public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue(-1);
    public static final UninitializedValue key = new UninitializedValue(-2);
    public static final UninitializedValue JOB_KEY = key;
    public static final UninitializedValue EXCEPTION_HANDLER_KEY = new UninitializedValue(-3);

    public final int kind;

    public UninitializedValue(int kind) {
        this.kind = kind;
    }
}

// Stand-in for kotlin.jvm.functions.Function1<Throwable, Unit>, a coroutine's onCancellation
// callback (only a parameter type here).
package function;

public interface CancellationCallback {
}

// Stand-in for kotlinx.coroutines.UndispatchedCoroutine (a type only here).
package coroutines;

public final class UndispatchedCompletion {
}

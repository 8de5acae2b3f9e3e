// Stand-in for kotlin.jvm.functions.Function0 as a Lazy initializer.
package function;

public interface LazyInitializer {
    Object invoke();
}

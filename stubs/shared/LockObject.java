// Stand-in for a plain library lock object (no members are called).
package shared;

public final class LockObject {
}

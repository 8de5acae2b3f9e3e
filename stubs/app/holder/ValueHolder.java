// Stand-in for the Compose runtime value-holder interface that Computation implements (no members
// are called).
package app.holder;

public interface ValueHolder {
}

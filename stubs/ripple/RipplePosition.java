// Stand-in for a Compose ripple type (only a parameter type of CatalogUtils.requireNullArgument).
package ripple;

public final class RipplePosition {
}

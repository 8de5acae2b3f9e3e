package common;

/** The operation-form helpers, under the name this package's callers use. */
public class ChangeDetector extends app.util.ChangeDetector {
}

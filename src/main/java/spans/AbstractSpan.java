package spans;

import dates.SpanFields;

/** A span of time split into fields; valueAt takes a position from fields.indices. */
public abstract class AbstractSpan {
    public SpanFields fields;

    public abstract int valueAt(int index);
}

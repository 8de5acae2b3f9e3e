package dates;

import org.joda.time.DurationFieldType;
import org.joda.time.PeriodType;

/**
 * Which fields a span has: indices[slot] is the position of the slot's value in the span, or -1
 * when the span has no such field. Slots: 0 years, 1 months, 2 weeks, 3 days.
 */
public final class SpanFields {
    public static final int MONTH_INDEX = 1;
    public static final int DAY_INDEX = 3;

    public final int[] indices;

    public SpanFields(PeriodType type) {
        indices = new int[] {
                type.indexOf(DurationFieldType.years()),
                type.indexOf(DurationFieldType.months()),
                type.indexOf(DurationFieldType.weeks()),
                type.indexOf(DurationFieldType.days())};
    }
}

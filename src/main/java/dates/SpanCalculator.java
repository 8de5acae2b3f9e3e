package dates;

import org.joda.time.Period;
import org.joda.time.PeriodType;

import spans.AbstractSpan;

/** The years, months and days from one date to another (no weeks). */
public final class SpanCalculator extends AbstractSpan {
    private final Period period;

    public SpanCalculator(BirthDate from, BirthDate to) {
        PeriodType type = PeriodType.yearMonthDay();
        period = new Period(from.millis, to.millis, type, from.chronology);
        fields = new SpanFields(type);
    }

    @Override
    public int valueAt(int index) {
        return period.getValue(index);
    }
}

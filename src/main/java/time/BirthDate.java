package time;

import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.chrono.ISOChronology;

import timebase.DateFields;

/** A date at the start of its day in the default time zone, in the ISO calendar. */
public class BirthDate extends DateFields {

    /** month is 1-12; throws InvalidDateException for a date that does not exist. */
    public BirthDate(int year, int month, int day) {
        this(startOfDay(year, month, day));
    }

    public BirthDate(long millis) {
        super(millis, ISOChronology.getInstance());
    }

    private static long startOfDay(int year, int month, int day) {
        try {
            return new LocalDate(year, month, day).toDateTimeAtStartOfDay().getMillis();
        } catch (IllegalFieldValueException e) {
            throw new InvalidDateException(e.getMessage());
        }
    }
}

package timebase;

import org.joda.time.Chronology;

/** An instant in ms with the calendar that splits it into fields (year(), monthOfYear(), ...). */
public class DateFields {
    public final long millis;
    public final Chronology chronology;

    public DateFields(long millis, Chronology chronology) {
        this.millis = millis;
        this.chronology = chronology;
    }
}

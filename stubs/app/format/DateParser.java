// Stand-in for Joda-Time's DateTimeParser (InternalParserDateTimeParser) (DateTimeFormatterBuilder internals, only built here).
package app.format;

public class DateParser {
    public final TimeParser underlying;

    public DateParser(TimeParser underlying) {
        this.underlying = underlying;
    }
}

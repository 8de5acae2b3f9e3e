// Stand-in for Joda-Time's DateTimeParserInternalParser: a DateParser seen as a TimeParser.
package app.format;

public final class DateParserAdapter implements TimeParser {
    public final DateParser underlying;

    public DateParserAdapter(DateParser underlying) {
        this.underlying = underlying;
    }

    /** Null stays null; a DateParser that wraps a TimeParser gives that one back. */
    public static TimeParser of(DateParser parser) {
        if (parser == null) {
            return null;
        }
        return parser.underlying != null ? parser.underlying : new DateParserAdapter(parser);
    }
}

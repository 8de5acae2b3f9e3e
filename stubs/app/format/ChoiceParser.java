// Stand-in for Joda-Time's DateTimeFormatterBuilder.MatchingParser (DateTimeFormatterBuilder internals, only built here).
package app.format;

public final class ChoiceParser implements TimeParser {
    public final TimeParser[] parsers;

    public ChoiceParser(TimeParser[] parsers) {
        this.parsers = parsers;
    }
}

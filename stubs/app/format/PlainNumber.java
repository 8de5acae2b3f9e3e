// Stand-in for Joda-Time's DateTimeFormatterBuilder.UnpaddedNumber (DateTimeFormatterBuilder internals, only built here).
package app.format;

/**
 * Holds its arguments only; it neither prints nor parses.
 */
public final class PlainNumber implements TimePrinter, TimeParser {
    public final app.time.TimeFieldType fieldType;
    public final int maxParsedDigits;
    public final boolean signed;

    public PlainNumber(app.time.TimeFieldType fieldType, int maxParsedDigits, boolean signed) {
        this.fieldType = fieldType;
        this.maxParsedDigits = maxParsedDigits;
        this.signed = signed;
    }
}

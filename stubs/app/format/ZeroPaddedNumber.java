// Stand-in for Joda-Time's DateTimeFormatterBuilder.PaddedNumber (DateTimeFormatterBuilder internals, only built here).
package app.format;

/**
 * Holds its arguments only; it neither prints nor parses.
 */
public final class ZeroPaddedNumber implements TimePrinter, TimeParser {
    public final app.time.TimeFieldType fieldType;
    public final int maxParsedDigits;
    public final boolean signed;
    public final int minPrintedDigits;

    public ZeroPaddedNumber(app.time.TimeFieldType fieldType, int maxParsedDigits, boolean signed, int minPrintedDigits) {
        this.fieldType = fieldType;
        this.maxParsedDigits = maxParsedDigits;
        this.signed = signed;
        this.minPrintedDigits = minPrintedDigits;
    }
}

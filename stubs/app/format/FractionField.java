// Stand-in for Joda-Time's DateTimeFormatterBuilder.Fraction (DateTimeFormatterBuilder internals, only built here).
package app.format;

/**
 * Holds its arguments only; it neither prints nor parses.
 */
public final class FractionField implements TimePrinter, TimeParser {
    public final app.time.TimeFieldType fieldType;
    public final int minDigits;
    public final int maxDigits;

    public FractionField(app.time.TimeFieldType fieldType, int minDigits, int maxDigits) {
        this.fieldType = fieldType;
        this.minDigits = minDigits;
        this.maxDigits = maxDigits;
    }
}

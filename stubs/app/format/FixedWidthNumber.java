// Stand-in for Joda-Time's DateTimeFormatterBuilder.FixedNumber (DateTimeFormatterBuilder internals, only built here).
package app.format;

public final class FixedWidthNumber implements TimePrinter, TimeParser {
    public final app.time.TimeFieldType fieldType;
    public final int numDigits;

    public FixedWidthNumber(app.time.TimeFieldType fieldType, int numDigits) {
        this.fieldType = fieldType;
        this.numDigits = numDigits;
    }
}

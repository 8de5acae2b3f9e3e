// Stand-in for Joda-Time's DateTimeFormatterBuilder.TimeZoneOffset (DateTimeFormatterBuilder internals, only built here).
package app.format;

/**
 * minFields goes unchecked here, and nothing is printed or parsed.
 */
public final class ZoneOffsetField implements TimePrinter, TimeParser {
    public final String zeroOffsetPrintText;
    public final String zeroOffsetParseText;
    public final boolean showSeparators;
    public final int minFields;

    public ZoneOffsetField(String zeroOffsetPrintText, String zeroOffsetParseText, boolean showSeparators, int minFields) {
        this.zeroOffsetPrintText = zeroOffsetPrintText;
        this.zeroOffsetParseText = zeroOffsetParseText;
        this.showSeparators = showSeparators;
        this.minFields = minFields;
    }
}

// Stand-in for Joda-Time's DateTimeFormatterBuilder.TextField (DateTimeFormatterBuilder internals, only built here).
package app.format;

public final class FieldText implements TimePrinter, TimeParser {
    public final app.time.TimeFieldType fieldType;
    public final boolean isShort;

    public FieldText(app.time.TimeFieldType fieldType, boolean isShort) {
        this.fieldType = fieldType;
        this.isShort = isShort;
    }
}

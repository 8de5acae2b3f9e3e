// Stand-in for Joda-Time's DateTimeFormatterBuilder.StringLiteral (DateTimeFormatterBuilder internals, only built here).
package app.format;

public final class TextLiteral implements TimePrinter, TimeParser {
    public final String value;

    public TextLiteral(String value) {
        this.value = value;
    }
}

// Stand-in for Joda-Time's DateTimeFormatterBuilder.CharacterLiteral (DateTimeFormatterBuilder internals, only built here).
package app.format;

public final class CharLiteral implements TimePrinter, TimeParser {
    public final char value;

    public CharLiteral(char value) {
        this.value = value;
    }
}

// Stand-in for Joda-Time's DateTimeFormatter (its printer and parser) (DateTimeFormatterBuilder internals, only built here).
package app.format;

public final class TimeFormatter {
    public final TimePrinter printer;
    public final TimeParser parser;

    public TimeFormatter(TimePrinter printer, TimeParser parser) {
        this.printer = printer;
        this.parser = parser;
    }
}

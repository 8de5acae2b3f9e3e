// Stand-in for Joda-Time's InternalPrinter interface (DateTimeFormatterBuilder internals, only built here).
package app.format;

public interface TimePrinter {
}

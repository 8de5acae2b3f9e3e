// Stand-in for Joda-Time's InternalParser interface (DateTimeFormatterBuilder internals, only built here).
package app.format;

public interface TimeParser {
}

// Stand-in for org.joda.time.DateTimeFieldType as the formatter builder's field type (a type only
// here).
package app.time;

public abstract class TimeFieldType {
}

package time;

/** A day, month and year that name no date, such as 31/02. */
public class InvalidDateException extends IllegalArgumentException {
    public InvalidDateException(String message) {
        super(message);
    }
}

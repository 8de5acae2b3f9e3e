package dates;

/** The same date type as time.BirthDate, under the name the upload's age code uses. */
public class BirthDate extends time.BirthDate {
    public BirthDate(long millis) {
        super(millis);
    }
}

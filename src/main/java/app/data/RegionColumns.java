package app.data;

/**
 * Columns of a HospitalRegions row as the region lists show them.
 */
public final class RegionColumns {
    /**
     * _id is included because CursorAdapter requires a column with that name.
     */
    public static final String[] columns = {"_id", "Name"};

    private RegionColumns() {
    }
}
